/*
 * Asks the user for free text in a modal window and returns it from open(), which blocks by
 * running the display's event loop until the window is disposed. Ok returns the field's text as
 * typed, possibly empty and without any parsing or checking, while Cancel or the close box returns
 * null.
 */
package org.zalletro.epos.eposee.pixmap.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ValueSelectionDialog extends Dialog {

	/**
	 * Reset at each open() so that a window closed without Ok gives null.
	 */
	private String answer = null;
	private Label lblQuestion; 
	private Text txtResponse;
	private Button btnOkay;
	private Button btnCancel;
	
	
	public ValueSelectionDialog(Shell parent) {
		super(parent);
	}
	
	public String open() {

		answer = null;

		Shell shell = new Shell(getParent(), SWT.TITLE | SWT.CLOSE
				| SWT.APPLICATION_MODAL | SWT.BORDER);
		shell.setText("Please select new value");
		shell.setSize(300, 150);

		lblQuestion = new Label(shell, SWT.NONE);
		lblQuestion.setLocation(25, 10);
		lblQuestion.setSize(180, 20);
		lblQuestion.setText("Please input a new value:");
		
		txtResponse = new Text(shell, SWT.BORDER);
		txtResponse.setLocation(25, 30);
		txtResponse.setSize(200, 20);
		
		
		btnOkay = new Button(shell, SWT.PUSH);
		btnOkay.setText("Ok");
		btnOkay.setLocation(40, 60);
		btnOkay.setSize(55, 35);
		btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.setLocation(100, 60);
		btnCancel.setSize(65, 35);

		// Shared by both buttons; the source widget decides whether the text is kept, and closing
		// disposes the shell, which ends the loop below.
		Listener listener = new Listener() {
			public void handleEvent(Event event) {

				if (event.widget == btnOkay) {
					answer = txtResponse.getText();
				} else {
					answer = null;
				}

				shell.close();

			}
		};
		btnOkay.addListener(SWT.Selection, listener);
		btnCancel.addListener(SWT.Selection, listener);

		shell.open();
		Display display = getParent().getDisplay();
		// Dispatches pending events, sleeps when there are none, and returns once the shell has
		// been disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return answer;

	}
}
