/*
 * Runs a daemon thread that receives datagrams on a fixed loopback port. It splits each datagram
 * into lines and passes the non-blank lines to the handler on this thread. cancel() sets the flag
 * and closes the socket, which ends the loop. A socket failure that is not caused by cancel() ends
 * the thread with onError. After cancelling, no end callback is made.
 */
package pl.com.norveno.android.libs.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the NMEA solution RTKLIB sends to the app's loopback port, one sentence per line.
 */
public class UdpDataReader extends Thread {
    public static final int PORT = 52002;

    public interface UdpDataReadHandler {
        void onDataRead(String data);

        void onReadFinished();

        void onError();
    }

    private final UdpDataReadHandler handler;
    private final DatagramSocket socket;
    private volatile boolean reading;
    private volatile boolean cancelled;

    public UdpDataReader(UdpDataReadHandler handler) throws IOException {
        super("UdpDataReader");
        this.handler = handler;
        socket = new DatagramSocket(null);
        // Address reuse must be set before bind, letting a new reader take the port while an older
        // socket still lingers.
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        // The 500 ms timeout makes receive return regularly, so the loop rechecks cancelled at
        // least that often.
        socket.setSoTimeout(500);
        setDaemon(true);
    }

    public boolean isReading() {
        return reading;
    }

    public void cancel() {
        cancelled = true;
        socket.close();
    }

    @Override
    public void run() {
        reading = true;
        // One buffer serves every packet; a datagram longer than 4096 bytes is cut to that length.
        byte[] buffer = new byte[4096];
        try {
            while (!cancelled) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                // Lines may end in LF or CRLF; a trailing line break leaves no empty entry.
                for (String line : new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).split("\r?\n")) {
                    if (!line.trim().isEmpty()) {
                        handler.onDataRead(line);
                    }
                }
            }
        } catch (IOException e) {
            // Closing the socket in cancel() makes receive throw, which is why a cancelled
            // exception stays silent.
            if (!cancelled) {
                reading = false;
                handler.onError();
                return;
            }
        }
        reading = false;
        if (!cancelled) {
            handler.onReadFinished();
        }
    }
}
