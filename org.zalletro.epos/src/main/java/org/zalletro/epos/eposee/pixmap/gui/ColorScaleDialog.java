package org.zalletro.epos.eposee.pixmap.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal SWT dialog that lets the user pick one of the colour scales in SWTColorScales by its name.
 */
public class ColorScaleDialog extends Dialog {

	private Button btnOkay;
	private Button btnCancel;

	private Combo scales;

	private RGB[] response;

	public ColorScaleDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Blocks until the shell is disposed; returns the chosen colour scale on Ok, or null on Cancel
	 * or when the window is closed.
	 */
	public RGB[] open() {

		// response is a field, so it is reset on every call. Otherwise closing with the close box
		// would return the choice from an earlier opening.
		response = null;

		Shell shell = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER);
		shell.setText("Please select a color scale");
		shell.setSize(330, 125);

		scales = new Combo(shell, SWT.READ_ONLY);
		scales.setLocation(25, 20);
		scales.setSize(250, 25);
		scales.setItems(SWTColorScales.scalenames);
		// Preselecting the first entry gives Ok a selection to index with. The combo index is used
		// directly in colorscales, so entry i of scalenames must name colorscales[i].
		scales.select(0);

		btnOkay = new Button(shell, SWT.PUSH);
		btnOkay.setText("Ok");
		btnOkay.setLocation(30, 60);
		btnOkay.setSize(75, 35);
		btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText("Cancel");
		btnCancel.setLocation(195, 60);
		btnCancel.setSize(75, 35);

		Listener listener = new Listener() {
			public void handleEvent(Event event) {

				// Both buttons share this listener. Any widget other than Ok counts as Cancel.
				if (event.widget == btnOkay) {
					response = SWTColorScales.colorscales[scales.getSelectionIndex()];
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
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return response;

	}

}
