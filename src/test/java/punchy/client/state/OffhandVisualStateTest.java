package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The off-hand resolver's rules, each against the input that would otherwise show the arm. */
class OffhandVisualStateTest {

    /** Inputs in record order: item, override, poseOwns, dual, flight, suppress, hideIncoming, hideIfEmpty, flightLanding. */
    private static OffhandVisualState.Snapshot resolve(boolean... f) {
        // Flags must follow the Inputs record order, and exactly nine must be given.
        return OffhandVisualState.resolve(new OffhandVisualState.Inputs(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]));
    }

    private static OffhandVisualState.Snapshot shown(boolean item) {
        // Snapshot of (arm shown, item shown).
        return new OffhandVisualState.Snapshot(true, item);
    }

    private static final OffhandVisualState.Snapshot HIDDEN = new OffhandVisualState.Snapshot(false, false);

    @Test
    void armNeedsAReasonAndItemNeedsSomethingToHold() {
        assertEquals(shown(true), resolve(true, false, false, false, false, false, false, false, false));
        assertEquals(HIDDEN, resolve(false, false, false, false, false, false, false, false, false));
        // An empty arm the pose, the dual-handed state or flight owns is drawn without an item.
        assertEquals(shown(false), resolve(false, false, true, false, false, false, false, false, false));
        assertEquals(shown(false), resolve(false, false, false, true, false, false, false, false, false));
        assertEquals(shown(false), resolve(false, false, false, false, true, false, false, false, false));
        // An animation override counts as something to hold.
        assertEquals(shown(true), resolve(false, true, false, false, false, false, false, false, false));
    }

    @Test
    void hidingRulesAndWhatOutranksThem() {
        // Suppression hides even an arm holding an item.
        assertEquals(HIDDEN, resolve(true, false, false, false, false, true, false, false, false));
        // Landing from flight hides an arm that flight alone would show.
        assertEquals(HIDDEN, resolve(false, false, false, false, true, false, false, false, true));
        // Hiding the incoming item hides the arm even when the pose owns it.
        assertEquals(HIDDEN, resolve(true, false, true, false, false, false, true, false, false));
        // Flight outranks hiding the incoming item.
        assertEquals(shown(true), resolve(true, false, false, false, true, false, true, false, false));
        // Hide-if-empty beats the pose owning an empty arm, but not an arm with an item.
        assertEquals(HIDDEN, resolve(false, false, true, false, false, false, false, true, false));
        assertEquals(shown(true), resolve(true, false, true, false, false, false, false, true, false));
    }
}
