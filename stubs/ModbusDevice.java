// Stand-in for a Modbus TCP device, which is not rebuilt: it listens on this machine's loopback,
// holds the registers given on its command line and answers read holding registers (function 03)
// as a device does, echoing the transaction id; any other function gets exception 01.
// Run: java stubs/ModbusDevice.java 5020 41AC 0000 012C
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HexFormat;

public class ModbusDevice {
    public static void main(String[] args) throws IOException {
        byte[] registers = new byte[(args.length - 1) * 2];
        for (int i = 1; i < args.length; i++) {
            System.arraycopy(HexFormat.of().parseHex(args[i]), 0, registers, (i - 1) * 2, 2);
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Modbus device on " + server.getLocalSocketAddress());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, registers)).start();
            }
        }
    }

    private static void serve(Socket socket, byte[] registers) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                short transactionId = in.readShort();
                in.readShort();
                byte[] pdu = new byte[in.readUnsignedShort() - 1];
                byte unitId = in.readByte();
                in.readFully(pdu);
                byte[] answer = answer(pdu, registers);
                // one write a frame, so the frame is not split on the wire
                out.write(ByteBuffer.allocate(7 + answer.length).putShort(transactionId).putShort((short) 0)
                        .putShort((short) (answer.length + 1)).put(unitId).put(answer).array());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static byte[] answer(byte[] pdu, byte[] registers) {
        if (pdu[0] != 3) {
            return new byte[]{(byte) (pdu[0] | 0x80), 1};
        }
        ByteBuffer request = ByteBuffer.wrap(pdu, 1, 4);
        int start = request.getShort() * 2;
        int count = request.getShort() * 2;
        // Unlike the Modbus standard, which answers exception 03 for a quantity outside 1 to 125,
        // this stub accepts any count that fits, including zero.
        if (start < 0 || count < 0 || start + count > registers.length) {
            return new byte[]{(byte) 0x83, 2};
        }
        ByteBuffer answer = ByteBuffer.allocate(2 + count).put((byte) 3).put((byte) count);
        return answer.put(registers, start, count).array();
    }
}
