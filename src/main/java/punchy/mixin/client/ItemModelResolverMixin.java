/*
 * Post-processes item model resolution for items held in a hand. After updateForTopItem returns,
 * an item that is currently being used can have every active layer's transform replaced by a
 * resting baseline. An item not in use has its current transform recorded as that baseline
 * instead. Creature bucket animation and, for third-person BetterCombatCompat weapons, a vanilla
 * third-person transform are applied afterwards. Baselines come from re-running resolution with
 * UseAnimationSuppressor forced on while a thread-local flag makes this same hook skip the nested
 * pass. Cached baselines are keyed by Item, then by display context, and are stored and returned
 * as copies.
 */
package punchy.mixin.client;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CreatureBucketAnimator;
import punchy.client.render.OutlinePackBypassCache;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.render.UseAnimationSuppressor;
import punchy.compat.BetterCombatCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

@Mixin(ItemModelResolver.class)
public class ItemModelResolverMixin {

    // Set while a nested model resolve runs, so the post-processing hook skips it.
    private static final ThreadLocal<Boolean> PUNCHY_REENTRANT = ThreadLocal.withInitial(() -> false);
    /**
     * Static map shared by all resolves with no locking. It is keyed by Item alone, so stacks with
     * different components share one baseline per context.
     */
    private static final Map<Item, EnumMap<ItemDisplayContext, ItemTransform>> BASELINE_DISPLAY_CACHE = new HashMap<>();

