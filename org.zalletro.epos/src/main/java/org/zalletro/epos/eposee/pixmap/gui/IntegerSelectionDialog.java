/*
 * Shows a modal window with a horizontal slider bounded by the constructor's minimum and maximum,
 * starting at its default, with a label beside it that echoes the slider value. open() builds the
 * window and then runs the display's event loop itself until the window is disposed, so it blocks
 * the caller until Ok, Cancel or the close box ends it. Ok stores the slider value, while Cancel
 * or closing the window leaves the result null.
 */
package org.zalletro.epos.eposee.pixmap.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

public class IntegerSelectionDialog extends Dialog {
	
	private Button btnOkay;
	private Button btnCancel;

	private Scale scale;
	private Label selected;
		
	private int min = 0;
	private int max = 1;
	private int def = 0;
	
	/**
	 * Result of the last open(); it is reset to null at each start so that a window closed without
	 * Ok reports no value.
	 */
	private Integer response;

	public IntegerSelectionDialog(Shell parent, int minimum, int maximum, int defaultval) {

		super(parent);

		this.min = minimum;
		this.max = maximum;
		this.def = defaultval;
	}

	public Integer open() {

		response = null;
		
		Shell shell = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER);
		shell.setText("Please select new value");
		shell.setSize(330, 125);

		scale = new Scale(shell, SWT.HORIZONTAL);
		scale.setLocation(25, 20);
		scale.setSize(250, 20);
		scale.setMinimum(min);
		scale.setMaximum(max);
		scale.setSelection(def);
		
		selected = new Label(shell, SWT.NONE);
		selected.setLocation(285, 20);
		selected.setSize(30, 20);
		selected.setText(""+scale.getSelection());

		// Keeps the label in step as the slider moves; the label is also set once above so that it
		// shows the default before any move.
		Listener vchangelistener = new Listener() {
			public void handleEvent(Event event) {
				selected.setText(""+scale.getSelection());
			}
		};
		scale.addListener(SWT.Selection, vchangelistener);


		btnOkay = new Button(shell, SWT.PUSH);
		btnOkay.setText("Ok");
		btnOkay.setLocation(30, 60);
		btnOkay.setSize(75, 35);
		btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.setLocation(195, 60);
		btnCancel.setSize(75, 35);

		
		// One listener serves both buttons and tells them apart by the source widget; closing the
		// shell disposes it, which ends the loop below.
		Listener listener = new Listener() {
			public void handleEvent(Event event) {

				if (event.widget == btnOkay) {
					response = new Integer(scale.getSelection());
				} else {
					response = null;
				}

				shell.close();

			}
		};
		btnOkay.addListener(SWT.Selection, listener);
		btnCancel.addListener(SWT.Selection, listener);

		shell.open();
		Display display = getParent().getDisplay();
		// Dispatches pending events, sleeps when there are none, and stops once the shell is
		// disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return response;

	}

}
