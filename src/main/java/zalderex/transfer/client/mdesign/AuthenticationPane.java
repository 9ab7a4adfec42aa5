/*
 * Shows a modal Swing dialog that asks for login details for an FTP or HTTP connection, direct or
 * through a proxy, and writes the answers back into an AuthenticationModel. popup first runs
 * loadUI, which copies the model into the nested AuthenticationPanel, removes the rows the
 * connection does not use and builds the yes and no buttons. popup then opens a dialog with a
 * title from Conf, waits until it closes, and copies every field back into the model. The panel is
 * built once in the constructor and reused by every popup. setAuthenticationModel must be called
 * before popup, and Conf must be given before the panel is built.
 */
package zalderex.transfer.client.mdesign;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import zalderex.transfer.client.util.Conf;

/**
 *	javax.swing.JOptionPane response to a authentication request
 *	This is a popup dialog containing all the fields to collect data for
 *	authentication.
 */
public class AuthenticationPane extends JOptionPane {

	/**
	 * Result codes of popup: CLOSED is returned when the pane's value is not an Integer after the
	 * dialog closes, and CANCEL is set by the no button.
	 */
	public static final int AUTH_CLOSED_OPTION = 99;
	public static final int AUTH_OK_OPTION = 100;
	public static final int AUTH_CANCEL_OPTION = 101;

	private Conf conf = null;
	private AuthenticationPanel message = null;
	private AuthenticationModel model = null;
	/**
	 * Replaced on each popup; the no button disposes whichever dialog is current.
	 */
	JDialog dialog = null;

	/**
	 * Passed as argument {1} of the title pattern; this class never changes it, so callers set it
	 * before each popup.
	 */
	private int attempt = 1;

	/**
	 * When still null at popup, it is filled from getParent() and then kept for later popups.
	 */
	private Container parent = null;

	/** The username listener of the last loadUI, removed when loadUI runs again. */
	private KeyAdapter usernameListener = null;

	/** Creates a new instance of AuthenticationPane */
	public AuthenticationPane(Conf conf) {
		this.conf = conf;
		// Must come after conf is assigned, because the panel's initComponents reads
		// authenticationPane.conf for its label texts.
		message = new AuthenticationPanel(this);
	}

	public void setParent(Container parent) {
		this.parent = parent;
	}

	public void setAuthenticationModel(AuthenticationModel model) {
		this.model = model;
	}

	public AuthenticationModel getAuthenticationModel() {
		return this.model;
	}

	public int getAttempt() {
		return attempt;
	}

	public void setAttempt(int attempt) {
		this.attempt = attempt;
	}

	/**
	 * Shows either the editable server field or the read-only label, never both; popup always
	 * reads the server back from the text field, which loadUI fills with the model's server, so a
	 * hidden field returns the value unchanged.
	 */
	public void setServerEditable(boolean editable) {
		message.getServerTextField().setVisible(editable);
		message.getServerLabelValue().setVisible(!editable);
	}

	/**
	 * Loads the UI of the components
	 */
	protected void loadUI() {

		// Both server widgets get the same text so the value is right whichever one
		// setServerEditable made visible.
		message.getServerLabelValue().setText(model.getServer());
		message.getServerTextField().setText(model.getServer());

		message.getRealmLabelValue().setText(model.getRealm());
		message.getSchemeLabelValue().setText(model.getScheme());

		message.getUsernameTextField().setText(model.getUsername());

		// Guards the String constructor, which would throw on a null char array.
		if (model.getPassword() != null) {
			message.getPasswordTextField().setText(new String(model.getPassword()));
		}

		message.getHostTextField().setText(model.getHost());
		message.getDomainTextField().setText(model.getDomain());

		// Without NTLM both host and domain rows go; with NTLM and a non-empty host only the host
		// row goes, so the user is asked for the domain only. The panel is shared, so a removed
		// row stays gone on later popups.
		if (!model.isNTLM()) {
			message.removeDomain();
			message.removeHost();
		} else if (model.getHost() != null && model.getHost().length() > 0) {
			message.removeHost();
		}

		if (!model.isHttp()) {
			message.removeScheme();
			message.removeRealm();
		}

		AuthenticationPaneClosure yesAction = new AuthenticationPaneClosure(this);

		// Enter pressed anywhere in the focused window runs the same action as the yes button.
		getInputMap(WHEN_IN_FOCUSED_WINDOW)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
				"AUTH_YES_OPTION");
		getActionMap().put("AUTH_YES_OPTION", yesAction);

		final JButton yesButton = new JButton(conf.getResource("authentication.confirm.yes"));
		yesButton.addActionListener(yesAction);