    /**
     * Empty stacks are never blacklisted. A player owner in a hand context is checked per hand.
     * Any other owner, or a player in a non-hand context, falls back to the item blacklist.
     */
    private static boolean isBlacklistedForDisplay(ItemStack stack, ItemDisplayContext displayContext, ItemOwner owner) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (owner instanceof Player player) {
            InteractionHand hand = resolveInteractionHand(player, displayContext);
            if (hand == null) {
                return PunchyConfig.isItemBlacklisted(stack);
            }
            return PunchyConfig.isHandBlacklisted(player, hand);
        }
        return PunchyConfig.isItemBlacklisted(stack);
    }

    /**
     * Maps the screen side to a hand through the player's main arm. For example, a player whose
     * main arm is LEFT gets OFF_HAND for FIRST_PERSON_RIGHT_HAND. Non-hand contexts yield null.
     */
    private static InteractionHand resolveInteractionHand(Player player, ItemDisplayContext displayContext) {
        if (player == null || displayContext == null) {
            return null;
        }
        HumanoidArm arm;
        if (displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            arm = HumanoidArm.RIGHT;
        } else if (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            arm = HumanoidArm.LEFT;
        } else {
            return null;
        }

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        }
        return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Checks run in order: outline bypass, nested resolve, empty stack, blacklist, then hand
     * context. Any of them returns early and leaves the vanilla state untouched.
     */
    @Inject(method = "updateForTopItem", at = @At("RETURN"))
    private void punchy$postProcessTopItem(
        ItemStackRenderState state,
        ItemStack stack,
        ItemDisplayContext displayContext,
        Level level,
        ItemOwner owner,
        int seed,
        CallbackInfo ci
    ) {
        if (isOutlinePackBypassActive()) {
            return;
        }
        if (PUNCHY_REENTRANT.get()) {
            return;
        }
        if (stack == null || stack.isEmpty()) {
            return;
        }
        if (isBlacklistedForDisplay(stack, displayContext, owner)) {
            return;
        }
        if (!isHandDisplayContext(displayContext)) {
            return;
        }

        LivingEntity living = owner instanceof LivingEntity entity ? entity : null;
        // On a cache miss the baseline is obtained by a nested suppressed resolve and cached. If
        // that yields no transform, the layers keep their current transforms.
        if (shouldNeutralizeUseTransforms(stack, displayContext, living)) {
            ItemTransform baseline = getCachedBaselineTransform(stack, displayContext);
            if (baseline == null) {
                baseline = resolveNeutralizedBaselineTransform(stack, displayContext, level, owner, seed);
                if (baseline != null) {
                    cacheBaselineTransform(stack, displayContext, baseline);
                }
            }
            if (baseline != null) {
                applyTransformToLayers(state, baseline);
            }
        } else if (living == null || !living.isUsingItem()) {
            cacheCurrentBaselineTransform(stack, displayContext, state);
        }
        // Unlike resolveInteractionHand, this ignores the main arm: left-side contexts always
        // count as OFF_HAND.
        CreatureBucketAnimator.apply(stack, state, resolveHand(displayContext), displayContext);
        applyVanillaWeaponDisplay(state, stack, displayContext, living);
    }

    private static boolean isHandDisplayContext(ItemDisplayContext displayContext) {
        return displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
            || displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    /**
     * Requires a hand context, the arm renderer's opt-in, and an entity that is using an item. The
     * used stack must match in item and components, so a second, different stack of the same item
     * is not neutralized.
     */
    private static boolean shouldNeutralizeUseTransforms(ItemStack stack, ItemDisplayContext displayContext, LivingEntity entity) {
        if (stack == null || stack.isEmpty() || !isHandDisplayContext(displayContext)) {
            return false;
        }
        if (!PunchyArmRenderer.shouldNeutralizeUseTransforms()) {
            return false;
        }
        if (entity == null || !entity.isUsingItem()) {
            return false;
        }
        ItemStack useStack = entity.getUseItem();
        if (useStack == null || useStack.isEmpty()) {
            return false;
        }
        return ItemStack.isSameItemSameComponents(stack, useStack);
    }

    /**
     * Does nothing if a baseline is already cached, so later captures never overwrite the first.
     */
    private static void cacheCurrentBaselineTransform(ItemStack stack, ItemDisplayContext displayContext, ItemStackRenderState state) {
        if (getCachedBaselineTransform(stack, displayContext) != null) {
            return;
        }
        ItemTransform current = resolveLayerTransform(state);
        if (current != null) {
            cacheBaselineTransform(stack, displayContext, current);
        }
    }

    // Re-resolves the model with use animations suppressed to get the resting transform.
    private ItemTransform resolveNeutralizedBaselineTransform(
        ItemStack stack,
        ItemDisplayContext displayContext,
        Level level,
        ItemOwner owner,
        int seed
    ) {
        if (stack == null || stack.isEmpty() || displayContext == null) {
            return null;
        }
        // A fresh state receives the nested result so the caller's state is not overwritten. The
        // previous forced flag is restored in finally, but the reentrancy flag is reset to false
        // rather than restored.
        ItemStackRenderState baseline = new ItemStackRenderState();
        boolean prevForced = UseAnimationSuppressor.isForced();
        PUNCHY_REENTRANT.set(true);
        UseAnimationSuppressor.force(true);
        try {
            ((ItemModelResolver) (Object) this).updateForTopItem(baseline, stack, displayContext, level, owner, seed);
        } finally {
            UseAnimationSuppressor.force(prevForced);
            PUNCHY_REENTRANT.set(false);
        }
        return resolveLayerTransform(baseline);
    }

    /**
     * Applies only to non-empty, non-blacklisted stacks with a living owner, an available and
     * enabled BetterCombatCompat weapon, and a third-person hand context.
     */
    private static void applyVanillaWeaponDisplay(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext, LivingEntity entity) {
        if (state == null || stack == null || stack.isEmpty()) {
            return;
        }
        if (isBlacklistedForDisplay(stack, displayContext, entity)) {
            return;
        }
        if (entity == null) {
            return;
        }
        if (!BetterCombatCompat.isAvailable() || !PunchyConfig.isBetterCombatCompatEnabled() || !BetterCombatCompat.isWeaponStack(stack)) {
            return;
        }
        if (displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
            && displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return;
        }
        // This cache lives in PunchyArmRenderer; on a miss a suppressed vanilla resolve fills it.
        ItemTransform vanilla = PunchyArmRenderer.getCachedVanillaThirdPersonTransform(stack, displayContext);
        if (vanilla == null) {
            vanilla = resolveVanillaTransform(stack, displayContext, entity);
            if (vanilla != null) {
                PunchyArmRenderer.cacheVanillaThirdPersonTransform(stack, displayContext, vanilla);
            }
        }
        if (vanilla == null) {
            return;
        }

        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) (Object) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return;
        }
        // The loop is bounded by both the active count and the array length, so a count larger
        // than the array cannot index past its end.
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer != null) {
                layer.setItemTransform(vanilla);
            }
        }
    }

    private static ItemTransform getCachedBaselineTransform(ItemStack stack, ItemDisplayContext context) {
        if (stack == null || stack.isEmpty() || context == null) {
            return null;
        }
        Item item = stack.getItem();
        if (item == null) {
            return null;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext = BASELINE_DISPLAY_CACHE.get(item);
        if (perContext == null) {
            return null;
        }
        ItemTransform cached = perContext.get(context);
        if (cached == null) {
            return null;
        }
        // Returns a copy with fresh vectors so changes made by a caller cannot alter the cached
        // entry.
        return cloneTransform(cached);
    }

    private static void cacheBaselineTransform(ItemStack stack, ItemDisplayContext context, ItemTransform transform) {
        if (stack == null || stack.isEmpty() || context == null || transform == null) {
            return;
        }
        Item item = stack.getItem();
        if (item == null) {
            return;
        }
        EnumMap<ItemDisplayContext, ItemTransform> perContext = BASELINE_DISPLAY_CACHE.computeIfAbsent(
            item,
            key -> new EnumMap<>(ItemDisplayContext.class)
        );
        // If cloneTransform returns null, a null is stored, and later lookups read it back as a
        // cache miss.
        perContext.put(context, cloneTransform(transform));
    }

    /**
     * Returns null when any of rotation, translation or scale is null; otherwise it copies each
     * into a new Vector3f.
     */
    private static ItemTransform cloneTransform(ItemTransform transform) {
        if (transform == null) {
            return null;
        }
        Vector3fc rotation = transform.rotation();
        Vector3fc translation = transform.translation();
        Vector3fc scale = transform.scale();
        if (rotation == null || translation == null || scale == null) {
            return null;
        }
        return new ItemTransform(new Vector3f(rotation), new Vector3f(translation), new Vector3f(scale));
    }

    /**
     * The same transform instance is set on every active non-null layer.
     */
    private static void applyTransformToLayers(ItemStackRenderState state, ItemTransform transform) {
        if (state == null || transform == null) {
            return;
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) (Object) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return;
        }
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer != null) {
                layer.setItemTransform(transform);
            }
        }
    }

    /**
     * Resolves through the game's global resolver with updateForLiving rather than through this
     * instance. It uses the same suppression and reentrancy steps as the neutralized baseline
     * resolve.
     */
    private static ItemTransform resolveVanillaTransform(ItemStack stack, ItemDisplayContext displayContext, LivingEntity entity) {
        if (stack == null || stack.isEmpty() || displayContext == null) {
            return null;
        }
        if (entity == null) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }
        ItemModelResolver resolver = mc.getItemModelResolver();
        if (resolver == null) {
            return null;
        }
        ItemStackRenderState baseline = new ItemStackRenderState();
        boolean prevForced = UseAnimationSuppressor.isForced();
        PUNCHY_REENTRANT.set(true);
        UseAnimationSuppressor.force(true);
        try {
            resolver.updateForLiving(baseline, stack, displayContext, entity);
        } finally {
            UseAnimationSuppressor.force(prevForced);
            PUNCHY_REENTRANT.set(false);
        }
        return resolveLayerTransform(baseline);
    }

    // Returns the transform of the first active layer that has one.
    private static ItemTransform resolveLayerTransform(ItemStackRenderState state) {
        // Returns null for a missing state, for no active layers, or when no active layer has a
        // transform.
        if (state == null) {
            return null;
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) (Object) state;
        ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) {
            return null;
        }
        for (int i = 0; i < count && i < layers.length; i++) {
            ItemStackRenderState.LayerRenderState layer = layers[i];
            if (layer == null) {
                continue;
            }
            ItemTransform transform = ((ItemStackRenderStateLayerAccessor) (Object) layer).punchy$getItemTransform();
            if (transform != null) {
                return transform;
            }
        }
        return null;
    }

    /**
     * Every context that is not left-side maps to MAIN_HAND, including contexts that are not hand
     * contexts.
     */
    private static InteractionHand resolveHand(ItemDisplayContext displayContext) {
        if (displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
            || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return InteractionHand.OFF_HAND;
        }
        return InteractionHand.MAIN_HAND;
    }

    /**
     * While the outline bypass is active, all post-processing in the RETURN hook is skipped.
     */
    private static boolean isOutlinePackBypassActive() {
        return OutlinePackBypassCache.isActive();
    }
}
