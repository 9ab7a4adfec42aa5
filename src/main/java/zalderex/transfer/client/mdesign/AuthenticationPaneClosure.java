package zalderex.transfer.client.mdesign;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Confirms an AuthenticationPane: sets its value to AUTH_OK_OPTION and closes its dialog.
 */
public class AuthenticationPaneClosure extends AbstractAction {
	private AuthenticationPane pane = null;

	public AuthenticationPaneClosure(AuthenticationPane pane) {
		this.pane = pane;
	}

	public void actionPerformed(ActionEvent e) {
		// The value is set first, so it is already in place once the dialog is gone.
		pane.setValue(new Integer(AuthenticationPane.AUTH_OK_OPTION));
		pane.dialog.dispose();
	}
}
