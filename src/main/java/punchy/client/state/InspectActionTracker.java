package punchy.client.state;

/**
 * Counts inspect key presses between client ticks. The key handler records one action per press;
 * the animation manager's tick takes them and plays the inspect clip.
 */
public final class InspectActionTracker {

    /** Only touched on the client thread (key handler and animation tick). */
    private static int pending;

    private InspectActionTracker() {}

    public static void record() {
        // There is no cap, since consume only asks whether the count is above zero.
        pending++;
    }

    /**
     * Takes every recorded action at once: several presses within one tick start the clip once,
     * since each start would only restart it.
     *
     * @return true when at least one action was recorded since the last call
     */
    public static boolean consume() {
        boolean any = pending > 0;
        pending = 0;
        return any;
    }
}
