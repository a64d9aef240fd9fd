package com.sun.cns.authentication;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * AuthenticationDialog is responsible for managing the authentication dialog and 
 * delegating out authentication responsibility to PAM.
 */
public class AuthenticationDialog extends JDialog implements ActionListener, KeyListener {

	CSMAuthenticator authenticator;

	JButton ok;
	JButton cancel;
	JButton usernameOk;
	JLabel incorrect;
	JLabel usernameLabel;
	JLabel explainationLabel;
	JLabel configuredLabel;
	JTextField usernameField;
	JPanel panel = new JPanel();

	boolean authComplete;
	boolean authSuccess;

	String badUsernameString;

	static Component toFocus = null;

	/**
	 * Create the dialog.
	 * 
	 */
	public AuthenticationDialog(JFrame parent, String title,
	    String okName, String cancelName, String incorrectString,
	    String usernameString, String explainationString,
	    String configuredString, String badUsernameString) {

		// Modal, so each show() below blocks its caller until hide() or dispose() ends that show.
		super(parent, title, true);

		setResizable(false);

		authComplete = false;
		authSuccess = false;

		// Authentication fields
		incorrect = new JLabel(incorrectString);

		// buttons
		usernameOk = new JButton(okName);
		usernameOk.addActionListener(this);
		usernameOk.addKeyListener(this);

		// Separate from usernameOk, though it has the same label, so actionPerformed can tell the
		// username step from the PAM step by the event source.
		ok = new JButton(okName);
		ok.addActionListener(this);
		ok.addKeyListener(this);
		cancel = new JButton(cancelName);
		cancel.addActionListener(this);
		cancel.addKeyListener(this);

		// Labels
		usernameLabel = new JLabel(usernameString);
		explainationLabel = new JLabel(explainationString);
		configuredLabel = new JLabel(configuredString);
		this.badUsernameString = badUsernameString;

		authenticator = CSMAuthenticator.getInstance();
	}

	/**
	 * authenticate is responsible for authenticating. It needs to handle the different scenarios for authentication.
	 * 1. Ask just for password. This for uid of 0. 
	 * 2. Ask both username and password. This for uid of other than 0. 
	 * 3. If the password has something wrong with it bring up message that the password is incorrect. 
	 * 4. If the username is incorrect bring up the message saying that. 
	 * @return boolean a boolean indication for successful authentication.
   * @see com.sun.cns.authentication.CSMAuthenticator
	 */ 
	public boolean authenticate() {
		// Empty on purpose: the first getNextPAMPrompt call carries no answers yet.
		Vector v = new Vector();
		authenticator.resetPAMPrompt();

		// A non-root caller must first name an account that has uid 0. A uid-0 caller goes
		// straight to the PAM prompts.
		if (authenticator.isUidZero() == false) {
			promptForUsername(false, false);
		} else {
			authenticate(v);
		}

		// Reached only after the modal show() calls have returned, so authSuccess already holds
		// the outcome.
		dispose();

		// Set authSuccess - sets return result for authentication.
		return authSuccess;
	}

	/**
	 * isAuthenticated returns the results of a successful authentication in a CSMAuthenticator object.
	 * @return boolean value that indicates whether this user has successfully authenticated
	 */
	public boolean isAuthenticated() {
		return authenticator.isAuthenticated();
	}

	/**
	 * authFailed is used to reset the state of the PAMPrompt associated with the authentication
	 * attempt. It prompts for username.
	 */
	private void authFailed() {
		// Clears the PAM conversation so the next attempt starts from its first prompt.
		authenticator.resetPAMPrompt();
		promptForUsername(true, false);
	}

	/**
	 * Authentication successfully completed.
	 */
	private void authSuccess() {
		authComplete = true;
		authSuccess = true;
		hide();
	}

	/**
	 * Authentication cancelled.
	 */
	private void authCancelled() {
		authenticator.resetPAMPrompt();
		authComplete = true;
		authSuccess = false;
		hide();
	}

	/**
	 * 
	 * The specified username is not valid.
	 * therefore, prompt for the username again.
	 */
	private void badUsername() {
		authenticator.resetPAMPrompt();
		promptForUsername(false, true);
	}

	/**
	 * promptForUsername shows the dialog for the username before
	 * proceeding with authentication.
	 * @param prevFailed indicates previous auth failed
	 * @param badUsername indicates username invalid
	 */
	private void promptForUsername(boolean prevFailed, boolean badUsername) {
		// The same panel is refilled for every step; without removeAll the rows of earlier prompts
		// would pile up.
		panel.removeAll();

		// GridBagLayout
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// Add any message
		int y = 0;

		if (prevFailed) {
			c.gridx = 0;
			c.gridy = y;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, 5, 0, 5);

			panel.add(incorrect, c);
			y++;
		}

