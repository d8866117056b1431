package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.testsupport.GameFixture;

/**
 * A first-person pass through the woven game renderer draws the mod's arm, posed from the
 * player geo and the playing clip, instead of the vanilla arm.
 */
class FirstPersonArmsTest {

    @Test
    void armFollowsThePlayingClipAndReplacesTheVanillaArm(@TempDir File dir) {
        GameFixture game = new GameFixture(dir, ItemStack.EMPTY, ItemStack.EMPTY);
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        // The state machines settle (equip, movement) before the rest pose is taken.
        for (int i = 0; i < 40 || pose.getCurrentClip() != null && i < 400; i++) {
            game.tick();
        }
        Matrix4f rest = armPose(game.renderFrame(1.0f));

        // inspect moves the right arm 2 px towards the middle of the view by 0.4 s, holds, and is
        // back at rest at 1.6 s.
        assertTrue(PunchyAnimationManager.play("inspect", HumanoidArm.RIGHT, ItemStack.EMPTY));
        // m30 is the x translation. Each of the 8 ticks (0.4 s at 20 ticks a second) must move it
        // strictly lower than the last.
        float lastX = rest.m30();
        for (int i = 0; i < 8; i++) {
            game.tick();
            float x = armPose(game.renderFrame(1.0f)).m30();
            assertTrue(x < lastX, "tick " + i + ": " + x + " after " + lastX);
            lastX = x;
        }
        // 2 px at 16 px a block is 0.125, checked within 0.05.
        assertEquals(rest.m30() - 2.0f / 16.0f, lastX, 0.05f);
        // Up to 40 more ticks for the clip to end, after which the pose must equal rest within
        // 1e-5.
        for (int i = 0; i < 40 && pose.getCurrentClip() != null; i++) {
            game.tick();
        }
        assertTrue(armPose(game.renderFrame(1.0f)).equals(rest, 1e-5f));
    }

    /** The one arm drawn (the empty main hand), checking the vanilla arm was cancelled. */
    private static Matrix4f armPose(SubmitNodeStorage frame) {
        // Only model parts with vertices count, so empty parts are not taken for the arm.
        List<SubmitNodeStorage.Submission> arms = frame.submissions().stream()
                .filter(s -> s.kind().equals("model_part") && s.vertexCount() > 0).toList();
        assertFalse(frame.submissions().stream().anyMatch(s -> s.kind().equals("vanilla_arm")));
        assertEquals(1, arms.size(), frame.submissions().toString());
        return arms.get(0).pose();
    }
}
