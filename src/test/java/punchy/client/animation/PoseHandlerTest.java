/*
 * Parses two test animation clips once into a shared map, then drives a fresh PoseHandler tick by
 * tick in each test. Each test plays a clip, advances it with tick(), and then reads the blend
 * weight, the dual-handed flag, per-arm ownership or the part positions it applied at a chosen
 * partial tick.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;

/** The clip rules the renderer relies on: blend weight, dual-handed windows, arm ownership. */
class PoseHandlerTest {

    /**
     * Filled once by the static block and then only read by the tests, which look clips up by
     * short name ("reach", "both").
     */
    private static final Map<String, AnimationClip> CLIPS = new HashMap<>();

    static {
        // reach lasts 0.52 s, fades out over 0.1 s and moves right_arm 4 px along X by 0.5 s; both
        // lasts 1 s, rotates both arms and marks 0.18 to 0.42 s as its dual-handed window.
        AnimationClip.parseFile(JsonParser.parseString("""
                {"animations": {
                  "animation.test.reach": {"animation_length": 0.52, "blend_out": 0.1,
                    "bones": {"right_arm": {"position": {"0.0": [0, 0, 0], "0.5": [4, 0, 0]}}}},
                  "animation.test.both": {"animation_length": 1.0, "dual_handed": [0.18, 0.42],
                    "bones": {"right_arm": {"rotation": [0, 0, 90]}, "left_arm": {"rotation": [0, 0, 90]}}}
                }}""").getAsJsonObject(), CLIPS);
    }

    @Test
    void blendsInWhilePlayingAndOutAfterTheEnd() {
        PoseHandler handler = new PoseHandler();
        // A null arm leaves the clip unbound to either hand.
        handler.play(CLIPS.get("reach"), null, ItemStack.EMPTY);
        float[] weights = new float[10];
        for (int i = 0; i < 10; i++) {
            handler.tick();
            // At partialTicks 1.0 the weight is read at the end of the tick just run: after tick
            // 1, 0.05 s of the 0.2 s fade in gives 0.25.
            weights[i] = handler.getCurrentClipBlendWeight(1.0f);
        }
        // 0.2 s default fade in: a quarter per tick, halfway between ticks at partialTicks 0.5.
        assertEquals(0.25f, weights[0], 1e-5f);
        // After four ticks, 0.2 s has passed and the fade in is complete.
        assertEquals(1.0f, weights[3], 1e-5f);
        assertTrue(handler.isPlaying());
        handler.tick(); // 0.55 s: past the 0.52 s end, 0.1 s fade out starts on the held last frame
        assertFalse(handler.isPlaying());
        assertTrue(handler.isBlendOutActive());
        // The expected 0.75 is a quarter of the 0.1 s fade elapsed, which is half a 0.05 s tick.
        assertEquals(0.75f, handler.getCurrentClipBlendWeight(0.5f), 1e-5f);
        // A second tick after the end uses up the 0.1 s fade, so the clip is dropped and the
        // weight reads 0.
        handler.tick();
        assertNull(handler.getCurrentClip());
        assertEquals(0.0f, handler.getCurrentClipBlendWeight(1.0f));
    }

    @Test
    void dualHandedOnlyInsideItsWindowAndWhenUnbound() {
        PoseHandler handler = new PoseHandler();
        handler.play(CLIPS.get("both"), null, ItemStack.EMPTY);
        boolean[] dual = new boolean[10];
        for (int i = 0; i < 10; i++) {
            handler.tick();
            dual[i] = handler.isDualHandedPoseActive(1.0f);
        }
        // Ticks 4..8 are 0.2..0.4 s, inside 0.18..0.42.
        assertFalse(dual[2]);
        assertTrue(dual[3] && dual[7]);
        assertFalse(dual[8]);

        // Six ticks reach 0.3 s, inside the window, so the false result below comes from the
        // binding and not from the timing.
        handler.play(CLIPS.get("both"), HumanoidArm.RIGHT, ItemStack.EMPTY);
        for (int i = 0; i < 6; i++) {
            handler.tick();
        }
        // Bound to one arm: not dual, and masked to that arm.
        assertFalse(handler.isDualHandedPoseActive(1.0f));
        assertTrue(handler.resolveArmPoseOwnership(HumanoidArm.RIGHT, 1.0f).ownsArm());
        assertFalse(handler.resolveArmPoseOwnership(HumanoidArm.LEFT, 1.0f).ownsArm());
        assertTrue(handler.hasOverlayArmMask());
    }

    @Test
    void oneSidedClipBoundToTheOtherArmPlaysMirrored() {
        PoseHandler handler = new PoseHandler();
        // reach animates only right_arm; ten ticks reach 0.5 s, where its keyframe is [4, 0, 0].
        handler.play(CLIPS.get("reach"), HumanoidArm.LEFT, ItemStack.EMPTY);
        for (int i = 0; i < 10; i++) {
            handler.tick();
        }
        // Bare parts with no cubes or children are enough to receive the written pose fields.
        ModelPart right = new ModelPart(List.of(), Map.of());
        ModelPart left = new ModelPart(List.of(), Map.of());
        handler.applyTransformations(Map.of("right_arm", right, "left_arm", left), 1.0f);

        assertTrue(handler.resolveArmPoseOwnership(HumanoidArm.LEFT, 1.0f).ownsArm());
        assertFalse(handler.resolveArmPoseOwnership(HumanoidArm.RIGHT, 1.0f).ownsArm());
        // Bedrock X 4 on the right arm is part X -4; mirrored onto the left arm it is +4.
        assertEquals(4.0f, left.x, 1e-5f);
        // The right arm is left untouched, so its x stays exactly at the default 0.
        assertEquals(0.0f, right.x);
        // Applying the pose recorded the left part's base pose before overwriting its fields.
        assertTrue(((TransformablePart) (Object) left).punchy$hasDirectPoseBase());
    }
}
