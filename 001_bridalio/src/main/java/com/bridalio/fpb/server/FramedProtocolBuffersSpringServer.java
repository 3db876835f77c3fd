/*
 * Runs the device protocol servers inside a Spring context. When the context refreshes, unless
 * start-up is suppressed or has already happened, it reads ports and SSL settings from
 * configuration and starts plain TCP servers for main and management connections. If SSL is
 * enabled, it also starts matching SSL servers, and each server receives this object as its
 * callback sink. The connection callbacks track open channels and enable device authentication on
 * new channels. On authentication they invoke annotated methods on the controller set for that
 * connection type, then forward the event to an optional external callback. Shutdown stops every
 * server, force-closes the tracked channels, and only then releases server resources.
 */
package com.bridalio.fpb.server;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.fpb.Protocol;
import com.bridalio.fpb.server.controller.ControllerMethodAdapter;
import com.bridalio.fpb.server.controller.DeviceAuthenticated;
import com.bridalio.fpb.server.controller.UserAuthenticated;
import com.bridalio.fpb.server.utils.ControllerHelper;
import com.bridalio.spm.services.DeviceConnectionType;
import com.bridalio.vault.incident.IncidentService;
import com.bridalio.vault.incident.IncidentSource;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;
import javax.crypto.Cipher;