		// Bad username message
		if (badUsername) {
			MessageFormat msgFmt = new MessageFormat(badUsernameString);
			// usernameField still holds the rejected name from the previous prompt. This branch is
			// only reached after promptForUsername has created it. The name fills placeholder {0}
			// of the pattern.
			Object[] msgArgs = { usernameField.getText() };
			JLabel badUsernameLabel = new JLabel(msgFmt.format(msgArgs));

			c.gridx = 0;
			c.gridy = y;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, 5, 0, 5);

			panel.add(badUsernameLabel, c);
			y++;
		}

		// Add explaination about what is happening - for username
		c.gridx = 0;
		c.gridy = y;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 0, 5);

		panel.add(explainationLabel, c);
		y++;

		// Username
		usernameField = new JTextField(authenticator.getUsername(), 10);
		usernameField.addKeyListener(this);
		usernameLabel.setLabelFor(usernameField);

		// Add username prompt to panel 
		c.gridx = 0;
		c.gridy = y;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(7, 5, 0, 3);

		panel.add(usernameLabel, c);

		// Add username field to panel 
		c.gridx = 1;
		c.gridy = y;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 0, 0, 5);

		panel.add(usernameField, c);
		y++;

		// Component that receives focus once the dialog is shown.
		toFocus = usernameField;

		// Add OK and Cancel buttons to panel 
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
		buttonPanel.add(usernameOk);
		buttonPanel.add(cancel);

		c.gridx = 0;
		c.gridy = y;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.LAST_LINE_END;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(5, 5, 5, 0);

		panel.add(buttonPanel, c);
		y++;

		getContentPane().add(panel);
		pack();
		panel.getParent().repaint();
		panel.revalidate();
		setLocationRelativeTo(getParent());
		(new SwingWorker() {
			public Object construct() {
				return new GetFocus();
			}

			public void finished() {
			}
		}).start();

		show();
	}

	/**
	 * authenticate - a private method. It will proceed with a function that will detect the type of pam prompt
	 *                information being processed. It will then proceed to authenticate the user based on the pamprompt information.
	 * @param	responses a vector that will contain the user authentication information
	 *  
	 */
	private void authenticate(Vector responses) {

		panel.removeAll();

		// The responses must be in the order the previous prompt listed its input fields.
		PAMPrompt pam = authenticator.getNextPAMPrompt(responses);

		if (!pam.isSuccessOrError()) {

			responses = new Vector();

			// Use a gridbagLayout
			panel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			// Add any message
			int y = 0;

			// Explanation shown above the PAM prompts
			c.gridx = 0;
			c.gridy = y;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 0, 5);

			panel.add(configuredLabel, c);
			y++;

			// One grid row per PAM message. y keeps counting, so rows never overlap.
			for (int i = 0; i < pam.getNumMessages(); i++) {

				// Add the labelled password text field
				if (pam.getMessageType(i).equals(PAMPrompt.PAM_PROMPT_ECHO_OFF)) {
					JLabel label = new JLabel(pam.getMessage(i));
					JPasswordField nonEcho = new JPasswordField(10);
					nonEcho.addKeyListener(this);
					label.setLabelFor(nonEcho);

					// Add to panel 
					c.gridx = 0;
					c.gridy = y;
					c.gridwidth = 1;
					c.gridheight = 1;
					c.weightx = 0;
					c.weighty = 0;
					c.anchor = GridBagConstraints.LINE_START;
					c.fill = GridBagConstraints.NONE;
					c.insets = new Insets(7, 5, 0, 3);

					panel.add(label, c);

					// Add to panel 
					c.gridx = 1;
					c.gridy = y;
					c.gridwidth = 1;
					c.gridheight = 1;
					c.weightx = 1;
					c.weighty = 0;
					c.anchor = GridBagConstraints.LINE_START;
					c.fill = GridBagConstraints.NONE;
					c.insets = new Insets(5, 0, 0, 5);

					panel.add(nonEcho, c);
					y++;

					// Only the first input field of a round replaces the username field as the
					// focus target. Later fields in the same round leave it alone.
					if ((toFocus == null) || (toFocus == usernameField)) {
						toFocus = nonEcho;
					}

				} else if (pam.getMessageType(i).equals(PAMPrompt.PAM_PROMPT_ECHO_ON)) {
					JLabel label = new JLabel(pam.getMessage(i));
					JTextField echo = new JTextField(10);
					echo.addKeyListener(this);
					label.setLabelFor(echo);

					// Add to panel 
					c.gridx = 0;
					c.gridy = y;
					c.gridwidth = 1;
					c.gridheight = 1;
					c.weightx = 0;
					c.weighty = 0;
					c.anchor = GridBagConstraints.LINE_START;
					c.fill = GridBagConstraints.NONE;
					c.insets = new Insets(7, 5, 0, 3);

					panel.add(label, c);

					// Add to panel 
					c.gridx = 1;
					c.gridy = y;
					c.gridwidth = 1;
					c.gridheight = 1;
					c.weightx = 1;
					c.weighty = 0;
					c.anchor = GridBagConstraints.LINE_START;
					c.fill = GridBagConstraints.NONE;
					c.insets = new Insets(5, 0, 0, 5);

					panel.add(echo, c);
					y++;

					if ((toFocus == null) || (toFocus == usernameField)) {
						toFocus = echo;
					}

				} else if (pam.getMessageType(i).equals(PAMPrompt.PAM_ERROR_MSG) ||
				    pam.getMessageType(i).equals(PAMPrompt.PAM_TEXT_INFO)) {

					// Add HTML tags for multi-lines
					String text = "<html>" + pam.getMessage(i) + "</html>";
					// A JLabel in HTML mode ignores newlines. For example, "a\nb" becomes
					// "<html>a<br>b</html>" and shows on two lines.
					text = text.replaceAll("\n", "<br>");

					JLabel label = new JLabel(text);

					// Add to panel 
					c.gridx = 0;
					c.gridy = y;
					c.gridwidth = 2;
					c.gridheight = 1;
					c.weightx = 1;
					c.weighty = 0;
					c.anchor = GridBagConstraints.FIRST_LINE_START;
					c.fill = GridBagConstraints.HORIZONTAL;
					c.insets = new Insets(5, 5, 0, 5);

					panel.add(label, c);
					y++;
				}
			}

			// Add the OK and Cancel buttons to panel 
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 0));
			buttonPanel.add(ok);
			buttonPanel.add(cancel);

			c.gridx = 0;
			c.gridy = y;
			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1;
			c.weighty = 0;
			c.anchor = GridBagConstraints.LAST_LINE_END;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(5, 5, 5, 0);

			panel.add(buttonPanel, c);
			y++;

			getContentPane().add(panel);
			pack();
			panel.getParent().repaint();
			panel.revalidate();
			setLocationRelativeTo(getParent()); 

			(new SwingWorker() {
				public Object construct() {
					return new GetFocus();
				}

				public void finished() {
				}
			}).start();

			show();

		} else { // Authentication failed or succeeded

			// Are we successful
			if (pam.getMessageType(0).equals(PAMPrompt.ERROR)) {
				// After a failure the flow always returns to the username prompt with the
				// "incorrect" message, even when it began at uid 0.
				authFailed();
			} else {
				authSuccess();
			}
		}
	}

	/**
	 * Does all its work in the constructor. Nothing reads the instance afterwards.
	 */
	class GetFocus {

		/**
		 * Requests focus for the component returned by getComponentToFocus(), if any.
		 */ 
		public GetFocus() {

			// Reset focus
			if (getComponentToFocus() != null) {
				getComponentToFocus().requestFocus();
			}
		}
	}

	/**
	 * toFocus is static, so this returns the last target chosen by any instance.
	 */
	public static Component getComponentToFocus() {
		return toFocus;
	}

	/**
	 * actionPerformed is responsible for enumerating all the components that have been placed on the Panel. 
	 * It treats all the components of type JPasswordField or JTextField as authentication information and
	 * collects their contents, in panel order, into a new vector. Password fields are added as
	 * new String(pwdField.getPassword()), text fields as their text. This vector
	 * is then passed to authenticate(Vector).
	 * 
	 */
	public void actionPerformed(ActionEvent e) {

		// Get fields for authentication
		if (e.getSource().equals(ok)) {

			Vector v = new Vector();

			// Labels and buttons are skipped. Only the input fields supply values, in the order
			// they were added, which follows the PAM message order.
			Component[] comps = panel.getComponents();
			for (int i = 0; i < panel.getComponentCount(); i++) {

				// JPasswordField is a subclass of JTextField, so it must be tested first.
				// Otherwise a password would be read through getText().
				if (comps[i] instanceof JPasswordField) {
					// Get the data from a password field as a 
					// char array, hence the no-to-string conversion.
					v.add(new String(((JPasswordField) comps[i]).getPassword()));

				} else if (comps[i] instanceof JTextField) {
					v.add(((JTextField) comps[i]).getText());
				}
			}

			authenticate(v);

		} else if (e.getSource().equals(usernameOk)) {
			// Only a username with uid 0 is accepted.
			if (authenticator.isUidZero(usernameField.getText())) {
				authenticator.setUsername(usernameField.getText());
				Vector v = new Vector();
				authenticate(v);
			} else {
				// Let user know this is not a valid uid
				badUsername();
			}
		} else if (e.getSource().equals(cancel)) {
			authCancelled();
		}
	}

	/**
	 * keyPressed, which is public, is responsible for handling cases where the ENTER key is pressed.
	 * Each case is slightly different, so keyPressed constitutes the logic behind what to do in each
	 * scenario.  
	 */
	public void keyPressed(KeyEvent e) {
		// Check if they've typed an ENTER
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {

			// Simulate button push
			if (e.getSource().equals(cancel)) {
				((JButton) e.getSource()).doClick();
			} else if (e.getSource().equals(usernameField)) {
				// Enter in the username field submits the username step, not the PAM step.
				usernameOk.doClick();
			} else if (e.getSource().equals(usernameOk)) {
				usernameOk.doClick();
			} else {
				// Enter on any PAM input field or on the ok button submits the PAM step.
				ok.doClick();
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}
