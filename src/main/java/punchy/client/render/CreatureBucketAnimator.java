package punchy.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MobBucketItem;

import org.joml.Vector3f;

import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

/**
 * A bucket with a live creature in it (fish, axolotl, tadpole) jolts now and then in the hand, as
 * the creature bumps its sides: each resolved layer gets a short tilt and hop on top of its
 * display transform. The jolts follow game time, half a period apart between the two hands.
 */
public final class CreatureBucketAnimator {
    // One jolt cycle every ~2.5 s (in ticks, as a rate in radians per tick), and the jolt's size.
    private static final float JOLT_RATE = 0.125F;
    private static final float TILT_DEG = 9.0F;
    private static final float HOP = 0.03F;

    private CreatureBucketAnimator() {
    }

    public static void apply(ItemStack stack, ItemStackRenderState state, InteractionHand hand,
                             ItemDisplayContext displayContext) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !(stack.getItem() instanceof MobBucketItem)) {
            return;
        }
        // The partial tick moves the jolt smoothly between ticks.
        float time = player.tickCount + mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // Adding π puts the off hand half a cycle behind, so while one hand jolts the other's
        // half-wave is negative and it rests.
        float phase = time * JOLT_RATE + (hand == InteractionHand.OFF_HAND ? (float) Math.PI : 0.0F);
        // The fourth power of the positive half-wave makes short jolts with calm stretches between.
        float jolt = (float) Math.pow(Math.max(0.0, Math.sin(phase)), 4.0);
        // Returns before touching layers, so between jolts the display transforms stay as
        // resolved.
        if (jolt < 1.0E-4F) {
            return;
        }
        // The tilt flips sign with each jolt, so the bucket rocks to both sides in turn.
        float tilt = TILT_DEG * jolt * (((int) Math.floor(phase / (2.0 * Math.PI)) & 1) == 0 ? 1.0F : -1.0F);
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) (Object) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        // Only active layers are walked; array entries past the count are not used.
        for (int i = 0; i < accessor.punchy$getActiveLayerCount(); i++) {
            ItemTransform base = ((ItemStackRenderStateLayerAccessor) (Object) layers[i]).punchy$getItemTransform();
            // New vectors are built, so the vectors read from base are not changed here; tilt is
            // about Z and the hop is along Y.
            layers[i].setItemTransform(new ItemTransform(
                    new Vector3f(base.rotation()).add(0.0F, 0.0F, tilt),
                    new Vector3f(base.translation()).add(0.0F, HOP * jolt, 0.0F),
                    new Vector3f(base.scale())));
        }
    }
}
