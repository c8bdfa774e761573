package org.zalletro.epos.eposee.pixmap.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs EPOSpix.main in a JVM of its own and, once its event loop runs, chooses File->Exit
 * ("exit") or closes the window ("close"). Exits with 0 only if that ended the program.
 */
public class MainProbe {

	static volatile boolean closed;

	public static void main(String[] args) throws Exception {
		final boolean exit = args[0].equals("exit");
		final Thread ui = Thread.currentThread();
		// closed is set before acting. If main returns before the action has run, the probe exits
		// with 3.
		Runnable action = () -> {
			Shell shell = Display.getCurrent().getShells()[0];
			closed = true;
			if (exit) {
				for (MenuItem i : shell.getMenuBar().getItem(0).getMenu().getItems())
					if (i.getText().startsWith("E&xit"))
						i.notifyListeners(SWT.Selection, new Event());
			} else
				shell.close();
		};
		Thread watcher = new Thread(() -> {
			while (true) {
				// This polls every 50 ms until the UI thread owns a display.
				Display d = Display.findDisplay(ui);
				// asyncExec fails while the display is still being built
				try {
					if (d != null) {
						d.asyncExec(action);
						return;
					}
				} catch (RuntimeException e) {
				}
				try { Thread.sleep(50); } catch (InterruptedException e) { return; }
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		EPOSpix.main(new String[0]);
		// In exit mode a return from main gives 3, so Exit must end the JVM itself. Close must let
		// main return.
		System.exit(!exit && closed ? 0 : 3);
	}
}
