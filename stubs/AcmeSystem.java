package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Stand-in for one Acme system, which these machines lack: it sends the system's hello once a
 * second to the IPFinder app's listener on UDP port 4002 of this machine, until stopped.
 *
 *   java stubs/AcmeSystem.java SERIAL PRODUCT VERSION [V8|V7 [HOST [PORT]]]
 *
 * The hello is built as MulticastListener reads it. V8 (the default): magic 103, command 40,
 * the serial in bytes 4-7 (most significant first), object type 3 in byte 8, the attribute
 * count in byte 10, then the product and software-version attributes as uint32. V7: command 34,
 * the serial in bytes 3-6 and the version in bytes 11-12, least significant first; it carries no
 * product. HOST must be a loopback address (default 127.0.0.1); no multicast group is used.
 */
public class AcmeSystem {

    public static byte[] hello(long serial, long product, long version, boolean v7) {
        if (v7) {
            byte[] b = new byte[13];
            b[0] = 103;
            b[1] = 34;
            putLittleEndian(b, 3, serial, 4);
            putLittleEndian(b, 11, version, 2);
            return b;
        }
        byte[] b = new byte[23];
        b[0] = 103;
        b[1] = 40;
        putBigEndian(b, 4, serial);
        b[8] = 3;       // object type
        b[10] = 2;      // attribute count
        b[11] = 1;      // product, type uint32 (0)
        putBigEndian(b, 13, product);
        b[17] = 3;      // software version, type uint32 (0)
        putBigEndian(b, 19, version);
        return b;
    }

    public static void send(byte[] hello, InetAddress host, int port) throws IOException {
        if (!host.isLoopbackAddress())
            throw new IllegalArgumentException("sends to this machine only, not to " + host);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(hello, hello.length, host, port));
        }
    }

    static void putBigEndian(byte[] b, int at, long value) {
        for (int i = 0; i < 4; i++)
            b[at + i] = (byte) (value >> (24 - 8 * i));
    }

    static void putLittleEndian(byte[] b, int at, long value, int count) {
        for (int i = 0; i < count; i++)
            b[at + i] = (byte) (value >> (8 * i));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/AcmeSystem.java SERIAL PRODUCT VERSION [V8|V7 [HOST [PORT]]]");
            System.exit(2);
        }
        boolean v7 = args.length > 3 && args[3].equalsIgnoreCase("V7");
        byte[] hello = hello(Long.parseLong(args[0]), Long.parseLong(args[1]), Long.parseLong(args[2]), v7);
        InetAddress host = InetAddress.getByName(args.length > 4 ? args[4] : "127.0.0.1");
        int port = args.length > 5 ? Integer.parseInt(args[5]) : 4002;

        System.out.println("sending " + (v7 ? "V7" : "V8") + " hello of " + args[0] + " to " + host.getHostAddress() + ":" + port + " every second");
        while (true) {
            send(hello, host, port);
            Thread.sleep(1000);
        }
    }
}
