/*
 * Netty handler that runs device authentication for DEVICE_AUTHENTICATION protocol messages and
 * passes messages of every other protocol to the parent handler. A Hello message records device
 * attributes with the authentication service, stores the heartbeat timeout, installs a read
 * timeout, chooses an authentication method and replies with HiThere. A
 * DeviceAuthenticationRequest then authenticates with the chosen method, stores the device id and
 * notifies the callback and the terminal interceptor. Per-channel state lives in a
 * DeviceAuthenticationHandlerContext created on connect, and it carries the chosen method from
 * Hello to the request.
 */
package com.bridalio.fpb.server.handlers;

import com.google.protobuf.Message;
import com.bridalio.fpb.MessageTag;
import com.bridalio.fpb.Protocol;
import com.bridalio.fpb.control.RejectReason;
import com.bridalio.fpb.device.authentication.DeviceAuthMethod;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationRequest;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationResponse;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationResult;
import com.bridalio.fpb.device.authentication.Hello;
import com.bridalio.fpb.device.authentication.HiThere;
import com.bridalio.fpb.protobuf.IncomingFPBMessage;
import com.bridalio.fpb.protobuf.OutgoingFPBMessage;
import com.bridalio.fpb.server.ChannelScope;
import com.bridalio.fpb.server.FpbServerCallbacks;
import com.bridalio.fpb.server.SpringToNettyChainBridge;
import com.bridalio.fpb.server.controller.MessageRejectedException;
import com.bridalio.fpb.server.handlers.context.DeviceAuthenticationHandlerContext;
import com.bridalio.fpb.server.utils.FpbUtils;
import com.bridalio.gettext.L10n;
import com.bridalio.spm.services.messagewrapers.MessageConverter;
import com.bridalio.vault.domain.spm.DeviceAttributes;
import com.bridalio.vault.domain.spm.DeviceAuthenticationMethod;
import com.bridalio.vault.domain.spm.TerminalType;
import com.bridalio.vault.exception.DeviceUnauthorizedException;
import com.bridalio.vault.util.EnumConverter;

