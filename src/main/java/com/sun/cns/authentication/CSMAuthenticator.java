package com.sun.cns.authentication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * This class acts as an interface to the csm script.
 * @see            com.sun.cns
 * @see            com.sun.cns.authentication.CSMCaller
 */
public class CSMAuthenticator 
{
    private static CSMAuthenticator authenticator;
        
    /**
     * This field represents the csm process.
     * @see Process
     */
    private Process csmProcess;
    
    /**
     * This field stores a reference to the standard output pipe of the csm 
     * process.
     * @see BufferedReader
     */
    private BufferedReader in;
    
    /**
     * This field stores a reference to the standard input pipe of the csm
     * process.
     * @see PrintWriter
     */
    private PrintWriter out;
    
    /**
     * Standard output of the last command run, which runCMD also returns.
     */
    private String result;
    
    private boolean debug;
    
    /**
     * Set only by the SUCCESS and ERROR replies in getNextPAMPrompt, and cleared by
     * resetPAMPrompt.
     */
    private boolean authenticated = false;

    /**
     * This field represents a user name.  The default value for this is "root".
     */
    private String username; 

    /**
     * Store reference to calling function.
     * @see CSMCaller
     */
    private CSMCaller callee = null;
    
    /**
     * Prefix that routes a stdout line to callee instead of the result; used only when callee is
     * not null.
     */
    private String startsWith;
    
    private CSMAuthenticator()
    {
        username = "root";     
        debug = false;
    }
    
    /**
     * Creates the instance on the first call. All callers share one csm process, username,
     * callback and debug setting, so a change made by one caller is seen by all.
     */
    public static CSMAuthenticator getInstance()
    {
        if (authenticator == null)
        {
            authenticator = new CSMAuthenticator();
        }
        
        return authenticator;
    }
    
