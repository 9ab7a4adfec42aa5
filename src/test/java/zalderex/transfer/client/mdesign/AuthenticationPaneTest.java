/*
 * Drives AuthenticationPane's dialog from a second thread, because popup blocks until the dialog
 * closes. The helper thread polls every 50 ms until the dialog is showing. Then, on the Swing
 * thread, it types "joe", sends a key release and clicks the first option. The test checks that
 * popup returns AUTH_OK_OPTION, that the title names attempt 2, and that the typed name reached
 * the model, which keeps its server.
 */
package zalderex.transfer.client.mdesign;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import zalderex.transfer.client.util.Conf;

public class AuthenticationPaneTest {

	@Test
	public void popupReturnsOkWithWhatWasTyped() throws Exception {
		final AuthenticationPane pane = new AuthenticationPane(new Conf("zalderex/transfer/client/util/resources"));
		AuthenticationModel model = new AuthenticationModel("localhost", "upload", "basic", true, false);
		pane.setAuthenticationModel(model);
		pane.setAttempt(2);
		new Thread(new Runnable() {
			public void run() {
				try {
					while (pane.dialog == null || !pane.dialog.isShowing()) {
						Thread.sleep(50);
					}
					// invokeAndWait runs the edits on the event thread, where Swing components
					// must be changed.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JTextField name = ((AuthenticationPane.AuthenticationPanel) pane.getMessage()).getUsernameTextField();
							name.setText("joe");
							name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_E, 'e'));
							((JButton) pane.getOptions()[0]).doClick();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		assertEquals(AuthenticationPane.AUTH_OK_OPTION, pane.popup());
		assertEquals("HTTP authentication, attempt 2", pane.dialog.getTitle());
		assertEquals("joe", model.getUsername());
		assertEquals("localhost", model.getServer());
	}
}
