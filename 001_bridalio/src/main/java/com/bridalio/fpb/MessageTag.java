package com.bridalio.fpb;

/**
 * The kind of a message (the first byte of its header: the ordinal): a machine sends requests, the server answers.
 */
public enum MessageTag {
    REQUEST,
    RESPONSE
}
