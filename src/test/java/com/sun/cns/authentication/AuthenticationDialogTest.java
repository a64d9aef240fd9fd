/*
 * Runs authenticate() on its own thread through a FutureTask, while each test waits for the dialog
 * to show, reads the panel's components and types or clicks on the event dispatch thread through
 * invokeAndWait. The boolean result is then awaited with a ten-second limit. The expected password
 * comes from the EMBEDDED_SU_PASSWORD environment variable, and close disposes the dialog after
 * every test.
 */
package com.sun.cns.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the real dialog against the embedded_su and csm stand-ins in stubs/.
 * CI runs as root, so the password prompt comes first.
 */
public class AuthenticationDialogTest {

	static final String PASSWORD = System.getenv("EMBEDDED_SU_PASSWORD");

	AuthenticationDialog dialog = new AuthenticationDialog(null, "Authentication",
	    "OK", "Cancel", "Authentication failed.", "Username:",
	    "Enter the name of a user with uid 0.", "Enter the password.",
	    "{0} is not a user with uid 0.");

	/**
	 * Wrapping authenticate in a FutureTask lets a test read its result with a timeout instead of
	 * blocking forever if the dialog never closes.
	 */
	FutureTask<Boolean> result = new FutureTask<Boolean>(() -> dialog.authenticate());

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> dialog.dispose());
	}

	/** Starts authenticate() and waits until the dialog shows its first panel. */
	Component[] start() throws Exception {
		new Thread(result).start();
		// Polls for at most 200 × 50 ms = 10 seconds; if the dialog never shows, shown() still
		// returns whatever the panel holds.
		for (int i = 0; i < 200 && !dialog.isShowing(); i++) {
			Thread.sleep(50);
		}
		return shown();
	}

	Component[] shown() throws Exception {
		// A one-element array lets the lambda on the event dispatch thread hand the components
		// back, since a lambda cannot assign a local variable.
		Component[][] comps = new Component[1][];
		SwingUtilities.invokeAndWait(() -> comps[0] = dialog.panel.getComponents());
		return comps[0];
	}

	/** Types text in the field and presses Enter there. */
	void enter(Component field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) field).setText(text);
			// The Enter press is dispatched straight to the field, so it goes through the field's
			// own key handling, as a real key press would.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED,
			    System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
	}

	static Component passwordField(Component[] comps) {
		for (Component c : comps) {
			if (c instanceof JPasswordField) {
				return c;
			}
		}
		throw new AssertionError("no password field shown");
	}

	@Test
	public void rightPasswordSignsIn() throws Exception {
		enter(passwordField(start()), PASSWORD);
		assertTrue(result.get(10, TimeUnit.SECONDS));
		assertTrue(dialog.isAuthenticated());
	}

	@Test
	public void wrongPasswordAsksForUsernameUntilRootSignsIn() throws Exception {
		enter(passwordField(start()), "wrong");
		Component[] comps = shown();
		// After a wrong password, the panel starts with the incorrect label and shows the username
		// label at index 2.
		assertSame(dialog.incorrect, comps[0]);
		assertSame(dialog.usernameLabel, comps[2]);

		enter(dialog.usernameField, "nobody");
		assertEquals("nobody is not a user with uid 0.", ((JLabel) shown()[0]).getText());

		enter(dialog.usernameField, "root");
		// The password field comes back only after a name with uid 0 has been entered.
		enter(passwordField(shown()), PASSWORD);
		assertTrue(result.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void cancelFails() throws Exception {
		start();
		SwingUtilities.invokeAndWait(() -> dialog.cancel.doClick());
		assertFalse(result.get(10, TimeUnit.SECONDS));
		assertFalse(dialog.isAuthenticated());
	}

	@Test
	public void everyMessageTypeIsShownAndAnsweredInPanelOrder() throws Exception {
		String embeddedSu = System.getProperty("embedded_su");
		// Points the embedded_su property at a script for this test only; the finally block
		// restores the previous value for later tests.
		System.setProperty("embedded_su",
		    new File("src/test/java/com/sun/cns/authentication/conversation.sh").getAbsolutePath());
		try {
			Component[] comps = start();
			assertSame(dialog.configuredLabel, comps[0]);
			assertTrue(((JLabel) comps[1]).getText().contains("first line<br>second line"));
			assertEquals(JTextField.class, comps[3].getClass());
			assertEquals(JPasswordField.class, comps[5].getClass());

			// The text field is only filled in, without Enter, so the single Enter in the password
			// field at index 5 submits both answers together.
			SwingUtilities.invokeAndWait(() -> ((JTextField) comps[3]).setText("alice"));
			enter(comps[5], "1234");
			assertTrue(result.get(10, TimeUnit.SECONDS));
		} finally {
			System.setProperty("embedded_su", embeddedSu);
		}
	}
}
