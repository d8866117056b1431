package punchy.client.state;

/**
 * The final say on the off-hand side of a frame, as a pure function of the frame's facts.
 */
public final class OffhandVisualState {

    public record Inputs(boolean hasOffhandItem, boolean offhandOverrideRenderable, boolean poseOwnsOffhand,
                         boolean dualHanded, boolean flightOffhandVisible, boolean suppressOffhand,
                         boolean hideIncomingOffhandBeforeHandIn, boolean hideOffhandIfEmpty,
                         boolean hideEmptyOffhandForFlightLanding) {}

    public record Snapshot(boolean renderArm, boolean renderItem) {}

    private OffhandVisualState() {}

    /**
     * The arm shows when it has something to hold (an item or a renderable animation override), when a
     * pose or the dual-handed state owns it, or while flight keeps it out. Hidden always: a suppressed
     * off hand, the empty arm sent away after a flight landing, and an incoming item before its hand_in
     * starts (flight outranks that one). A clip's hide-if-empty flag beats the pose owning an empty arm.
     * The item shows only on a shown arm with something to hold.
     */
    public static Snapshot resolve(Inputs in) {
        boolean holdsSomething = in.hasOffhandItem() || in.offhandOverrideRenderable();
        // Hide-if-empty only cancels a pose owning an empty arm. Dual-handed or flight still show
        // it.
        boolean owned = in.poseOwnsOffhand() && (holdsSomething || !in.hideOffhandIfEmpty());
        boolean hidden = in.suppressOffhand()
                || in.hideEmptyOffhandForFlightLanding()
                || in.hideIncomingOffhandBeforeHandIn() && !in.flightOffhandVisible();
        boolean arm = !hidden && (holdsSomething || owned || in.dualHanded() || in.flightOffhandVisible());
        return new Snapshot(arm, arm && holdsSomething);
    }
}
