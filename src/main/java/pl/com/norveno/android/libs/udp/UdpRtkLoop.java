package pl.com.norveno.android.libs.udp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import pl.com.norveno.android.libs.RtkLoopListener;

/**
 * Keeps the link to RTKLIB alive: it sends a heartbeat to RTKLIB's input once a second until it is
 * cancelled or the socket fails, then tells its listener.
 */
public class UdpRtkLoop extends Thread {
    private static final byte[] HEARTBEAT = "$PTXHB*00\r\n".getBytes(StandardCharsets.US_ASCII);

    private final RtkLoopListener listener;
    private final UdpSocketWrapper socket;
    private volatile boolean running;
    private volatile boolean cancelled;

    public UdpRtkLoop(RtkLoopListener listener, UdpSocketWrapper socket) throws IOException {
        super("UdpRtkLoop");
        this.listener = listener;
        this.socket = socket;
        setDaemon(true);
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        cancelled = true;
        interrupt();
    }

    @Override
    public void run() {
        running = true;
        try {
            while (!cancelled && !socket.isClosed()) {
                socket.send(HEARTBEAT);
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the link ended
        } finally {
            running = false;
        }
        if (!cancelled) {
            listener.onFinishedLoop();
        }
    }
}