    /**
     * Set whether the authenticator should output debugging information
     */
    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }
    
    /**
     * Lets the caller know whether the authenticator  has authenticated with
     * the correct password.
     */
    public boolean isAuthenticated()
    {
        return authenticated;
    }

    /**
     * Add a reference to the caller of this script and the starting characters
     * of the csm output lines that should be passed on to the caller.
     *
     * @param callee   A reference to the calling object.
     * @param startsWith The characters that will be used to determine if a 
     *                   message from csm should be sent to the caller 
     * @see CSMCaller
     * @see String
     */
    public void setCallback(CSMCaller callee, String startsWith)
    {
        this.callee = callee;
        this.startsWith = startsWith;
    }
    
    /**
     * Set the user name that we should authenticate or check for permission.
     *
     * @param username   The user that will be authenticated.
     * @see String
     */
    public void setUsername(String username)
    {
        // Takes effect only when getNextPAMPrompt next starts a csm process. A running session
        // keeps the user it was started with.
        this.username = username;
    }
    
    /**
     * Return the current user name being used for authentication and 
     * permission checks.
     *
     * @see String
     */
    public String getUsername()
    {
        return username;
    }
    
    /**
     * Check the global uid of the current user to see if they are super user.
     * Returns true if the current user is a super user and false otherwise.
     *
     * @see Runtime
     * @see Process
     * @see BufferedReader
     * @see String
     * @see Boolean
     */
    public boolean isUidZero()
    {
        // With no argument, id reports the user running this JVM.
        final String [] cmd = { "/usr/bin/id" };
        boolean result = false;
        
        try
        {
             Process uidProcess = Runtime.getRuntime().exec(cmd);

             BufferedReader in = 
                 new BufferedReader(
                     new InputStreamReader(uidProcess.getInputStream()));

             String line = in.readLine();
             
             // Takes the single character after the first '='. For "uid=0(root) gid=0(root)" that
             // is "0"; for "uid=100(user) ..." it is "1". Only uid 0 matches, since no other uid
             // starts with the digit 0. Any failure is printed and gives false.
             if((line.substring(
                     line.indexOf('=')+1, line.indexOf('=')+2)).equals("0"))
             {
                 result = true;
             }
        }
        catch (Exception e)
        {
             System.out.println(e.getMessage());         
             e.printStackTrace();             
        }
        
        return result;    
    }
    
    /**
     * Check whether the given user has uid 0.
     */
    public boolean isUidZero(String username)
    {
        // A null username makes exec throw NullPointerException, which the empty handler below
        // turns into a false result.
        final String [] cmd = { "/usr/bin/id", username };
        boolean result = false;
        
        try
        {
             Process uidProcess = Runtime.getRuntime().exec(cmd);

             BufferedReader in = 
                 new BufferedReader(
                     new InputStreamReader(uidProcess.getInputStream()));

             String line = in.readLine();
             
             // Output must begin with "ui", as in "uid=0(root) ...", before the character after
             // the first '=' is tested. A null or unexpected line leaves result false.
             if((line != "") && (line != null)
                 && (line.startsWith("ui")))
             {
                 int index=line.indexOf('=');
                 String number = line.substring(index+1,index+2);

		if(number.equals("0"))
		{
			result = true;
		}
             }
        }
        catch (NullPointerException npe)
        {
        }
        catch (Exception e)
        {
                 System.out.println(e.getMessage());         
                 e.printStackTrace();             
        }
        
        return result;    
    }

    /**
     * Resets the pam mechanism.  You would use this if a user needed to login
     * multiple times and properly exit each time.  It can also be used to reset
     * the program to bring up a login dialog again in case of an error.
     *
     * @see PAMPrompt
     */
    public void resetPAMPrompt()
    {
        // The next getNextPAMPrompt call sees csmProcess as null. It starts a new csm process for
        // the current username and replaces in and out.
        authenticated = false;
        csmProcess = null;
    }

    /**
     * This method returns a collection of information that describes the
     * results of the communication between this class and the csm PAM
     * conversation.
     *
     * @return     A collection of information describing the prompts and 
     *             messages received from csm.
     * @see PAMPrompt
     */
    public PAMPrompt getNextPAMPrompt(Vector responses)
    {
        PAMPrompt prompt = new PAMPrompt();
 	String line = "";

        // see if a process needs to be started
        if(csmProcess == null)
        {
            // Started only once per session. The system properties embedded_su and csm override
            // the two program paths. username is the user that embedded_su runs csm as.
            final String [] cmd = 
            { 
                System.getProperty("embedded_su", "/usr/lib/embedded_su"),
                username,
                "-c",
                System.getProperty("csm", "/usr/lib/patch/csm")

            };
    
            try
            {
                 csmProcess = Runtime.getRuntime().exec(cmd);
            }
            catch (Exception e)
            {
                 System.out.println(e.getMessage());
                 e.printStackTrace();
            }    
    
            in =  new 
                BufferedReader(
                    new InputStreamReader(csmProcess.getInputStream()));
            
            out = new PrintWriter(csmProcess.getOutputStream());
            
            // Sent once, right after start and before any responses. A single "." closes an empty
            // block, the same end marker used throughout this exchange.
            out.println(".");
            out.flush();
    
        }
    
        // Each response is written as its own line, in order, so the Vector should line up one to
        // one with the prompts of the previous PAMPrompt.
        for(int i = 0; i < responses.size(); i++)
        {
            out.println((String)responses.elementAt(i));
            out.flush();
        }
    
        try
        {
 		    line = in.readLine();
        }
	catch (IOException ioe)
	{
	    System.out.println(ioe.getMessage());         
	    ioe.printStackTrace();
	}
    
    		// see if we have success, error, or prompts
    		if (line.startsWith(prompt.SUCCESS) || line.startsWith(prompt.ERROR))
    		{
        		if (line.startsWith(prompt.SUCCESS))
        		{
            		// SUCCESS adds a type but no message, so getMessage(0) has nothing to return
            		// for this prompt.
            		prompt.addMessageType(prompt.SUCCESS);
            		authenticated = true;
        		}
        		else if (line.startsWith(prompt.ERROR))
        		{
            		prompt.addMessageType(prompt.ERROR);
            		authenticated = false;

                try
                {
    				String message = new String();

    				// Message lines are dot-stuffed: a line starting with ".." loses one dot, so
    				// "..x" becomes ".x". Any other line starting with "." ends the message.
    				while((line = in.readLine()) != null)
    				{
   	    				// did we use two dots at the start?
                		if(line.startsWith(".."))
                		{
    			    		// remove one dot
    	    				line=line.substring(1, line.length());
                    }
                    else
                    {
        				// are we at the end of the message?
                        if (line.startsWith("."))
                        {
                            break;
                        }
                    }
    
                    // Empty lines add nothing, not even a newline, so "a", "", "b" becomes
                    // "a\nb\n" before the final newline is removed.
                    if(line.equals(""))
                    {
                        message = message + line;
                    }
                    else
                    {
                        message = message + line + '\n';
                    }
                }
    
                // remove the extra newline
                if(message.endsWith("\n"))
                {
                    message=message.substring(0, message.length()-1);
                }
    
                prompt.addMessage(message);
                }
                catch (IOException ioe)
                {
                    System.out.println(ioe.getMessage());
                    ioe.printStackTrace();
                }
            }
        }
        else
        {
            // Parses everything after the first space, so a reply "X 2" yields 2 prompts. A line
            // with no space is parsed whole and must then be a bare number.
            int numPrompts = Integer.parseInt(line.substring(line.indexOf(" ") + 1, line.length()));

            for (int i = 0; i < numPrompts; i++)
            {
              try
              {
                line = in.readLine();    

                // A type line matching none of the four kinds adds no type, yet a message is still
                // added below, so the two lists in PAMPrompt fall out of step.
                if (line.startsWith(prompt.PAM_PROMPT_ECHO_OFF))
                    prompt.addMessageType(prompt.PAM_PROMPT_ECHO_OFF);
                else if (line.startsWith(prompt.PAM_PROMPT_ECHO_ON))
                    prompt.addMessageType(prompt.PAM_PROMPT_ECHO_ON);
                else if (line.startsWith(prompt.PAM_ERROR_MSG))
                    prompt.addMessageType(prompt.PAM_ERROR_MSG);
                else if (line.startsWith(prompt.PAM_TEXT_INFO))
                    prompt.addMessageType(prompt.PAM_TEXT_INFO);

                String message = new String();

                // Same dot-unstuffing and end rule as the ERROR message above.
                while((line = in.readLine()) != null)
                {
                    // did we use two dots at the start?
                    if(line.startsWith(".."))
                    {
                        // remove one dot
                        line=line.substring(1, line.length());
                    }
                    else
                    {
                        // are we at the end of the message?
                        if (line.startsWith("."))
                        {
                            break;
                        }
                    }

                    if(line.equals(""))
                    {
                        message = message + line;
                    }
                    else
                    {
                        message = message + line + '\n';
                    }
                }

                // Unlike the ERROR message, a prompt message keeps its final newline.
                prompt.addMessage(message);
              }
              catch (IOException ioe)
              {
                  System.out.println(ioe.getMessage());
                  ioe.printStackTrace();
              }
            }
        }

        return prompt;
    }
    
    public void writeToStdin(String stdin)
    {
        // Sends one STDIN block: a marker, the data, a "." end line, then STDIN EOF. Each line is
        // flushed at once so csm can read it without waiting for more.
        out.println("STDIN");
	        if(debug)
	        {
	            System.out.println("CSM in: STDIN");
	        }
        out.flush();

        out.println(stdin);
	        if(debug)
	        {
	            System.out.println("CSM in: " + stdin);
	        }
        out.flush();

        out.println(".");
	        if(debug)
	        {
	            System.out.println("CSM in: ."); 
	        }
        out.flush();

        out.println("STDIN EOF");
	        if(debug)
	        {
	            System.out.println("CSM in: STDIN EOF");
	        }
        out.flush();
    }

    /**
     * Runs a chosen command.
     *
     * @param  cmd       The command to execute.
     * @param  args      A vector of the arguments for the command to execute.
     * @return           The result from the command execution.
     * @see   CMDExecutionException
     * @see   Vector
     * @see   String
     */
    public String runCMD(String cmd, Vector args) 
        throws CMDExecutionException, NotAuthenticatedException
    {
        // default to no stdin
        String stdin = null;
            
        // Same as the three-argument form, with no standard input.
        return runCMD(cmd, args, stdin);
    }
    
    /**
     * Runs a chosen command.
     *
     * @param  cmd       The command to execute.
     * @param  args      A vector of the arguments for the command to execute.
     * @param  stdin     Data to send to the command's standard input, or null.
     * @return           The result from the command execution.
     * @see   CMDExecutionException
     * @see   Vector
     * @see   String
     */
    public String runCMD(
        String cmd, 
        Vector args, 
        String stdin) 
        throws 
            CMDExecutionException, NotAuthenticatedException
    {
        String error = new String();
        int exitCode = 0;
        
        // Only checks that a csm process exists; the authenticated flag is not consulted.
        if(csmProcess == null)
        {
            throw new NotAuthenticatedException();
        }
        
        String line = "";
        try
        {
  	        // If this read fails, line stays empty. csm then counts as not ready and
  	        // CMDExecutionException is thrown below.
  	        line = in.readLine(); 
        }
	    catch (IOException ioe)
	    {
  	        System.out.println(ioe.getMessage());         
  	        ioe.printStackTrace();             
	    }
        
        // if we get a ready feedback then send the run command
        if(line != null && line.startsWith("READY"))
        {
            // send the arguments separately
            for(int i = 0; i < args.size(); i++)
            {
                // Arguments go in the order given, each in its own ARG block ending with ".", and
                // all of them before RUN.
                out.println("ARG");
    	            if(debug)
    	            {
    	                System.out.println("CSM in: ARG");
    	            }
                out.flush();

                out.println((String)args.elementAt(i));
    	            if(debug)
    	            {
    	                System.out.println("CSM in: " + args.elementAt(i));
    	            }
                out.flush();

                out.println(".");
    	            if(debug)
    	            {
    	                System.out.println("CSM in: .");
    	            }
                out.flush();
            }
            
            // Send the Runcmd
            out.println("RUN");
	            if(debug)
	            {
	                System.out.println("CSM in: RUN");
	            }
            out.flush();
            
            out.println(cmd);
	            if(debug)
	            {
	                System.out.println("CSM in: " + cmd);
	            }
            out.flush();

            out.println(".");
	            if(debug)
	            {
	                System.out.println("CSM in: .");
	            }
            out.flush();
	    
            try
 	        {
             	String output = in.readLine();

 	  	            if(debug)
 	  	            {
 	  	                System.out.println("CSM out: " + output);
 	  	            }

             	// A reply such as "ERROR 2" is reported at once, and no stdin is sent. The code is
             	// the text after the first space, here 2. The block that follows becomes the
             	// exception message and keeps its final newline.
             	if (output.startsWith("ERROR"))
             	{
                 	int code = 
                    Integer.parseInt(
                    output.substring(output.indexOf(" ")+1, output.length()));
    
                 	String msg = new String();
    
                 	while((output = in.readLine()) != null)
                 	{
                    	// did we use two dots at the start?
                    	if(output.startsWith(".."))
                    	{
                        	// remove one dot
                        	output=output.substring(1, output.length());
                    	}
                    	else
                    	{
                        	// are we at the end of the message?
                        	if (output.startsWith("."))
                        	{
                            	break;
                        	}
                    	}
	    
                    	if(output.equals(""))
                    	{
                        	msg = msg + output;
                    	}
                    	else
                    	{
                        	msg = msg + output + '\n';
                    	}
                 	}
    
                 	// We have a msg, so we throw an exception
                 	throw new CMDExecutionException(code, msg);
             	}
    
                // stdin is sent only after csm has answered RUN without ERROR.
                if(stdin != null)
                {
                    // Stdin through
                    out.println("STDIN");
	                    if(debug)
	                    {
	                        System.out.println("CSM in: STDIN");
	                    }
                    out.flush();

                    // Since a newline is always added after the data, a stdin value that already
                    // ends with "\n" sends an empty line before the ".".
                    out.print(stdin);
	                    if(debug)
	                    {
	                        System.out.println("CSM in: " + stdin);
	                    }
                    out.flush();

                    // Make sure to send a trailing newline
                    out.println();
	                    if(debug)
	                    {
	                        System.out.println("CSM in: ");
	                    }
                    out.flush();

                    out.println(".");
	                    if(debug)
	                    {
	                        System.out.println("CSM in: .");
	                    }
                    out.flush();

                    out.println("STDIN EOF");
	                    if(debug)
	                    {
	                        System.out.println("CSM in: STDIN EOF");
	                    }
                    out.flush();
                }

             	// Reset for each command; the field keeps this command's stdout after the call.
             	result = new String();

             	output = in.readLine();
    
             	// Reads blocks until the EXIT line. STDOUT and STDERR blocks may repeat. STDOUT
             	// EOF, STDERR EOF and any other lines are skipped.
             	while(!output.startsWith("EXIT"))
             	{
                 	if(output.equals("STDOUT"))
                 	{
                     	while ( (output = in.readLine()) != null)
                     	{
    	                    // did we use two dots at the start?
                        	if(output.startsWith(".."))
                        	{
                            	// remove one dot
                            	output=output.substring(1, output.length());
                        	}
                        	else
                        	{
                            	// are we at the end of the message?
                            	if (output.startsWith("."))
                            	{
                                	break;
                            	}
                        	}
    	    
                        	// Note that the trailing newline is removed    
                        	if(callee != null)
                        	{
                            	// With a callback set, lines starting with startsWith go only to
                            	// callee, without their newline, and are left out of result.
                            	if(output.startsWith(startsWith))
                            	{
                                	callee.receiveOutput(output);
                            	}
                            	else
                            	{
                                	result = result + output + '\n';
                            	}
                        	}
                        	else
                        	{
                            	result = result + output + '\n';
                        	}
                     	}
    
                     	if(result.endsWith("\n"))
                     	{
                        	result = result.substring(0, result.length()-1);
                     	}
                 	}
	                else if(output.equals("STDERR"))
	                {
	                    while ( (output = in.readLine()) != null)
	                    {
    	                    // did we use two dots at the start?
                        	if(output.startsWith(".."))
                        	{
                            	// remove one dot
                            	output=output.substring(1, output.length());
                        	}
                        	else
                        	{
                            	// are we at the end of the message?
                            	if (output.startsWith("."))
                            	{
                                	break;
                            	}
                        	}

	                        error = error + output + '\n';
	                    }
	    
	                    if(error.endsWith("\n"))
	                    {
	                        error = error.substring(0, error.length()-1);
	                    }
	                }
    	            else if(output.equals("STDOUT EOF"))
    	            {
    	            }
    	            else if(output.equals("STDERR EOF"))
    	            {
    	            }

                 	output = in.readLine();
             	}

             	if(result.endsWith("\n"))
             	{
                 	result = result.substring(0, result.length()-1);
             	}

             	if(error.endsWith("\n"))
             	{
                 	error = error.substring(0, error.length()-1);
             	}

             	if (debug)
    	        {
    	            System.out.println("CSM out: " + output);          	            
    	        }
    
             	// The exit line looks like "EXIT 3": the text after the first space is trimmed and
             	// parsed, giving 3.
             	output =
                output.substring(output.indexOf(" ")+1, output.length());

             	output = output.trim();

             	exitCode = Integer.parseInt(output);

                // Send the end marker
             	out.println("END");
    	            if(debug)
    	            {
    	                System.out.println("CSM in: END");
    	            }
             	out.flush();

    	        if(debug)
    	        {
    	            System.out.println("STDOUT: " + result);
    	            System.out.println("EXTVAL: " + exitCode);
    	            System.out.println("STDERR: " + error);
    	        }

             	// END has already been sent, so a nonzero exit still closes this command with csm.
             	// The collected stderr text becomes the exception message.
             	if (exitCode != 0)
             	{
                 	throw new CMDExecutionException(exitCode, error);
             	}
            }
       	    catch (IOException ioe)
       	    {
              	System.out.println(ioe.getMessage());
              	ioe.printStackTrace();
              	// An I/O failure mid-command is reported without an exit code or message.
              	throw new CMDExecutionException();
       	    }
        }
        else
        {
            // csm did not get ready, so the command was not run
            throw new CMDExecutionException();
        }

        // Stdout of a zero-exit command, with the final newline removed.
        return result;
    }
}
