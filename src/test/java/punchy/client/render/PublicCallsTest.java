/*
 * Calls the arm renderer's static API directly against a game fixture. It compares the cached
 * world arm matrix with the drawn pose and checks that hiding the first-person hands empties the
 * frame. It also submits one arm with its sleeve into a fresh storage, and stores and reads back
 * copies in the third-person transform cache, keyed by item and display context.
 */
package punchy.client.render;

import static net.minecraft.world.entity.HumanoidArm.*;
import static net.minecraft.world.item.ItemDisplayContext.*;
import static org.junit.jupiter.api.Assertions.*;
import static punchy.client.render.PunchyArmRenderer.*;

import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import java.util.List;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.testsupport.GameFixture;

/** The renderer's public calls. */
class PublicCallsTest {

    @TempDir
    File dir;

    @Test
    void armWorldCacheHandsOutTheDrawnArmAndHidingDrawsNoHands() {
        var g = new GameFixture(dir, ItemStack.EMPTY, ItemStack.EMPTY);
        var drawn = g.renderFrame(1f).submissions().get(0).pose();
        var world = getCachedArmWorld(g.player, RIGHT);
        // The arm is drawn with it, in pixels, in the scene turned 180 degrees about Z.
        assertTrue(new Matrix4f().rotateZ((float) Math.PI).scale(1 / 16f).mul(world).scale(16f).equals(drawn, 1e-5f));
        // Each call hands out a different matrix object.
        assertNotSame(world, getCachedArmWorld(g.player, RIGHT));
        setFirstPersonHidden(true);
        assertTrue(g.renderFrame(1f).submissions().isEmpty());
        // Hiding is static state, so it is turned off again for later frames and tests.
        setFirstPersonHidden(false);
    }

    @Test
    void renderPlayerArmSubmitsThatArmAndItsSleeve() {
        var g = new GameFixture(dir, ItemStack.EMPTY, ItemStack.EMPTY);
        var out = new SubmitNodeStorage();
        // The arm is submitted into a fresh storage, so it holds only what this call adds.
        renderPlayerArm(g.player, 1f, new PoseStack(), out, 0xF000F0, LEFT);
        var model = (PlayerModel) ((LivingEntityRenderer<?, ?, ?>) g.mc.getEntityRenderDispatcher().getRenderer(g.player)).getModel();
        // Exactly two submissions, the player model's left arm and then its left sleeve, in that
        // order.
        assertEquals(List.of(model.leftArm, model.leftSleeve), out.submissions().stream().map(s -> s.part()).toList());
    }

    @Test
    void thirdPersonTransformCacheKeepsCopiesPerItemAndContext() {
        var sword = new ItemStack(Items.IRON_SWORD);
        var v = new Vector3f(0, 90, 0);
        cacheVanillaThirdPersonTransform(sword, THIRD_PERSON_LEFT_HAND, new ItemTransform(v, v, v));
        // Zeroing the vector after caching, and the scale read back just below, must leave the
        // stored entry at 90.
        v.zero();
        ((Vector3f) getCachedVanillaThirdPersonTransform(sword, THIRD_PERSON_LEFT_HAND).scale()).zero();
        // A different stack of the same item finds the entry, and it still reads 90.
        assertEquals(90, getCachedVanillaThirdPersonTransform(new ItemStack(Items.IRON_SWORD), THIRD_PERSON_LEFT_HAND).scale().y());
        // Another display context or another item finds no entry and gives null.
        assertNull(getCachedVanillaThirdPersonTransform(sword, THIRD_PERSON_RIGHT_HAND));
        assertNull(getCachedVanillaThirdPersonTransform(new ItemStack(Items.MACE), THIRD_PERSON_LEFT_HAND));
    }
}
