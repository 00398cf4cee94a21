/*
 * Stand-in for the public NTP servers the connector SDK names (not reachable here): an SNTP server on
 * a loopback UDP port that answers with this machine's clock, as a stratum-1 server does. Tests
 * point the SDK's time sync at it through its setting (ntp_servers / ntp_port).
 */
package ntp;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class SntpServer implements Closeable {

    private final DatagramSocket socket;
    private volatile int latencyMs;
    private volatile boolean synced = true;

    /** Binds to the given loopback address; port 0 takes a free port. */
    public SntpServer(String address, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread thread = new Thread(this::serve, "sntp-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Each request takes this long to reach the server, as with a distant server. */
    public void setLatency(int latencyMs) {
        this.latencyMs = latencyMs;
    }

    /** An unsynchronized server answers with leap indicator 3 and stratum 0. */
    public void setSynchronized(boolean synced) {
        this.synced = synced;
    }

    private void serve() {
        byte[] request = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                // Only the request leg is delayed, unlike a distant real server; latency L gives
                // the client a round trip of L and an offset of about L/2.
                if (latencyMs > 0) {
                    Thread.sleep(latencyMs);
                }
                long received = System.currentTimeMillis();
                byte[] answer = new byte[48];
                // leap indicator, version 3, mode 4 (server)
                answer[0] = (byte) ((synced ? 0 : 3) << 6 | 3 << 3 | 4);
                answer[1] = (byte) (synced ? 1 : 0);
                answer[2] = request[2];
                answer[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes("US-ASCII"), 0, answer, 12, 4);
                writeTime(answer, 16, received);
                // originate = the client's transmit time
                System.arraycopy(request, 40, answer, 24, 8);
                writeTime(answer, 32, received);
                writeTime(answer, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /** NTP time: seconds since 1900 and a 1/2^32 second fraction, big-endian. */
    private static void writeTime(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000L + 2208988800L;
        long fraction = (millis % 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
