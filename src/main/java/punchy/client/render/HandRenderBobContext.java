package punchy.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * The first-person hands pass, opened and closed around the game's hand rendering. On opening it
 * samples the view bob the game has just applied to the hands' pose for this frame, the same walk
 * phase and bob amount the game's bobView reads, so the mod can take exactly that bob back off. No
 * sample is kept outside the pass or when the bob option is off (the game then applied none).
 */
public final class HandRenderBobContext {
    private static boolean sampled;
    private static float lastWalkDist;
    private static float lastBob;

    private HandRenderBobContext() {
    }

    public static void begin() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Sampled only when the game applied a bob, so a false hasBobSample means there is nothing
        // to take off.
        sampled = player != null && mc.options.bobView().get();
        if (sampled) {
            // Same partial tick and interpolation as the game's bobView, so taking the bob back
            // off cancels it exactly.
            float partialTicks = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            lastWalkDist = player.avatarState().getBackwardsInterpolatedWalkDistance(partialTicks);
            lastBob = player.avatarState().getInterpolatedBob(partialTicks);
        }
    }

    public static void end() {
        // The old values stay in the fields; hasBobSample is the guard to check before reading
        // them.
        sampled = false;
    }

    public static boolean hasBobSample() {
        return sampled;
    }

    /** The walk phase as the game's bobView uses it (the negated, interpolated walk distance). */
    public static float getLastWalkDist() {
        return lastWalkDist;
    }

    public static float getLastBob() {
        return lastBob;
    }
}
