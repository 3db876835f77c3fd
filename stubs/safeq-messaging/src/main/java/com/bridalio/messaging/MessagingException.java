package com.bridalio.messaging;

/**
 * Stand-in for SafeQ's messaging library: the server answered a request with an error.
 */
public class MessagingException extends Exception {

    public MessagingException(String message) {
        super(message);
    }
}
