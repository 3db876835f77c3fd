// Stand-in for a payment machine (SPM) connecting to the device server (FramedProtocolBuffersSpringServer):
// it sends Hello and a DeviceAuthenticationRequest with the given serial number and prints the server's answers.
// Frames as FpbCodec reads them: a 4-byte length, then tag (byte), protocol (byte), ticket (int), payload type (UTF), payload.
// Run from the project root (see README): java -cp <001 classes>:<protobuf-java jar> stubs/PaymentMachine.java SERIAL [HOST] [PORT]

import com.bridalio.fpb.control.Reject;
import com.bridalio.fpb.device.authentication.DeviceAuthMethod;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationRequest;
import com.bridalio.fpb.device.authentication.DeviceAuthenticationResponse;
import com.bridalio.fpb.device.authentication.Hello;
import com.bridalio.fpb.device.authentication.HiThere;
import com.bridalio.fpb.device.authentication.TerminalType;
import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class PaymentMachine {

    private static final int REQUEST = 0;
    private static final int DEVICE_AUTHENTICATION = 1;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: PaymentMachine SERIAL [HOST] [PORT]   (HOST localhost, PORT 4096 by default)");
            System.exit(2);
        }
        String serial = args[0];
        try (Socket socket = new Socket(args.length > 1 ? args[1] : "localhost", args.length > 2 ? Integer.parseInt(args[2]) : 4096)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            send(out, 1, Hello.newBuilder().setDeviceSerialNumber(serial).setDeviceFirmwareText("stand-in 1.0")
                    .setDeviceMacAddress("00:00:00:00:00:01").setHeartbeatTimeout(60000).setTerminalType(TerminalType.SPM)
                    .addSupportedAuthMethods(DeviceAuthMethod.SERIAL).build());
            print(in);
            send(out, 2, DeviceAuthenticationRequest.newBuilder().setDeviceSerialNumber(serial).build());
            print(in);
        } catch (EOFException e) {
            System.out.println("< connection closed by the server");
        }
    }

    private static void send(DataOutputStream out, int ticket, Message message) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(frame);
        body.writeByte(REQUEST);
        body.writeByte(DEVICE_AUTHENTICATION);
        body.writeInt(ticket);
        body.writeUTF(message.getDescriptorForType().getFullName());
        message.writeTo(body);
        out.writeInt(frame.size());
        frame.writeTo(out);
        out.flush();
        System.out.println("> " + message.getDescriptorForType().getName() + " " + message.toString().replace('\n', ' ').trim());
    }

    private static void print(DataInputStream in) throws IOException {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(frame));
        body.readByte();
        body.readByte();
        int ticket = body.readInt();
        String type = body.readUTF();
        Message message;
        if (type.equals(HiThere.getDescriptor().getFullName())) {
            message = HiThere.parseFrom(body);
        } else if (type.equals(DeviceAuthenticationResponse.getDescriptor().getFullName())) {
            message = DeviceAuthenticationResponse.parseFrom(body);
        } else if (type.equals(Reject.getDescriptor().getFullName())) {
            message = Reject.parseFrom(body);
        } else {
            throw new IOException("Unknown payload type " + type);
        }
        System.out.println("< " + message.getDescriptorForType().getName() + " (ticket " + ticket + ") " + message.toString().replace('\n', ' ').trim());
    }
}
