package com.bridalio.fpb.server.controller;

import com.bridalio.fpb.control.RejectReason;

/**
 * A message the server does not take; the machine gets a Reject with the reason.
 */
public class MessageRejectedException extends Exception {

    private final RejectReason reason;

    public MessageRejectedException(final RejectReason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public RejectReason getReason() {
        return reason;
    }
}
