package com.sun.cns.authentication;

import java.util.Vector;

/**
 * This class acts as a container for information that is obtained from 
 * the csm script.
 *
 * @see            com.sun.cns
 * @see            com.sun.cns.authentication.CSMCaller
 * @see            com.sun.cns.authentication.CSMAuthenticator
 */
public class PAMPrompt 
{
    /**
     * This field represents a prompt for information that should not be echoed.
     */
    public static final String PAM_PROMPT_ECHO_OFF = "PAM_PROMPT_ECHO_OFF"; 
    
    /**
     * This field represents a prompt for information that may be echoed.
     */
    public static final String PAM_PROMPT_ECHO_ON = "PAM_PROMPT_ECHO_ON";  
    
    /**
     * This field represents an error message.
     */
    public static final String PAM_ERROR_MSG = "PAM_ERROR_MSG";             
    
    /**
     * This field represents informational text.
     */
    public static final String PAM_TEXT_INFO = "PAM_TEXT_INFO";             
    
    /**
     * This field represents a string that notifies the client of a successful
     * authentication.
     */
    public static final String SUCCESS = "SUCCESS"; 
    
    /**
     * This field represents a string that notifies the client of a failed
     * authentication.
     */
    public static final String ERROR = "ERROR";
    
    private String messageType;
    private String message;
    /**
     * The authenticator fills messageTypes and messages in step, so index i of each belongs to the
     * same prompt. The exception is a SUCCESS reply, which adds a type but no message.
     */
    private Vector  messageTypes = new Vector();
    private Vector messages = new Vector();
    
    /**
     * Return a message at the specified array index.
     *
     * @param index    The location of the desired message.
     */
    public String getMessage(int index)
    {
        return (String) messages.elementAt(index);
    }
    
    /**
     * Return a message type at the specified array index.
     *
     * @param index    The location of the desired message type.
     */
    public String getMessageType(int index)
    {
        return (String) messageTypes.elementAt(index);
    }
    
    /**
     * Return number of messages in the current prompt.
     */
    public int getNumMessages()
    {
        // Counts types, not messages, so a SUCCESS prompt reports 1 while holding no message.
        return messageTypes.size();
    }
    
    /**
     * Add a new message type to the message type vector.
     *
     * @param messageType The new message type to add to the vector
     */
    public void addMessageType(String messageType)
    {
        messageTypes.add(messageType);
    }
    
    /**
     * Add a new message to the message vector.
     *
     * @param message The new message to add the vector
     * @see Vector
     */
    public void addMessage(String message)
    {
        messages.add(message);
    }
    
    /**
     * True when the first type is SUCCESS or ERROR, meaning the conversation has ended rather than
     * asking for more input. An empty prompt gives false.
     */
    public boolean isSuccessOrError()
    {
        boolean result = false;
        
        if(messageTypes.size() > 0)
        {
            if(messageTypes.elementAt(0).equals(SUCCESS)
            || messageTypes.elementAt(0).equals(ERROR))
            {
                result = true;
            }
        }
        
        return result;
    }
}
