package com.bridalio.fpb.protobuf;

import com.bridalio.fpb.Protocol;
import com.google.protobuf.Message;

/**
 * A message received from a payment machine: its header and its protobuf payload.
 */
public class IncomingFPBMessage {

    private final Header header;
    private final Message payload;

    public IncomingFPBMessage(final Header header, final Message payload) {
        this.header = header;
        this.payload = payload;
    }

    public Header getHeader() {
        return header;
    }

    public Message getPayload() {
        return payload;
    }

    public static class Header {

        // null when the machine names a protocol the server does not have
        private final Protocol protocol;
        private final int ticket;

        public Header(final Protocol protocol, final int ticket) {
            this.protocol = protocol;
            this.ticket = ticket;
        }

        public Protocol getProtocol() {
            return protocol;
        }

        public int getTicket() {
            return ticket;
        }
    }
}