		// Unless the resource reads "allowed" (any case), the yes button is disabled while the
		// username is empty. For example a blank prefilled name starts it disabled, and releasing
		// a key after typing "a" enables it.
		String value = conf.getResource("authentication.username.empty");
		if (value == null || !value.equalsIgnoreCase("allowed")) {
			if (message.getUsernameTextField().getText().length() == 0) {
				yesButton.setEnabled(false);
			}
			// Drops the listener from the previous loadUI so listeners do not pile up, each tied
			// to an older yes button; on the first call the reference is null, which AWT ignores.
			message.getUsernameTextField().removeKeyListener(usernameListener);
			usernameListener = new KeyAdapter() {
				public void keyReleased(KeyEvent evt) {
					JTextField tf = (JTextField) evt.getSource();
					if (tf.getText().length() <= 0) {
						yesButton.setEnabled(false);
					} else {
						yesButton.setEnabled(true);
					}
				}
			};
			message.getUsernameTextField().addKeyListener(usernameListener);
		}
		JButton noButton = new JButton(conf.getResource("authentication.confirm.no"));

		noButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The value is set before disposing so popup can read it once setVisible returns.
				setValue(new Integer(AUTH_CANCEL_OPTION));
				dialog.dispose();
			}
		});

		Object[] options = new Object[]{yesButton, noButton};

		// The custom buttons replace JOptionPane's standard ones, so DEFAULT_OPTION only sets the
		// option type and adds no buttons of its own.
		setMessage(message);
		setOptions(options);

		setMessageType(JOptionPane.QUESTION_MESSAGE);
		setOptionType(DEFAULT_OPTION);
	}

	/**
	 * Sets the UI and pops up on the frame
	 */
	public int popup() {
		loadUI();

		// Stays the result when the window is closed from its frame and no button has set an
		// Integer value.
		int value = AUTH_CLOSED_OPTION;
		String title = "";

		// Title arguments are {0} the protocol and {1} the attempt; an HTTP model on attempt 2
		// gives ("HTTP", 2), anything else gets "FTP".
		String scheme = "FTP";
		if (model.isHttp()) {
			scheme = "HTTP";
		}

		Object[] arguments = new Object[]{scheme, new Integer(attempt)};

		if (model.isProxy()) {
			title = MessageFormat.format(conf.getResource("authentication.title.proxy"), arguments);
		} else {
			title = MessageFormat.format(conf.getResource("authentication.title"), arguments);
		}

		if (parent == null) {
			parent = getParent();
		}
		// A new dialog is built on each popup, and loadUI runs again each time, replacing the key
		// listener and rebuilding the buttons.
		dialog = createDialog(parent, title);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The dialog from createDialog is modal, so this call blocks until the dialog is disposed
		// and only then is the pane's value read.
		dialog.setVisible(true);
		if (getValue() != null && getValue() instanceof Integer) {
			value = ((Integer) getValue()).intValue();
		}

		// Fields are copied back whatever the result, including cancel and close, so callers must
		// check the returned code before using the model; the password goes back as a char array.
		model.setUsername(message.getUsernameTextField().getText());

		model.setPassword(message.getPasswordTextField().getPassword());
		model.setDomain(message.getDomainTextField().getText());
		model.setHost(message.getHostTextField().getText());

		model.setServer(message.getServerTextField().getText());
		return value;
	}

	/**
	 * Panel to include in the dialog window
	 */
	public static class AuthenticationPanel extends JPanel {
		private final AuthenticationPane authenticationPane;

		private JLabel domainLabel;

		private JTextField domainTextField;
		private JLabel hostLabel;
		private JTextField hostTextField;
		private JLabel passwordLabel;
		private JPasswordField passwordTextField;
		private JLabel realmLabel;
		private JLabel realmLabelValue;
		private JLabel schemeLabel;
		private JLabel schemeLabelValue;
		private JLabel serverLabel;
		private JLabel serverLabelValue;
		private JTextField serverTextField;
		private JLabel usernameLabel;
		private JTextField usernameTextField;

		public AuthenticationPanel(AuthenticationPane authenticationPane) {
			this.authenticationPane = authenticationPane;
			initComponents();
		}

		/**
		 * The remove methods only take components out of the panel; nothing in this class adds
		 * them back.
		 */
		public void removeScheme() {
			remove(schemeLabel);
			remove(schemeLabelValue);
		}

		public void removeRealm() {
			remove(realmLabel);
			remove(realmLabelValue);
		}

		public void removeDomain() {
			remove(domainLabel);
			remove(domainTextField);
		}

		public void removeHost() {
			remove(hostLabel);
			remove(hostTextField);
		}

		public JTextField getDomainTextField() {
			return domainTextField;
		}

		public JTextField getHostTextField() {
			return hostTextField;
		}

		public JPasswordField getPasswordTextField() {
			return passwordTextField;
		}

		public JLabel getRealmLabelValue() {
			return realmLabelValue;
		}

		public JLabel getSchemeLabelValue() {
			return schemeLabelValue;
		}

		public JLabel getServerLabelValue() {
			return serverLabelValue;
		}

		public JTextField getServerTextField() {
			return serverTextField;
		}

		public JTextField getUsernameTextField() {
			return usernameTextField;
		}

		/**
		 * These setters only swap the stored reference; the component already added to the panel
		 * stays there and loadUI and popup then work on the new, unshown one.
		 */
		public void setSchemeLabelValue(JLabel schemeLabelValue) {
			this.schemeLabelValue = schemeLabelValue;
		}

		public JLabel getServerLabel() {
			return serverLabel;
		}

		public void setServerLabel(JLabel serverLabel) {
			this.serverLabel = serverLabel;
		}

		public void setServerLabelValue(JLabel serverLabelValue) {
			this.serverLabelValue = serverLabelValue;
		}

		public JLabel getUsernameLabel() {
			return usernameLabel;
		}

		public void setUsernameLabel(JLabel usernameLabel) {
			this.usernameLabel = usernameLabel;
		}

		public void setUsernameTextField(JTextField usernameTextField) {
			this.usernameTextField = usernameTextField;
		}

		private void initComponents() {//GEN-BEGIN:initComponents
			GridBagConstraints gridBagConstraints;

			serverLabel = new JLabel();
			serverLabelValue = new JLabel();
			serverTextField = new JTextField();
			schemeLabel = new JLabel();
			schemeLabelValue = new JLabel();
			usernameLabel = new JLabel();
			usernameTextField = new JTextField();
			passwordLabel = new JLabel();
			passwordTextField = new JPasswordField();
			hostLabel = new JLabel();
			hostTextField = new JTextField();
			domainLabel = new JLabel();
			domainTextField = new JTextField();
			realmLabel = new JLabel();
			realmLabelValue = new JLabel();

			setLayout(new GridBagLayout());

			serverLabel.setText(authenticationPane.conf.getResource("authentication.server"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(0, 2, 2, 2);
			add(serverLabel, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(0, 2, 2, 2);
			add(serverLabelValue, gridBagConstraints);

			// Hidden at first; setServerEditable(true) shows it and hides the server label.
			serverTextField.setVisible(false);
			add(serverTextField, gridBagConstraints);

			schemeLabel.setText(authenticationPane.conf.getResource("authentication.scheme"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(2, 2, 2, 2);
			add(schemeLabel, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(2, 2, 2, 2);
			add(schemeLabelValue, gridBagConstraints);

			// The username row is added only when its resource exists; otherwise the field stays
			// off screen, yet loadUI still fills it and popup copies its model value back
			// unchanged.
			String value = authenticationPane.conf.getResource("authentication.username");
			if (value != null) {
				usernameLabel.setText(value);

				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridx = 0;
				gridBagConstraints.gridy = 3;
				gridBagConstraints.anchor = GridBagConstraints.WEST;
				// The larger top inset of 12 sets the credential rows apart from the server,
				// scheme and realm rows above.
				gridBagConstraints.insets = new Insets(12, 4, 4, 4);
				add(usernameLabel, gridBagConstraints);

				gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.gridx = 1;
				gridBagConstraints.gridy = 3;
				gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
				gridBagConstraints.weightx = 1.0;
				gridBagConstraints.insets = new Insets(12, 4, 4, 4);
				add(usernameTextField, gridBagConstraints);
			}

			passwordLabel.setText(authenticationPane.conf.getResource("authentication.password"));

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(4, 4, 4, 4);
			add(passwordLabel, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 4;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(4, 4, 4, 4);
			add(passwordTextField, gridBagConstraints);

			hostLabel.setText(authenticationPane.conf.getResource("authentication.host"));

			// Host is added before domain, but the explicit gridy values still put domain on row 5
			// above host on row 6.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 6;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(4, 4, 4, 4);
			add(hostLabel, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 6;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(4, 4, 4, 4);
			add(hostTextField, gridBagConstraints);

			domainLabel.setText(authenticationPane.conf.getResource("authentication.domain"));
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(4, 4, 4, 4);
			add(domainLabel, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 5;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(4, 4, 4, 4);
			add(domainTextField, gridBagConstraints);

			realmLabel.setText(authenticationPane.conf.getResource("authentication.realm"));
			// Realm sits on row 2 between scheme and username even though it is added last.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 2;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(2, 2, 2, 2);
			add(realmLabel, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 2;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(2, 2, 2, 2);
			add(realmLabelValue, gridBagConstraints);

		}//GEN-END:initComponents

	}
}
