/*
 * Exercises the CSMAuthenticator instance from getInstance: each test signs in by resetting the
 * PAM conversation, fetching the first prompt with an empty answer list and answering it with the
 * password. The tests then run commands and check output, stdin, exit values, debug tracing and
 * the output callback. Because every test uses the same getInstance result, reset clears the
 * callback and debug flag after each one.
 */
package com.sun.cns.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Signs in through getNextPAMPrompt and the embedded_su stand-in, then runs
 * commands through the csm stand-in in stubs/.
 */
public class CSMAuthenticatorTest {

	static final String PASSWORD = System.getenv("EMBEDDED_SU_PASSWORD");

	CSMAuthenticator authenticator = CSMAuthenticator.getInstance();

	@After
	public void reset() {
		authenticator.setCallback(null, null);
		authenticator.setDebug(false);
	}

	static Vector<String> vector(String... values) {
		return new Vector<String>(Arrays.asList(values));
	}

	void signIn() {
		authenticator.resetPAMPrompt();
		// The first call, with no answers, starts the conversation and returns the password
		// prompt; its result is ignored here because signInConversation checks it.
		authenticator.getNextPAMPrompt(vector());
		assertEquals(PAMPrompt.SUCCESS, authenticator.getNextPAMPrompt(vector(PASSWORD)).getMessageType(0));
	}

	@Test(expected = NotAuthenticatedException.class)
	public void runCMDBeforeSigningInThrows() throws Exception {
		// resetPAMPrompt drops any sign-in left by an earlier test, so runCMD runs
		// unauthenticated.
		authenticator.resetPAMPrompt();
		authenticator.runCMD("/bin/echo", vector());
	}

	@Test
	public void signInConversation() {
		authenticator.resetPAMPrompt();
		PAMPrompt prompt = authenticator.getNextPAMPrompt(vector());
		assertEquals(1, prompt.getNumMessages());
		assertEquals(PAMPrompt.PAM_PROMPT_ECHO_OFF, prompt.getMessageType(0));

		prompt = authenticator.getNextPAMPrompt(vector("wrong"));
		assertEquals(PAMPrompt.ERROR, prompt.getMessageType(0));
		assertEquals("Sorry", prompt.getMessage(0));
		assertFalse(authenticator.isAuthenticated());

		signIn();
		assertTrue(authenticator.isAuthenticated());
	}

	@Test
	public void runCMDReturnsOutput() throws Exception {
		signIn();
		assertEquals("hello world", authenticator.runCMD("/bin/echo", vector("hello", "world")));
		// Output lines are joined with \n and the trailing newline is dropped; the line starting
		// with a dot and the empty line come back unchanged.
		assertEquals("one\n.two\n\nthree",
		    authenticator.runCMD("/bin/sh", vector("-c", "echo one; echo .two; echo; echo three")));
	}

	@Test
	public void runCMDSendsStdin() throws Exception {
		signIn();
		// The third argument is fed to the command's standard input, so sort turns "b\na" into
		// "a\nb".
		assertEquals("a\nb", authenticator.runCMD("/usr/bin/sort", vector(), "b\na"));
	}

	@Test
	public void setDebugTracesTheProtocol() throws Exception {
		signIn();
		PrintStream stdout = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the debug trace can be read, and it is put back in
		// finally even if runCMD throws.
		System.setOut(new PrintStream(trace, true));
		try {
			authenticator.setDebug(true);
			authenticator.runCMD("/bin/echo", vector("hello"));
		} finally {
			System.setOut(stdout);
		}
		assertTrue(trace.toString().contains("CSM in: RUN\n"));
	}

	@Test
	public void failingCommandsThrow() throws Exception {
		signIn();
		try {
			authenticator.runCMD("/bin/sh", vector("-c", "echo oops >&2; exit 3"));
			fail();
		} catch (CMDExecutionException e) {
			// The exit value is the command's exit status, and the error message is its standard
			// error without the trailing newline.
			assertEquals(3, e.getExitValue());
			assertEquals("oops", e.getErrorMessage());
		}
		try {
			authenticator.runCMD("/nonexistent/command", vector());
			fail();
		} catch (CMDExecutionException e) {
			assertEquals(2, e.getExitValue());
		}
		// csm is ready for the next command
		assertEquals("still here", authenticator.runCMD("/bin/echo", vector("still here")));
	}

	@Test
	public void runCMDThrowsWhenCsmIsNotReady() throws Exception {
		signIn();
		authenticator.runCMD("/bin/echo", vector("earlier output"));
		String csm = System.getProperty("csm");
		try {
			// csm answers something else, then nothing at all
			for (String stand : new String[] { "echo BUSY", "true" }) {
				// Each value replaces the csm command and requires a fresh sign-in; runCMD must
				// throw CMDExecutionException both when csm answers BUSY and when it prints
				// nothing and exits.
				System.setProperty("csm", stand);
				signIn();
				try {
					authenticator.runCMD("/bin/echo", vector("hello"));
					// Passing the value as the failure message names which csm setting did not
					// throw.
					fail(stand);
				} catch (CMDExecutionException e) {
				}
			}
		} finally {
			System.setProperty("csm", csm);
		}
	}

	@Test
	public void callbackReceivesPrefixedLines() throws Exception {
		signIn();
		final Vector<String> received = new Vector<String>();
		authenticator.setCallback(new CSMCaller() {
			public void receiveOutput(String output) {
				received.add(output);
			}
		}, "PROGRESS");
		// Output lines beginning with the prefix go to the callback instead of the return value,
		// so "PROGRESS 50" reaches receiveOutput and only "done" is returned.
		assertEquals("done", authenticator.runCMD("/bin/sh", vector("-c", "echo PROGRESS 50; echo done")));
		assertEquals(vector("PROGRESS 50"), received);
	}

	@Test
	public void writeToStdinReachesTheNextCommand() throws Exception {
		signIn();
		// Text written before the command runs is read by it as standard input, so cat prints it
		// back.
		authenticator.writeToStdin("hello");
		assertEquals("hello", authenticator.runCMD("/bin/cat", vector()));
	}

	@Test
	public void isUidZero() {
		assertTrue(authenticator.isUidZero("root"));
		assertFalse(authenticator.isUidZero("nobody"));
		// A user with a non-zero uid and an unknown name both give false.
		assertFalse(authenticator.isUidZero("no-such-user"));
	}
}
