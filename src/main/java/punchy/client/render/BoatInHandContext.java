package punchy.client.render;

/**
 * Marks that a boat render state is being extracted for the first-person hand rather than for the
 * world, so the boat render-state hook records what the in-hand chest needs. Pushes nest.
 */
public final class BoatInHandContext {
    private static int depth;

    private BoatInHandContext() {
    }

    public static void push() {
        depth++;
    }

    public static void pop() {
        // Each push needs exactly one pop; a missing pop leaves the context active for later world
        // renders.
        depth--;
    }

    public static boolean isActive() {
        return depth > 0;
    }
}
