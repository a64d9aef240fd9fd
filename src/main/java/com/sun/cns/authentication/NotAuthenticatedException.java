package com.sun.cns.authentication;

/**
 * This exception is thrown when a command is run before the authenticator
 * has started an authenticated csm session.
 * @see CMDExecutionException
 */
public class NotAuthenticatedException extends Exception 
{
}
