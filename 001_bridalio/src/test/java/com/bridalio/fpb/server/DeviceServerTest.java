/*
 * Runs the device server on two free ports and plays a payment machine over plain sockets, sending
 * framed protobuf messages through call. The server is started before and stopped after every
 * test, with the port settings put back. The tests cover registering and authorizing a new
 * machine, a refused protocol number and disconnecting on stop.
 */
package com.bridalio.fpb.server;

import static com.bridalio.vault.util.configuration.ConfigurationProperties.SPM_MAIN_PORT;
import static com.bridalio.vault.util.configuration.ConfigurationProperties.SPM_MANAGEMENT_PORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.fpb.control.Reject;
import com.bridalio.fpb.control.RejectReason;
import com.bridalio.fpb.device.authentication.DeviceAuthMethod;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationRequest;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationResponse;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationResult;
import com.bridalio.fpb.device.authentication.Hello;
import com.bridalio.fpb.device.authentication.HiThere;
import com.bridalio.fpb.device.authentication.TerminalType;
import com.bridalio.vault.service.spm.SpmAdministrationService;
import com.bridalio.vault.web.WebApplicationTestSupport;
import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The device server on free ports, with this test as the payment machine (frames as FpbCodec reads them). */
public class DeviceServerTest extends WebApplicationTestSupport {

    @Autowired
    private FramedProtocolBuffersSpringServer server;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private SpmAdministrationService spmAdministrationService;

    /**
     * A fresh serial per instance, so each test registers a machine the spm table has not seen.
     */
    private final String serial = "SN-" + UUID.randomUUID().toString().substring(0, 8);
    private int mainPort;
    private int managementPort;

    @Before
    public void startServer() throws Exception {
        // Binding port 0 lets the system pick free ports; both sockets close again before the
        // server binds them.
        try (ServerSocket main = new ServerSocket(0); ServerSocket management = new ServerSocket(0)) {
            mainPort = main.getLocalPort();
            managementPort = management.getLocalPort();
        }
        // Set before startServer, so the server listens on these ports rather than the configured
        // ones.
        configurationService.updateProperty(SPM_MAIN_PORT, mainPort);
        configurationService.updateProperty(SPM_MANAGEMENT_PORT, managementPort);
        server.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stopServer();
        configurationService.updateProperty(SPM_MAIN_PORT, 4096);
        configurationService.updateProperty(SPM_MANAGEMENT_PORT, 4097);
    }

    @Test
    public void newMachineIsRefusedUntilAuthorized() throws Exception {
        try (Socket machine = new Socket("127.0.0.1", mainPort)) {
            // The hello on protocol 1 registers the serial; the answer names SERIAL as the way to
            // authenticate.
            HiThere hiThere = (HiThere) call(machine, 1, hello());
            assertEquals(DeviceAuthMethod.SERIAL, hiThere.getAuthMethod());
            assertEquals("NOT_AUTHORIZED", jdbcTemplate.queryForObject("SELECT authorization_state FROM spm WHERE serial_number = ?", String.class, serial));
            assertEquals(DeviceAuthenticationResult.AUTHENTICATION_FAILED, ((DeviceAuthenticationResponse) call(machine, 1, authenticate())).getAuthenticationResult());
        }
        spmAdministrationService.authorize(jdbcTemplate.queryForObject("SELECT id FROM spm WHERE serial_number = ?", Long.class, serial));
        // A new connection, on the management port this time, must send hello again before
        // authenticating.
        try (Socket machine = new Socket("127.0.0.1", managementPort)) {
            call(machine, 1, hello());
            assertEquals(DeviceAuthenticationResult.AUTHENTICATION_OK, ((DeviceAuthenticationResponse) call(machine, 1, authenticate())).getAuthenticationResult());
        }
    }

    @Test
    public void rejectsAnUnknownProtocolAndClosesOnAuthenticationBeforeHello() throws Exception {
        try (Socket machine = new Socket("127.0.0.1", mainPort)) {
            // The hello is sent with protocol number 9 instead of 1 and is refused, so this
            // connection has no accepted hello.
            assertEquals(RejectReason.PROTOCOL_NOT_ENABLED, ((Reject) call(machine, 9, hello())).getReason());
            // Authenticating without an accepted hello makes the server close the connection,
            // which call reports as null.
            assertNull(call(machine, 1, authenticate()));
        }
    }

    @Test
    public void stopDisconnectsTheConnectedMachines() throws Exception {
        List<Socket> machines = new ArrayList<>();
        // Six connections alternate between the ports: i = 0, 2, 4 go to the main port and 1, 3, 5
        // to the management port.
        for (int i = 0; i < 6; i++) {
            machines.add(new Socket("127.0.0.1", i % 2 == 0 ? mainPort : managementPort));
        }
        // Gives the server time to accept all six connections before it is stopped.
        Thread.sleep(200);
        server.stopServer();
        for (Socket machine : machines) {
            assertEquals(-1, machine.getInputStream().read());
            machine.close();
        }
    }

    private Hello hello() {
        return Hello.newBuilder().setDeviceSerialNumber(serial).setHeartbeatTimeout(60000).setTerminalType(TerminalType.SPM)
                .addSupportedAuthMethods(DeviceAuthMethod.SERIAL).build();
    }

    private DeviceAuthenticationRequest authenticate() {
        return DeviceAuthenticationRequest.newBuilder().setDeviceSerialNumber(serial).build();
    }

    // sends a request of the protocol and returns the answer (null when the server closes the connection)
    private static Message call(Socket machine, int protocol, Message request) throws Exception {
        // The body is built in memory first because its length is written before it: for an ASCII
        // type name of n characters the body has 1 + 1 + 4 + 2 + n bytes plus the encoded message.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(frame);
        body.writeByte(0);
        body.writeByte(protocol);
        body.writeInt(7);
        body.writeUTF(request.getDescriptorForType().getFullName());
        request.writeTo(body);
        DataOutputStream out = new DataOutputStream(machine.getOutputStream());
        out.writeInt(frame.size());
        frame.writeTo(out);
        DataInputStream in = new DataInputStream(machine.getInputStream());
        byte[] answer;
        try {
            // End of stream where the length should be means the server has closed the connection.
            answer = new byte[in.readInt()];
        } catch (EOFException e) {
            return null;
        }
        in.readFully(answer);
        in = new DataInputStream(new ByteArrayInputStream(answer));
        // Skips the two bytes in front of the number 7, which must come back as sent.
        in.readShort();
        assertEquals(7, in.readInt());
        String type = in.readUTF();
        // The parser follows the type name's suffix; any type other than HiThere or Reject is read
        // as a DeviceAuthenticationResponse.
        Message prototype = type.endsWith(".HiThere") ? HiThere.getDefaultInstance()
                : type.endsWith(".Reject") ? Reject.getDefaultInstance() : DeviceAuthenticationResponse.getDefaultInstance();
        return prototype.getParserForType().parseFrom(in);
    }
}
