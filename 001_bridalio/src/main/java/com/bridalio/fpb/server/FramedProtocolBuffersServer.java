/*
 * Runs one TCP listener for payment machines with Netty 3, with or without SSL. start() binds the
 * address and gives each accepted connection a pipeline that strips and adds 4-byte length
 * prefixes, turns frames into messages with FpbCodec, attaches a ChannelScope and hands accepted
 * messages to device authentication. The setters must run before start(); most fields are read
 * again each time a connection opens, the address only at start. stop() closes only the listening
 * socket, and releaseAllResources() then frees the thread pools and the timer shared by all
 * connections.
 */
package com.bridalio.fpb.server;

import com.bridalio.fpb.control.RejectReason;
import com.bridalio.fpb.protobuf.FpbCodec;
import com.bridalio.fpb.protobuf.IncomingFPBMessage;
import com.bridalio.fpb.server.handlers.DeviceAuthenticationHandler;
import com.bridalio.fpb.server.handlers.SpmChannelHandler;
import com.bridalio.spm.services.DeviceConnectionType;
import com.bridalio.vault.incident.IncidentService;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * One listening socket of the device server (Netty 3): frames of FpbCodec, the channel scope, device authentication.
 * With SSL, the key comes from the JVM's default SSLContext (javax.net.ssl.keyStore).
 */
public class FramedProtocolBuffersServer {

    /**
     * The largest frame the decoder accepts is 1024 * 1024 = 1,048,576 bytes; a longer frame is
     * discarded with an error.
     */
    private static final int MAX_FRAME_LENGTH = 1024 * 1024;

    private SpringToNettyChainBridge springBridge;
    private IncidentService incidentService;
    private boolean useSSL;
    private String[] requestProtocol;
    private String[] ciphersWhiteList;
    private HashSet<Object> controllers;
    private FpbServerCallbacks callbacks;
    private DeviceConnectionType connectionType;
    private InetSocketAddress address;

    private ServerBootstrap bootstrap;
    /**
     * One timer is shared by the device authentication handlers of all connections, and only
     * releaseAllResources() stops it.
     */
    private Timer timer;
    private Channel serverChannel;

    public void start() {
        timer = new HashedWheelTimer();
        // The first pool accepts connections and the second does their I/O;
        // releaseExternalResources() shuts both down.
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            // Netty calls this once per accepted connection, so each connection gets its own
            // handlers and its own SSLEngine, since an engine holds the state of a single session.
            @Override
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline pipeline = Channels.pipeline();
                if (useSSL) {
                    // SSL comes first, so the handlers below it see plain bytes, and outgoing
                    // frames are encrypted last, after the length has been added.
                    pipeline.addLast("ssl", new SslHandler(createSslEngine()));
                }
                // This reads a 4-byte length at offset 0 and strips it, so the codec gets only the
                // body: the bytes 00 00 00 05 followed by five bytes make one 5-byte message.
                pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4));
                // On the way out, each encoded message is preceded by a 4-byte length of its own
                // size, matching what the decoder expects.
                pipeline.addLast("frameEncoder", new LengthFieldPrepender(4));
                pipeline.addLast("messageDecoder", new FpbCodec.Decoder());
                pipeline.addLast("messageEncoder", new FpbCodec.Encoder());
                // The scope handler must come before device authentication: it attaches the
                // ChannelScope when the channel opens and drops messages of disabled protocols
                // before they go further.
                pipeline.addLast("channelScope", new ChannelScopeHandler());
                pipeline.addLast("deviceAuthentication", new DeviceAuthenticationHandler(springBridge, callbacks, timer));
                return pipeline;
            }
        });
        // The child. prefix applies this option to accepted connections; disabling the delay sends
        // small frames at once.
        bootstrap.setOption("child.tcpNoDelay", true);
        // Netty 3 binds synchronously here, so a failure to bind leaves start() as an exception.
        serverChannel = bootstrap.bind(address);
    }

    private SSLEngine createSslEngine() throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine();
        // In server mode the machine acts as the client of the handshake.
        engine.setUseClientMode(false);
        engine.setEnabledProtocols(requestProtocol);
        // Cipher suites are restricted only when the list has entries and none of them is blank;
        // an empty list, or {"A", " "}, keeps the engine's default suites.
        if (ArrayUtils.isNotEmpty(ciphersWhiteList) && StringUtils.isNoneBlank(ciphersWhiteList)) {
            engine.setEnabledCipherSuites(ciphersWhiteList);
        }
        return engine;
    }

    /** Stops listening; the open connections stay. */
    public void stop() {
        // serverChannel is null until start() has run, so calling stop() before start() does
        // nothing.
        if (serverChannel != null) {
            serverChannel.close().awaitUninterruptibly();
        }
    }

    public void releaseAllResources() {
        // start() sets bootstrap and timer together, so checking bootstrap guards the timer as
        // well.
        if (bootstrap != null) {
            bootstrap.releaseExternalResources();
            timer.stop();
        }
    }

    /** Creates the connection's ChannelScope, reports the connection to the callbacks, rejects messages of protocols not enabled. */
    private class ChannelScopeHandler extends SpmChannelHandler {

        ChannelScopeHandler() {
            super(springBridge);
        }

        @Override
        public void channelOpen(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
            // The scope is attached before the event is passed on, so it exists for every later
            // event of this channel, channelConnected included.
            ctx.getChannel().setAttachment(new ChannelScope(ctx.getChannel(), connectionType));
            super.channelOpen(ctx, e);
        }

        @Override
        public void channelConnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
            callbacks.channelConnected(getChannelScope(ctx));
            super.channelConnected(ctx, e);
        }

        @Override
        public void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent e) throws Exception {
            callbacks.channelClosed(getChannelScope(ctx));
            super.channelClosed(ctx, e);
        }

        @Override
        public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) throws Exception {
            // A message is passed on only when its protocol is enabled in this connection's scope;
            // otherwise it never reaches device authentication and goes to rejectMessage with
            // PROTOCOL_NOT_ENABLED.
            if (getChannelScope(ctx).isProtocolEnabled(((IncomingFPBMessage) e.getMessage()).getHeader().getProtocol())) {
                super.messageReceived(ctx, e);
            } else {
                rejectMessage(e, RejectReason.PROTOCOL_NOT_ENABLED, getChannelScope(ctx), null);
            }
        }
    }

    public void setSpringBridge(final SpringToNettyChainBridge springBridge) {
        this.springBridge = springBridge;
    }

    public void setIncidentService(final IncidentService incidentService) {
        this.incidentService = incidentService;
    }

    public void setUseSSL(final boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setRequestProtocol(final String[] requestProtocol) {
        this.requestProtocol = requestProtocol;
    }

    public void setCiphersWhiteList(final String[] ciphersWhiteList) {
        this.ciphersWhiteList = ciphersWhiteList;
    }

    public void setControllers(final HashSet<Object> controllers) {
        this.controllers = controllers;
    }

    public void setCallbacks(final FpbServerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setConnectionType(final DeviceConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setAddress(final InetSocketAddress address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // Used in logs: the connection type, the address and " (SSL)" when SSL is on.
        return connectionType + " " + address + (useSSL ? " (SSL)" : "");
    }
}
