/*
 * Base class for the device server's Netty handlers, giving them the ChannelScope attached to the
 * channel, the Spring bridge and replies. sendResponse copies the ticket of the incoming message
 * into a RESPONSE, so the machine can match the answer to its request. rejectMessage logs and
 * answers with a Reject, leaving the connection open.
 */
package com.bridalio.fpb.server.handlers;

import com.bridalio.fpb.MessageTag;
import com.bridalio.fpb.control.Reject;
import com.bridalio.fpb.control.RejectReason;
import com.bridalio.fpb.protobuf.IncomingFPBMessage;
import com.bridalio.fpb.protobuf.OutgoingFPBMessage;
import com.bridalio.fpb.server.ChannelScope;
import com.bridalio.fpb.server.SpringToNettyChainBridge;
import com.google.protobuf.Message;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the device server's handlers: the channel scope, answers and rejections. An error in a handler (or a
 * missed heartbeat) closes the connection.
 */
public abstract class SpmChannelHandler extends SimpleChannelHandler {

    private static final Logger logger = LoggerFactory.getLogger(SpmChannelHandler.class);

    protected final SpringToNettyChainBridge bridge;

    protected SpmChannelHandler(final SpringToNettyChainBridge bridge) {
        this.bridge = bridge;
    }

    protected ChannelScope getChannelScope(final ChannelHandlerContext ctx) {
        // Null when no scope was attached to the channel.
        return (ChannelScope) ctx.getChannel().getAttachment();
    }

    /** Answers the message of the event (with its ticket). */
    protected void sendResponse(final MessageEvent request, final Message response) {
        // The event's message must be an IncomingFPBMessage; the reply is written through the
        // channel's pipeline.
        request.getChannel().write(new OutgoingFPBMessage(MessageTag.RESPONSE,
                ((IncomingFPBMessage) request.getMessage()).getHeader().getTicket(), response));
    }

    protected void rejectMessage(final MessageEvent request, final RejectReason reason, final ChannelScope channelScope, final Exception cause) {
        logger.warn("Message from {} rejected: {}", channelScope.getChannel().getRemoteAddress(), reason);
        sendResponse(request, Reject.newBuilder().setReason(reason).build());
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
        // The cause is passed last, so SLF4J logs its stack trace.
        logger.error("Closing the connection of {}", ctx.getChannel().getRemoteAddress(), e.getCause());
        ctx.getChannel().close();
    }
}
