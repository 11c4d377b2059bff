package pl.com.norveno.android.libs.rtk;

/**
 * RTKLIB's positioning modes, in the order of their numbers there.
 */
public enum PositioningMode {
    SINGLE,
    DGPS,
    KINEMATIC,
    STATIC,
    MOVING_BASE,
    FIXED
}