import org.apache.commons.lang3.Validate;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jboss.netty.channel.ChannelFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class FramedProtocolBuffersSpringServer extends FpbServerCallbacks implements ApplicationListener {

	/**
	 * Separator for list-valued configuration properties; a value "A,B" yields two entries.
	 */
	private static final String DB_LIST_DELIMITER = ",";

	@Autowired
	private ConfigurationService configuration;

	@Autowired
	private SpringToNettyChainBridge springToNettyChainBridge;

	@Autowired
	private IncidentService incidentService;

	private SpmAdapterControllerScanner spmAdapterControllerScanner;

	private final static Logger logger = LoggerFactory.getLogger(FramedProtocolBuffersSpringServer.class);

	/**
	 * Filled by startServer and read by the authentication callbacks to choose which controllers
	 * to notify.
	 */
	private HashSet<Object> main_controllers;
	private HashSet<Object> manag_controllers;

	/**
	 * SSL handles stay null when SSL is disabled; stopServer null-checks all four.
	 */
	private FramedProtocolBuffersServer server_main_tcp;
	private FramedProtocolBuffersServer server_main_ssl;

	private FramedProtocolBuffersServer server_manag_tcp;
	private FramedProtocolBuffersServer server_manag_ssl;

	/**
	 * Optional downstream listener; when it is null, events are handled only here.
	 */
	protected FpbServerCallbacks eventsCallback = null;

	private String bindAddress;
	/**
	 * When true, a context refresh does not start the servers, and startServer must be called
	 * explicitly.
	 */
	private boolean doNotStartWithContext;
	/**
	 * Set only after every requested server has started, so repeated refresh events do not start a
	 * second set.
	 */
	private boolean started;

	/**
	 * Concurrent set, because channels are added and removed by server callbacks while stopServer
	 * may be iterating over it.
	 */
	private Set<ChannelScope> openedChannels = Collections.newSetFromMap(new ConcurrentHashMap<ChannelScope, Boolean>());

	/**
	 * Requires the controller scanner and configuration to be set beforehand; an unresolvable bind
	 * address aborts start-up with an Error.
	 */
	public void startServer() {

		// Get controllers from context
		main_controllers = spmAdapterControllerScanner.getMainControllers();
		manag_controllers = spmAdapterControllerScanner.getManagControllers();

		logger.debug("Registering BouncyCastle provider");
		// Registered before any server starts; adding a provider that is already installed leaves
		// the provider list unchanged.
		Security.addProvider(new BouncyCastleProvider());

		// A null controller set throws NullPointerException and an empty one throws
		// IllegalArgumentException, so neither server starts without controllers.
		Validate.notEmpty(main_controllers, "No controller for main connection was found in context");
		Validate.notEmpty(manag_controllers, "No controller for manag connection was found in context");

		try {

			// Unboxing cast; a null property value would throw NullPointerException here.
			boolean startSSL = (boolean) configuration.getProperty(ConfigurationProperties.SPM_SSL_ENABLED);

			logger.info("Starting TCP servers");
			// Start plain text servers
			// Get ports and host addresses for early error appear
			final InetSocketAddress address_main_tcp = new InetSocketAddress(InetAddress.getByName(bindAddress), (int) configuration.getProperty(ConfigurationProperties.SPM_MAIN_PORT));
			final InetSocketAddress address_manag_tcp = new InetSocketAddress(InetAddress.getByName(bindAddress), (int) configuration.getProperty(ConfigurationProperties.SPM_MANAGEMENT_PORT));

			server_main_tcp = startServerNoSsl(DeviceConnectionType.MAIN, address_main_tcp, main_controllers);
			server_manag_tcp = startServerNoSsl(DeviceConnectionType.MANAGEMENT, address_manag_tcp, manag_controllers);

			if (startSSL) {
				logger.info("Starting SSL servers");
				// Only reports a weak JCE policy as an incident; SSL start-up continues either
				// way.
				checkEnvironment();

				final InetSocketAddress address_main_ssl = new InetSocketAddress(InetAddress.getByName(bindAddress), (int) configuration.getProperty(ConfigurationProperties.SPM_MAIN_PORT_SSL));
				final InetSocketAddress address_manag_ssl = new InetSocketAddress(InetAddress.getByName(bindAddress), (int) configuration.getProperty(ConfigurationProperties.SPM_MANAGEMENT_PORT_SSL));
				// Entries are not trimmed, so "A, B" gives "A" and " B".
				final String[] requestProtocols = configuration.getProperty(ConfigurationProperties.SPM_SSL_REQUEST_PROTOCOL).split(DB_LIST_DELIMITER);
				final String[] ciphersWhiteList = configuration.getProperty(ConfigurationProperties.SPM_SSL_CIPHERS_WHITE_LIST).split(DB_LIST_DELIMITER);

				server_main_ssl = startServer(DeviceConnectionType.MAIN, address_main_ssl, true, main_controllers, requestProtocols, ciphersWhiteList);
				server_manag_ssl = startServer(DeviceConnectionType.MANAGEMENT, address_manag_ssl, true, manag_controllers, requestProtocols, ciphersWhiteList);
			}

			// Skipped if any step above throws, so a later refresh event would try again.
			started = true;

		} catch (UnknownHostException e) {
			// Rethrown as an unchecked Error so start-up fails loudly.
			throw new Error("Unknown host", e);
		}

	}

	/**
	 * Checks whether the JCE policy allows AES keys of at least 256 bits and files an info
	 * incident if it does not. Any failure is logged under a generated id, and an error incident
	 * is filed with the same id so the log entry and the incident can be matched.
	 */
	private void checkEnvironment() {
		try {
			final int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
			if (maxKeyLen < 256) {
				incidentService.info(IncidentSource.GENERIC, "Environment issue", "Your JRE does not support encryption keys with length 256 bits or more." +
						" Please consider installing Oracle JCE extensions to improve security.", null);
			}
		} catch (Exception e) {
			String errId = incidentService.generateErrorMessageUid();
			logger.error("Internal error, errId={}", errId, e);
			incidentService.error(IncidentSource.GENERIC, "Internal error", "Check log for more info", errId);
		}
	}

	private FramedProtocolBuffersServer startServerNoSsl(DeviceConnectionType deviceConnectionType, InetSocketAddress address, HashSet<Object> controllers) {
		return startServer(deviceConnectionType, address, false, controllers, null, null);
	}


	/**
	 * Configures one server and starts it. Protocols and ciphers are applied only when useSSL is
	 * true, which is why plain servers can pass nulls. The server reports channel and
	 * authentication events back to this object.
	 */
	private FramedProtocolBuffersServer startServer(DeviceConnectionType deviceConnectionType, InetSocketAddress address, boolean useSSL, HashSet<Object> controllers, String[] requestProtocols, String[] ciphersWhiteList) {
		logger.info("Starting server at '{}', ssl='{}', type='{}'", address, useSSL, deviceConnectionType.name());
		FramedProtocolBuffersServer server = new FramedProtocolBuffersServer();
		server.setSpringBridge(springToNettyChainBridge);
		server.setIncidentService(incidentService);
		server.setUseSSL(useSSL);
		if (useSSL) {
			server.setRequestProtocol(requestProtocols);
			server.setCiphersWhiteList(ciphersWhiteList);
		}
		server.setControllers(controllers);
		server.setCallbacks(this);
		server.setConnectionType(deviceConnectionType);
		server.setAddress(address);
		server.start();
		return server;
	}


	/**
	 * Reacts only to ContextRefreshedEvent; all other events are ignored.
	 */
	@Override
	public void onApplicationEvent(ApplicationEvent applicationEvent) {
		if (applicationEvent instanceof ContextRefreshedEvent) {
			if (!doNotStartWithContext && !started) {
				startServer();
			}
		}
	}

	/**
	 * Synchronized so concurrent shutdown calls run one after another. The order is fixed: stop
	 * servers, then disconnect and close any still-tracked channels, then release resources. Null
	 * handles (for example SSL handles with SSL off) are skipped.
	 */
	@PreDestroy
	public synchronized void stopServer() throws InterruptedException {
		for (FramedProtocolBuffersServer server : new FramedProtocolBuffersServer[]{server_main_tcp, server_manag_tcp, server_main_ssl, server_manag_ssl}) {
			if (server != null) {
				logger.info("Stopping server " + server);
				server.stop();
			}
		}

		// Removals by channelClosed during this loop do not break iteration, because the
		// concurrent set's iterator tolerates modification. Each disconnect or close logs an error
		// if its future is not done within 10 000 ms.
		for (ChannelScope openedChannel : openedChannels) {
			logger.info("Force-disconnecting " + openedChannel.getChannel().getRemoteAddress());
			ChannelFuture f = openedChannel.getChannel().disconnect().sync();
			if (!f.await(10000)) {
				logger.error("Failed to disconnect");
			}
			f = openedChannel.getChannel().close().sync();
			if (!f.await(10000)) {
				logger.error("Failed to close");
			}

		}

		for (FramedProtocolBuffersServer server : new FramedProtocolBuffersServer[]{server_main_tcp, server_manag_tcp, server_main_ssl, server_manag_ssl}) {
			if (server != null) {
				logger.info("Releasing server resources " + server);
				server.releaseAllResources();
			}
		}

		logger.info("All SPM adapter servers stopped");

	}

	public void setConfiguration(ConfigurationService configuration) {
		this.configuration = configuration;
	}

	/**
	 * Tracks the channel for forced shutdown. Both known connection types enable only
	 * DEVICE_AUTHENTICATION at first, so the handler rejects other protocol messages until more
	 * are enabled.
	 */
	@Override
	public void channelConnected(ChannelScope channelScope) {
		openedChannels.add(channelScope);
		switch (channelScope.getConnectionType()) {

			case MAIN:
				channelScope.enableProtocol(Protocol.DEVICE_AUTHENTICATION);
				break;
			case MANAGEMENT:
				channelScope.enableProtocol(Protocol.DEVICE_AUTHENTICATION);
				break;
		}
		if (eventsCallback != null) {
			eventsCallback.channelConnected(channelScope);
		}
	}

	/**
	 * Only untracks the channel; the close is not forwarded to eventsCallback.
	 */
	@Override
	public void channelClosed(ChannelScope channelScope) {
		openedChannels.remove(channelScope);
	}

	/**
	 * Runs the DeviceAuthenticated hooks of the controllers that match the connection type first,
	 * then the external callback.
	 */
	@Override
	public void deviceAuthenticated(ChannelScope channelScope) {
		switch (channelScope.getConnectionType()) {
			case MAIN:
				callDeviceAuthenticated(main_controllers, channelScope);
				break;
			case MANAGEMENT:
				callDeviceAuthenticated(manag_controllers, channelScope);
				break;
		}
		if (eventsCallback != null) {
			eventsCallback.deviceAuthenticated(channelScope);
		}
	}

	/**
	 * Same dispatch as deviceAuthenticated, but for UserAuthenticated hooks.
	 */
	@Override
	public void userAuthenticated(ChannelScope channelScope) {
		switch (channelScope.getConnectionType()) {
			case MAIN:
				callUserAuthenticated(main_controllers, channelScope);
				break;
			case MANAGEMENT:
				callUserAuthenticated(manag_controllers, channelScope);
				break;
		}
		if (eventsCallback != null) {
			eventsCallback.userAuthenticated(channelScope);
		}
	}

	public void setEventsCallback(FpbServerCallbacks eventsCallback) {
		this.eventsCallback = eventsCallback;
	}

	/**
	 * Looks up the annotated methods on every event. Each method is called with a null message and
	 * the channel scope, in HashMap key order, so the order is unspecified. A failing call is
	 * logged, and the remaining methods still run.
	 */
	private void callDeviceAuthenticated(HashSet<Object> controllers, ChannelScope channelScope) {
		HashMap<ControllerMethodAdapter, DeviceAuthenticated> methods = ControllerHelper.find(controllers, DeviceAuthenticated.class);
		for (ControllerMethodAdapter adapter : methods.keySet()) {
			try {
				ControllerHelper.callControllerMethod(adapter, null, channelScope);
			} catch (MethodCallFailedException e) {
				logger.error("Failed to call method", e);
			}
		}
	}

	/**
	 * Mirrors callDeviceAuthenticated for UserAuthenticated methods.
	 */
	private void callUserAuthenticated(HashSet<Object> controllers, ChannelScope channelScope) {
		HashMap<ControllerMethodAdapter, UserAuthenticated> methods = ControllerHelper.find(controllers, UserAuthenticated.class);
		for (ControllerMethodAdapter adapter : methods.keySet()) {
			try {
				ControllerHelper.callControllerMethod(adapter, null, channelScope);
			} catch (MethodCallFailedException e) {
				logger.error("Failed to call method", e);
			}
		}
	}

	/**
	 * Host name or IP literal, resolved when the servers start.
	 */
	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public void setDoNotStartWithContext(boolean doNotStartWithContext) {
		this.doNotStartWithContext = doNotStartWithContext;
	}

	/**
	 * Must be set before startServer, which reads both controller sets from the scanner.
	 */
	public void setSpmAdapterControllerScanner(SpmAdapterControllerScanner spmAdapterControllerScanner) {
		this.spmAdapterControllerScanner = spmAdapterControllerScanner;
	}
}
