package com.sun.cns.authentication;

/**
 * Lines handed to receiveOutput are not also included in runCMD's returned result.
 */
public interface CSMCaller 
{
    /**
     * Send a String of output data to a class.
     *
     * This method is called from the authenticator for output lines that
     * start with the prefix registered through setCallback.
     *
     * @param          output A line of output sent from the authenticator.
     * @see            String
     */
    public void receiveOutput(String output);
}
