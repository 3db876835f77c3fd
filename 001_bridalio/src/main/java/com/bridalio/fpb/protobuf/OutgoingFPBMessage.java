package com.bridalio.fpb.protobuf;

import com.bridalio.fpb.MessageTag;
import com.google.protobuf.Message;

/**
 * A message to a payment machine; an answer carries the ticket of the message it answers.
 */
public class OutgoingFPBMessage {

    private final MessageTag tag;
    private final int ticket;
    private final Message payload;

    public OutgoingFPBMessage(final MessageTag tag, final int ticket, final Message payload) {
        this.tag = tag;
        this.ticket = ticket;
        this.payload = payload;
    }

    public MessageTag getTag() {
        return tag;
    }

    public int getTicket() {
        return ticket;
    }

    public Message getPayload() {
        return payload;
    }
}
