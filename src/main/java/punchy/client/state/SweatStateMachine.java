package punchy.client.state;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Sweat on both arms from exertion: sprinting builds it up, rest lets it dry slowly and water or rain
 * washes it off. The stage picks the texture; the alpha fades the overlay in and out, and the last
 * stage stays shown until the fade-out has finished.
 */
public final class SweatStateMachine {
    /** Ticks of sprinting per stage (5 s); 4 stages. */
    private static final float TICKS_PER_STAGE = 100.0f;
    private static final float MAX_EXERTION = 4 * TICKS_PER_STAGE;
    private static final float DRY_PER_TICK = 0.5f;
    private static final float WASH_PER_TICK = 8.0f;
    /** Alpha step per tick: a one-second fade. */
    private static final float FADE_STEP = 0.05f;

    private static float exertion;
    private static int stage;
    private static float fadeAlpha;

    private SweatStateMachine() {}

    public static void tick(LocalPlayer player) {
        // Water or rain is checked first, so sprinting in the rain still loses 8 per tick instead
        // of gaining 1.
        float change = player.isInWaterOrRain() ? -WASH_PER_TICK : player.isSprinting() ? 1.0f : -DRY_PER_TICK;
        exertion = Mth.clamp(exertion + change, 0.0f, MAX_EXERTION);
        // Truncation gives the stage: exertion 99 is stage 0, 100 is stage 1, and the clamp
        // maximum of 400 is stage 4.
        int target = (int) (exertion / TICKS_PER_STAGE);
        if (target > 0) {
            stage = target;
            fadeAlpha = Mth.approach(fadeAlpha, 1.0f, FADE_STEP);
        } else {
            fadeAlpha = Mth.approach(fadeAlpha, 0.0f, FADE_STEP);
            // The stage is only cleared once the alpha reaches 0, so the fade-out draws the last
            // stage's texture rather than none.
            if (fadeAlpha <= 0.0f) stage = 0;
        }
    }

    public static int getStage() {
        return stage;
    }

    public static float getFadeAlpha() {
        return fadeAlpha;
    }
}