import java.net.InetSocketAddress;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.Timer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAuthenticationHandler extends SpmChannelHandler {


	private static final Logger logger = LoggerFactory.getLogger(DeviceAuthenticationHandler.class);
	/**
	 * May be null; it is checked before each use.
	 */
	private FpbServerCallbacks authenticationCallback;

	/**
	 * Timer shared by the read-timeout handlers this class inserts into channel pipelines.
	 */
	private final Timer timer;

	public DeviceAuthenticationHandler(SpringToNettyChainBridge springToNettyChainBridge, FpbServerCallbacks callbacks, Timer timer) {
		super(springToNettyChainBridge);
		this.authenticationCallback = callbacks;
		this.timer = timer;
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// A fresh context is installed before delegating, so later messages on this channel always
		// find one.
		getChannelScope(ctx).setHandlerContext(new DeviceAuthenticationHandlerContext());
		super.channelConnected(ctx, e);
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// The device id is read before the parent handler runs.
		Long deviceId = getChannelScope(ctx).getDeviceId();
		// The interceptor is told about this channel before the remaining-connections check, so
		// the device is marked disconnected only when its last channel closes.
		bridge.getTerminalDeviceInterceptor().deviceChannelDisconnected(ctx.getChannel());

		super.channelDisconnected(ctx, e);

		if (bridge.getTerminalDeviceInterceptor().noRemainingConnectionsFrom(deviceId)) {
			bridge.getDeviceAuthenticationService().disconnect(deviceId);
		}

	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent messageEvent) throws Exception {

		final IncomingFPBMessage incomingFPBMessage = (IncomingFPBMessage) messageEvent.getMessage();
		final ChannelScope channelScope = getChannelScope(ctx);

		if (incomingFPBMessage.getHeader().getProtocol().equals(Protocol.DEVICE_AUTHENTICATION)) {
			try {

				// A channel without this protocol enabled gets a PROTOCOL_NOT_ENABLED rejection
				// instead of processing.
				if (!channelScope.isProtocolEnabled(Protocol.DEVICE_AUTHENTICATION)) {
					throw new MessageRejectedException(RejectReason.PROTOCOL_NOT_ENABLED);
				}

				final DeviceAuthenticationHandlerContext handlerContext = channelScope.getHandlerContext(DeviceAuthenticationHandlerContext.class);

				final Message msg = incomingFPBMessage.getPayload();

				if (msg instanceof Hello) {

					Hello hello = (Hello) msg;

					final DeviceAttributes deviceAttributes = new DeviceAttributes();
					// Stores the peer's IP literal as reported by the socket, not a host name.
					deviceAttributes.setIpAddress(getTerminalAddress(ctx));
					deviceAttributes.setFirmwareVersion(hello.getDeviceFirmwareText());
					deviceAttributes.setSerialNumber(hello.getDeviceSerialNumber());
					deviceAttributes.setMacAddress(hello.getDeviceMacAddress());

					bridge.getDeviceAuthenticationService().connect(deviceAttributes);

					// Stored in protocol time units; it is converted to seconds only for Netty's
					// ReadTimeoutHandler.
					channelScope.setHeartbeatTimeout(hello.getHeartbeatTimeout());

					int timeoutSec = FpbUtils.fpbTimeToSeconds(hello.getHeartbeatTimeout());

					// The handler is added only if the pipeline's first handler is not already a
					// ReadTimeoutHandler, so a repeated Hello neither stacks a second one nor
					// changes the timeout of the existing one.
					if (! (ctx.getPipeline().getFirst() instanceof ReadTimeoutHandler)) {
						ctx.getPipeline().addFirst("Read timeout handler", new ReadTimeoutHandler(timer, timeoutSec));
					}


					// Mapped by enum name; a name with no TerminalType constant throws
					// IllegalArgumentException, which is not caught here.
					final TerminalType terminalType = TerminalType.valueOf(hello.getTerminalType().name());

					DeviceAuthenticationMethod choosenAuthMethod = bridge.getDeviceAuthenticationService().chooseAuthMethod(terminalType,
							MessageConverter.convert(hello.getSupportedAuthMethodsList(), DeviceAuthenticationMethod.class), deviceAttributes);

					// Checked only when assertions are enabled.
					assert choosenAuthMethod != null;

					// Read back by authenticateDevice when the request arrives.
					handlerContext.setRequestedAuthenticationMethod(choosenAuthMethod);


					// The reply echoes the heartbeat timeout just stored on the scope.
					sendResponse(messageEvent,
							HiThere.newBuilder().setAuthMethod(EnumConverter.convert(choosenAuthMethod, DeviceAuthMethod.class))
									.setHeartbeatTimeout(channelScope.getHeartbeatTimeout()).build());

					handlerContext.setHelloReceived(true);
				} else if (msg instanceof DeviceAuthenticationRequest ) {
					DeviceAuthenticationRequest authenticateMsg = (DeviceAuthenticationRequest) msg;

					long deviceId = authenticateDevice(ctx, authenticateMsg, messageEvent);

					// Reached only if authenticateDevice returned, so a failed attempt leaves the
					// device id unset.
					channelScope.setDeviceId(deviceId);

					logger.info("Device {} authenticated", ctx.getChannel().getRemoteAddress());

					if (authenticationCallback != null) {
						authenticationCallback.deviceAuthenticated(getChannelScope(ctx));
					}

					bridge.getTerminalDeviceInterceptor().deviceChannelConnected(ctx.getChannel(), deviceId);

				}

			} catch (final DeviceUnauthorizedException e) {
				logger.warn("Device {} not authorized", ctx.getChannel().getRemoteAddress());

				// The failure response reuses the request's ticket so the device can match it, and
				// the channel stays open.
				ctx.getChannel().write(new OutgoingFPBMessage(MessageTag.RESPONSE,
						((IncomingFPBMessage)messageEvent.getMessage()).getHeader().getTicket(),
						DeviceAuthenticationResponse.newBuilder().setAuthenticationResult(DeviceAuthenticationResult.AUTHENTICATION_FAILED).
								setMessage(L10n.tr("Device not authorized")).build()));

			} catch (MessageRejectedException ex) {
				// Rejection replies carry the reason taken from the exception.
				rejectMessage(messageEvent, ex.getReason(), channelScope, ex);
			}
		} else {
			super.messageReceived(ctx, messageEvent);
		}

	}

	private String getTerminalAddress(ChannelHandlerContext ctx) {
		// Assumes an InetSocketAddress remote address, as TCP channels provide.
		return ((InetSocketAddress) ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress(); //TODO: Nat
	}

	/**
	 * Dispatches on the method chosen during Hello; only SERIAL is supported, and any other method
	 * throws DeviceUnauthorizedException. If no Hello came first, the stored method is null, and
	 * the switch throws NullPointerException. On success, the OK response is sent before the
	 * device id is returned.
	 */
	private long authenticateDevice(ChannelHandlerContext ctx, DeviceAuthenticationRequest authenticateMsg, MessageEvent sourceEvent) throws DeviceUnauthorizedException {

		ChannelScope scope = getChannelScope(ctx);

		final DeviceAuthenticationHandlerContext handlerContext = scope.getHandlerContext(DeviceAuthenticationHandlerContext.class);

		switch (handlerContext.getRequestedAuthenticationMethod()) {

			case SERIAL: {
				logger.debug("Authenticating device '{}' by serial '{}'", ctx.getChannel().getRemoteAddress(), authenticateMsg.getDeviceSerialNumber());

				long deviceId = bridge.getDeviceAuthenticationService().authenticateBySerial(getTerminalAddress(ctx), authenticateMsg.getDeviceSerialNumber());

				logger.info("Device {} authenticated", ctx.getChannel().getRemoteAddress());

				sendResponse(sourceEvent, DeviceAuthenticationResponse.newBuilder().setAuthenticationResult(DeviceAuthenticationResult.AUTHENTICATION_OK).build());

				return deviceId;
			}
			default:
				throw new DeviceUnauthorizedException("Unknown authentication method");
		}

	}

}
