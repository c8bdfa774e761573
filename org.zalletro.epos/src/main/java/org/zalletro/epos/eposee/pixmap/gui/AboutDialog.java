package org.zalletro.epos.eposee.pixmap.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal SWT dialog that names the program; it closes with its button.
 */
public class AboutDialog extends Dialog {

	private Button btnOkay;

	public AboutDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Blocks in its own event loop until the shell is disposed by the button or the close box.
	 */
	public void open() {

		Shell shell = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER);
		shell.setText("About EPOSpix");
		shell.setSize(330, 125);

		Label lblName = new Label(shell, SWT.NONE);
		lblName.setLocation(25, 20);
		lblName.setSize(280, 20);
		lblName.setText("EPOSpix - coupling matrix as a pixel map");

		btnOkay = new Button(shell, SWT.PUSH);
		btnOkay.setText("Ok");
		btnOkay.setLocation(125, 60);
		btnOkay.setSize(75, 35);

		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				// Closing the shell disposes it, and that is what ends the wait loop in open().
				shell.close();
			}
		};
		btnOkay.addListener(SWT.Selection, listener);

		shell.open();
		Display display = getParent().getDisplay();
		// Events are pumped on the parent's display until the shell is gone. sleep() avoids a busy
		// loop when no event is queued.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

	}

}
