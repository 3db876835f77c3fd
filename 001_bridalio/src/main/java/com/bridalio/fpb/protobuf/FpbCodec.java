/*
 * Converts between frames and the message objects of the payment-machine protocol. The static
 * block fills two maps keyed by a protobuf message's full name: the default instance used to parse
 * its payload, and the protocol it belongs to (null for Reject). Decoder reads the header fields
 * in order and parses the rest of the buffer with the registered prototype's parser; Encoder
 * writes the same fields and the payload in the same order. An unregistered payload type fails to
 * decode and is encoded with protocol byte 0.
 */
package com.bridalio.fpb.protobuf;

import com.bridalio.fpb.Protocol;
import com.bridalio.fpb.control.Reject;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationRequest;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationResponse;
import com.bridalio.fpb.device.authentication.Hello;
import com.bridalio.fpb.device.authentication.HiThere;
import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * The messages in a frame (the frame itself is a 4-byte length and these bytes): the header - tag (byte, MessageTag
 * ordinal), protocol (byte, Protocol ordinal + 1, 0: none), ticket (int), payload type (UTF, the protobuf message's
 * full name) - then the protobuf payload.
 */
public final class FpbCodec {

    private static final Map<String, Message> PAYLOAD_TYPES = new HashMap<>();
    private static final Map<String, Protocol> PROTOCOLS = new HashMap<>();

    static {
        register(Protocol.DEVICE_AUTHENTICATION, Hello.getDefaultInstance(), HiThere.getDefaultInstance(),
                DeviceAuthenticationRequest.getDefaultInstance(), DeviceAuthenticationResponse.getDefaultInstance());
        register(null, Reject.getDefaultInstance());
    }

    private FpbCodec() {
    }

    private static void register(final Protocol protocol, final Message... messages) {
        for (Message message : messages) {
            // Both maps share the key, so a type registered twice keeps only its last prototype
            // and protocol.
            PAYLOAD_TYPES.put(message.getDescriptorForType().getFullName(), message);
            PROTOCOLS.put(message.getDescriptorForType().getFullName(), protocol);
        }
    }

    /** Frame to IncomingFPBMessage. */
    public static class Decoder extends OneToOneDecoder {

        @Override
        protected Object decode(final ChannelHandlerContext ctx, final Channel channel, final Object msg) throws Exception {
            ChannelBufferInputStream in = new ChannelBufferInputStream((ChannelBuffer) msg);
            // The tag byte is read only to move past it; the decoded message keeps no tag.
            in.readByte();
            int protocol = in.readUnsignedByte();
            int ticket = in.readInt();
            // readUTF expects the two-byte length prefix and modified UTF-8 that writeUTF
            // produces.
            String payloadType = in.readUTF();
            Message prototype = PAYLOAD_TYPES.get(payloadType);
            if (prototype == null) {
                throw new IllegalArgumentException("Unknown payload type " + payloadType);
            }
            Protocol[] protocols = Protocol.values();
            // Protocol byte 1 maps to DEVICE_AUTHENTICATION; 0, or any byte above the number of
            // protocols, gives a null protocol rather than an error, and parseFrom consumes the
            // rest of the stream as payload.
            return new IncomingFPBMessage(new IncomingFPBMessage.Header(protocol > 0 && protocol <= protocols.length ? protocols[protocol - 1] : null, ticket),
                    prototype.getParserForType().parseFrom(in));
        }
    }

    /** OutgoingFPBMessage to frame. */
    public static class Encoder extends OneToOneEncoder {

        @Override
        protected Object encode(final ChannelHandlerContext ctx, final Channel channel, final Object msg) throws Exception {
            if (!(msg instanceof OutgoingFPBMessage)) {
                // Other objects pass downstream unchanged.
                return msg;
            }
            OutgoingFPBMessage message = (OutgoingFPBMessage) msg;
            String payloadType = message.getPayload().getDescriptorForType().getFullName();
            Protocol protocol = PROTOCOLS.get(payloadType);
            ChannelBufferOutputStream out = new ChannelBufferOutputStream(ChannelBuffers.dynamicBuffer());
            out.writeByte(message.getTag().ordinal());
            // Reject and unregistered types get 0.
            out.writeByte(protocol == null ? 0 : protocol.ordinal() + 1);
            out.writeInt(message.getTicket());
            out.writeUTF(payloadType);
            // The payload runs to the end of the frame with no length of its own, which is why the
            // decoder parses the rest of the stream.
            message.getPayload().writeTo(out);
            return out.buffer();
        }
    }
}
