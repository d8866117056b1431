package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;

/**
 * Draws a held minecart as the minecart entity model, through the game's entity renderer, with
 * the same fall lag as held boats. Same call shape as {@link BoatInHandRenderer#tryRender}: false
 * leaves the minecart to the normal item path.
 */
public final class MinecartInHandRenderer {
    private static final float SCALE = 0.5F;
    // Detached cart entities, one per hand, with fixed ids apart from the boat cache's.
    private static final EnumMap<InteractionHand, Entity> CARTS = new EnumMap<>(InteractionHand.class);
    /**
     * The same id is set on both hands' carts.
     */
    private static final int CACHED_CART_ID = Integer.MAX_VALUE - 5;

    private MinecartInHandRenderer() {
    }

    public static boolean isMinecartStack(ItemStack stack) {
        return stack.is(Items.MINECART);
    }

    @SuppressWarnings("unchecked")
    public static boolean tryRender(ItemStack stack, InteractionHand hand, PoseStack matrices,
                                    SubmitNodeCollector queue, int light, CameraRenderState camera) {
        Minecraft client = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();

        Entity cart = CARTS.get(hand);
        // A world change gives a new level; the cart is then built again in it.
        if (cart == null || cart.level() != client.level) {
            // create can return null; the item path then takes over.
            cart = EntityType.MINECART.create(client.level, EntitySpawnReason.COMMAND);
            if (cart == null) return false;
            cart.setId(CACHED_CART_ID);
            cart.setPos(0.0, 0.0, 0.0);
            CARTS.put(hand, cart);
        }
        // Unchecked cast: the dispatcher's renderer is typed for the cart's own state.
        EntityRenderer<Entity, EntityRenderState> renderer = (EntityRenderer<Entity, EntityRenderState>) dispatcher.getRenderer(cart);
        // Extracted again on every call, with the frame's partial tick.
        EntityRenderState state = dispatcher.extractEntity(cart, client.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        // Like the held boat: no shadow or fire, lit as the hand.
        state.shadowPieces.clear();
        state.shadowRadius = 0.0F;
        state.displayFireAnimation = false;
        state.lightCoords = light;

        matrices.pushPose();
        // A lag of up to 1 becomes at most 0.3 blocks upwards, applied before scaling so it stays
        // in hand units.
        float fallOffset = InHandFallPhysics.update(client.player, hand) * 0.3F;
        if (fallOffset != 0.0F) {
            matrices.translate(0.0F, fallOffset, 0.0F);
        }
        matrices.scale(SCALE, SCALE, SCALE);
        // The cart's long side across the view, as a boat is held.
        matrices.mulPose(Axis.YP.rotationDegrees(90.0F));
        renderer.submit(state, matrices, queue, resolveCamera(camera, client));
        matrices.popPose();
        return true;
    }

    /** The given camera state, or one built from the main camera (the hand path passes none). */
    static CameraRenderState resolveCamera(CameraRenderState camera, Minecraft client) {
        // A given camera state is used as is.
        if (camera != null) return camera;
        Camera main = client.gameRenderer.mainCamera();
        CameraRenderState state = new CameraRenderState();
        state.initialized = main.isInitialized();
        state.blockPos = main.blockPosition();
        state.pos = main.position();
        // Copied into a new quaternion, so the state holds its own rotation.
        state.orientation = new Quaternionf(main.rotation());
        return state;
    }
}
