package devicestate;

/**
 * MSTAR01 camera.
 */
public class MstarCaptureStatus extends CaptureStatus {
}
