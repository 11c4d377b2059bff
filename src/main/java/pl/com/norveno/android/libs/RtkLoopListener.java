package pl.com.norveno.android.libs;

/**
 * Told when the loop that feeds RTKLIB ends.
 */
public interface RtkLoopListener {
    void onFinishedLoop();
}
