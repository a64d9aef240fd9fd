/*
 * Shows the authentication dialog, prints whether signing in worked, and only after success, with
 * at least one argument, runs the command through the CSMAuthenticator instance.
 */
import java.util.Vector;

import javax.swing.JFrame;

import com.sun.cns.authentication.AuthenticationDialog;
import com.sun.cns.authentication.CMDExecutionException;
import com.sun.cns.authentication.CSMAuthenticator;

/**
 * Example signs in through AuthenticationDialog and, when it succeeded, runs the
 * command given as arguments (the command first, then its arguments) through csm.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		JFrame parent = new JFrame("Example");
		AuthenticationDialog dialog = new AuthenticationDialog(parent, "Authentication",
		    "OK", "Cancel", "Authentication failed.", "Username:",
		    "Enter the name of a user with uid 0.", "Enter the password.",
		    "{0} is not a user with uid 0.");

		boolean success = dialog.authenticate();
		System.out.println(success ? "Signing in succeeded." : "Signing in failed.");

		if (success && args.length > 0) {
			Vector<String> cmdArgs = new Vector<String>();
			// Starts at 1 because args[0] is the command itself; for example, args {"/bin/echo",
			// "hi"} gives cmdArgs ["hi"].
			for (int i = 1; i < args.length; i++) {
				cmdArgs.add(args[i]);
			}
			try {
				System.out.println(CSMAuthenticator.getInstance().runCMD(args[0], cmdArgs));
			} catch (CMDExecutionException e) {
				System.out.println("Exit value " + e.getExitValue() + ": " + e.getErrorMessage());
			}
		}
		// System.exit ends the JVM even while Swing threads started by the frame and dialog are
		// still running.
		System.exit(0);
	}
}
