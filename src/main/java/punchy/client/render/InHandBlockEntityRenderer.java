package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

/**
 * Held blocks that come alive like their placed block entities: an enchanting table opens its book
 * above it, turned towards the viewer, and a piston shoves itself forward on each attack swing, as
 * a block moved by a piston would. Each arm's held-block pivot is recorded every frame before the
 * item transform, as the point the book looks from.
 */
public final class InHandBlockEntityRenderer {
    // How far (blocks) a piston shoves at the peak of the swing.
    private static final float PISTON_PUSH = 0.5F;

    /**
     * One view-space pivot per arm; an arm never recorded has none, and its book is then skipped.
     */
    private static final EnumMap<HumanoidArm, Matrix4f> HELD_PIVOTS = new EnumMap<>(HumanoidArm.class);

    private InHandBlockEntityRenderer() {
    }

    public static void updateHeldPivot(LocalPlayer player, HumanoidArm arm, PoseStack poseStack) {
        // Copied, because the pose stack's matrix is changed in place by later transforms.
        HELD_PIVOTS.put(arm, new Matrix4f(poseStack.last().pose()));
    }

    /** Draws the stack when it is a supported block and its model is on; false otherwise. */
    public static boolean renderIfSupported(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                            SubmitNodeCollector buffer, int light, float partialTicks) {
        // Both piston kinds share the shove; each model kind has its own config switch.
        boolean piston = (stack.is(Items.PISTON) || stack.is(Items.STICKY_PISTON)) && !PunchyConfig.disablePistonModels();
        boolean table = stack.is(Items.ENCHANTING_TABLE) && !PunchyConfig.disableEnchantingTableModels();
        if (!piston && !table) {
            return false;
        }
        poseStack.pushPose();
        // Only the main arm shoves, since the attack swing belongs to it.
        if (piston && arm == player.getMainArm()) {
            // The swing runs 0..1; the push peaks halfway and is back by its end.
            float push = (float) Math.sin(player.getAttackAnim(partialTicks) * Math.PI) * PISTON_PUSH;
            poseStack.translate(0.0F, push, 0.0F);
        }
        ItemTransform display = submitBlockItem(stack, player, arm, poseStack, buffer, light);
        // A table with no resolved layer is drawn without its book, but still counts as drawn.
        if (table && display != null) {
            // The book takes the table's display transform, so it sits on the drawn table.
            display.apply(arm == HumanoidArm.LEFT, poseStack.last());
            submitBook(player, arm, poseStack, buffer, light, partialTicks);
        }
        poseStack.popPose();
        // True even when the book was skipped, since the block itself was drawn.
        return true;
    }

    /** Submits the block's item model and returns its display transform (null when none resolved). */
    private static ItemTransform submitBlockItem(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                                 SubmitNodeCollector buffer, int light) {
        ItemStackRenderState state = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForLiving(state, stack, arm == HumanoidArm.RIGHT
                ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND, player);
        state.submit(poseStack, buffer, light, OverlayTexture.NO_OVERLAY, 0);
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) (Object) state;
        // Layer 0's transform stands for the whole model; an empty model gives null, and the book
        // is skipped.
        return accessor.punchy$getActiveLayerCount() > 0
                ? ((ItemStackRenderStateLayerAccessor) (Object) accessor.punchy$getLayers()[0]).punchy$getItemTransform()
                : null;
    }

    /**
     * The table's book, through the game's enchanting-table renderer: fully open, as when a player
     * stands at the table, and turned towards the camera from the arm's held pivot.
     */
    private static void submitBook(LocalPlayer player, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector buffer,
                                   int light, float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        BlockEntityRenderDispatcher dispatcher = mc.getBlockEntityRenderDispatcher();
        Matrix4f pivot = HELD_PIVOTS.get(arm);
        // No pivot until updateHeldPivot has run for this arm.
        if (pivot == null) {
            return;
        }
        EnchantingTableBlockEntity table = new EnchantingTableBlockEntity(BlockPos.ZERO, Blocks.ENCHANTING_TABLE.defaultBlockState());
        // Extraction needs a level, as with the held chest.
        table.setLevel(mc.level);
        // The camera sits at the view-space origin; its direction in the held block's own axes
        // gives the book's turn, as the game turns it towards the nearest player.
        Vector3f toCamera = pivot.getTranslation(new Vector3f()).negate();
        // The conjugate of the current rotation (its inverse) takes that vector into the block's
        // own axes.
        poseStack.last().pose().getNormalizedRotation(new Quaternionf()).conjugate().transform(toCamera);
        // rot and oRot are equal, so interpolation adds no turn; atan2(z, x) is the angle in the
        // block's XZ plane.
        table.rot = table.oRot = (float) Math.atan2(toCamera.z, toCamera.x);
        // open and oOpen are both 1, which keeps the book fully open at any partial tick.
        table.open = table.oOpen = 1.0F;
        table.time = player.tickCount;
        BlockEntityRenderer<EnchantingTableBlockEntity, BlockEntityRenderState> renderer = dispatcher.getRenderer(table);
        BlockEntityRenderState state = renderer.createRenderState();
        renderer.extractRenderState(table, state, partialTicks, Vec3.ZERO, null);
        state.lightCoords = light;
        // Block-entity models span the block from 0 to 1, centred like the item model.
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        // null makes resolveCamera build a camera state from the main camera.
        dispatcher.submit(state, poseStack, buffer, MinecartInHandRenderer.resolveCamera(null, mc));
    }
}
