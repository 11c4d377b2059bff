package pl.com.norveno.android.libs.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The app's end of the local link to RTKLIB: a UDP socket on the loopback address that sends to
 * RTKLIB's input port.
 */
public class UdpSocketWrapper {
    public static final int RTKLIB_INPUT_PORT = 52001;

    private final DatagramSocket socket;
    private final InetAddress loopback;

    public UdpSocketWrapper() throws SocketException, UnknownHostException {
        loopback = InetAddress.getByName("127.0.0.1");
        socket = new DatagramSocket(0, loopback);
        socket.setSoTimeout(500);
    }

    public void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length, loopback, RTKLIB_INPUT_PORT));
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() {
        socket.close();
    }
}
