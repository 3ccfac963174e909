// Stand-in for the network time server that the app asks for a reference time (pool.ntp.org, SNTP
// over UDP, RFC 4330): a UDP server on 127.0.0.1 that answers each client request with a server
// reply computed from it: the client's transmit timestamp comes back as the originate timestamp,
// the receive and transmit timestamps are this machine's clock plus the offset a test sets.
package timeserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Starts on a free UDP port of 127.0.0.1: {@code String server = timeServer.start();} gives
 * {@code 127.0.0.1:<port>}, the value of the app's system property {@code time.server}.
 */
public class TimeServer {

    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L;

    private volatile long offsetMillis;
    private DatagramSocket socket;

    public synchronized String start() throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "time-server");
        thread.setDaemon(true);
        thread.start();
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public synchronized void stop() {
        socket.close();
    }

    /** How far this server's clock is ahead of this machine's clock (behind when negative). */
    public void setOffset(long millis) {
        offsetMillis = millis;
    }

    private void serve() {
        byte[] request = new byte[48];
        DatagramPacket packet = new DatagramPacket(request, request.length);
        while (!socket.isClosed()) {
            try {
                packet.setLength(request.length);
                socket.receive(packet);
                long received = System.currentTimeMillis() + offsetMillis;
                // only client requests (mode 3) of a whole NTP header get an answer
                if (packet.getLength() < 48 || (request[0] & 7) != 3) {
                    continue;
                }
                byte[] reply = new byte[48];
                reply[0] = (byte) (request[0] & 0x38 | 4); // LI 0, the client's version, mode 4 (server)
                reply[1] = 1; // stratum 1: a primary reference, this machine's clock
                reply[2] = request[2]; // poll interval as the client asked
                reply[3] = (byte) -10; // precision about 1 ms
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4); // reference id: local clock
                writeTimestamp(reply, 16, received); // reference: the clock was read just now
                System.arraycopy(request, 40, reply, 24, 8); // originate: the client's transmit time
                writeTimestamp(reply, 32, received);
                writeTimestamp(reply, 40, System.currentTimeMillis() + offsetMillis);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000L + NTP_EPOCH_OFFSET_SECONDS;
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
