/*
 * Sets the default preference values for this plug-in, stored in the default scope under its
 * bundle's symbolic name.
 */
package org.bratenex.rose.assist.ui.views;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.bratenex.rose.assist.AssistPlugin;

/**
 * Initializes the default {@link org.eclipse.jface.preference.IPreferenceStore}s.
 */
public class RoseViewPreferenceInitializer extends AbstractPreferenceInitializer {

  /**
   * {@inheritDoc}
   */
  public void initializeDefaultPreferences() {

    IEclipsePreferences node =
      new DefaultScope().getNode(AssistPlugin.getDefault().getBundle().getSymbolicName());
    // A default-scope value applies only while no user value for the same key is set.
    node.putBoolean("ROSE_IS_ENABLED", true);
  }

}
