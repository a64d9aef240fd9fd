package com.sun.cns.authentication;

/**
 * used to indicate an exception thrown while executing a command.
 * Such an exception includes a return value, and an error message associated with
 * the execution of that command.
 * 
 */
public class CMDExecutionException extends Exception {
	int exitValue;
	String errorMessage;

	public CMDExecutionException() {
		// Stands for a failure that has no exit status or message, marked as -1 and "unknown".
		this.exitValue = -1;
		this.errorMessage = "unknown";
	}

	/**
	 * exitValue is the command's exit status and errorMessage is the text that goes with it.
	 */
	public CMDExecutionException(int exitValue, String errorMessage) {
		this.exitValue = exitValue;
		this.errorMessage = errorMessage;
	}

	/**
	 * getExitValue returns an integer that represents an exit status associated with the completion of an 
   * executed command.
   * 
	 * @return int - an integer that represents an integer exit value
	 */
	public int getExitValue() {
		return exitValue;
	}

	/**
	 * getErrorMessage returns an error message string  associated with  the completion of an 
   * executed command.
	 * @return String - an error messaage string
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
}
