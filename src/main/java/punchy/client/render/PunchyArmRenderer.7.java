package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import punchy.client.PunchyClient;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;

public class PunchyArmRenderer {

  private static final float PIXEL_SCALE = 0.0625f;

  private static final ItemStack DEBUG_PIVOT_STACK = new ItemStack(net.minecraft.world.item.Items.STONE);
  private static final TagKey<Item> SPEAR_TAG = TagKey.create(
    Registries.ITEM,
    Identifier.fromNamespaceAndPath("minecraft", "spears")
  );
  /**
   * Tridents count as spears even without the minecraft:spears tag. Null or empty stacks never do.
   */
  private static boolean isSpearStack(ItemStack stack) {
    if (stack == null || stack.isEmpty()) return false;
    if (stack.getItem() instanceof TridentItem) return true;
    return stack.is(SPEAR_TAG);
  }

  
private static void renderItemInHand(
    FirstPersonHandsAndItemsRenderer handRenderer,
    PlayerModel playerModel,
    AvatarRenderState renderState,
    LocalPlayer player,
    HumanoidArm arm,
    PoseStack poseStack,
    SubmitNodeCollector buffer,
    int combinedLight,
    Matrix4f rootWorld,
    ModelPart geoArm,
    ModelPart geoItem,
    ModelPart geoGrip,
    float partialTicks,
    FirstPersonHandsAndItemsRenderState handsAndItemsState
) {
    boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
    InteractionHand interactionHand = resolveHand(player, arm);
    // The off hand shows the visual off-hand stack from the equip state machine, except while the
    // off hand is actively using an item; then the real stack is shown, so use animations match
    // what is being used.
    ItemStack baseStack = interactionHand == InteractionHand.OFF_HAND
      ? ((player.isUsingItem() && player.getUsedItemHand() == InteractionHand.OFF_HAND)
        ? player.getOffhandItem()
        : HandEquipStateMachine.getVisualOffhandStack(player))
      : player.getMainHandItem();
    ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
    PendulumPhysics.get().setHeldItem(arm, stack);
    boolean isLeft = arm == HumanoidArm.LEFT;
    boolean isSlimeBlock = stack.is(net.minecraft.world.item.Items.SLIME_BLOCK);
    boolean isSlimeBall = stack.is(net.minecraft.world.item.Items.SLIME_BALL);
    boolean forceBlockTuning = shouldForceBlockTuning(stack);
    punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind kind = forceBlockTuning
      ? punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.BLOCK
      : ToolKindResolver.resolveItemKind(stack, punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
    ToolTuning.Profile tuning = forceBlockTuning
      ? ToolTuning.get(punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.BLOCK, isLeft)
      : ToolTuning.resolveProfile(stack, kind, isLeft);
    // A non-null profile from the spatial GUI integration replaces the whole resolved tuning,
    // including any forced block tuning.
    ToolTuning.Profile spatialItemProfile = punchy.compat.SpatialGuiCompat.itemProfile(player, arm);
    if (spatialItemProfile != null) tuning = spatialItemProfile;
    // When this returns true, the tuning's item rotations are zeroed out for the main hand.
    if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
      tuning = zeroItemRotations(tuning);
    }
    ToolTuning.Profile effectiveTuning = tuning;

    poseStack.pushPose();
    playerModel.translateToHand(renderState, arm, poseStack);

    applyFreezeShake(poseStack, player, partialTicks);
    if (!PunchyConfig.disableNativeItemPhysics()) {
      ShieldImpactPhysics.get().applyTo(poseStack, arm, partialTicks);
    }

    // These two rotations turn the arm bone's frame into the item frame that the later grip and
    // tuning offsets are written in. Changing them moves every held item.
    poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(-90.0f)));
    poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(180.0f)));

    boolean hasSlimeBonePhysics = punchy.client.bedrockitems.BedrockItemSystem.get().hasSlimeBonePhysics(stack);
    // The in-hand slime state for this hand is reset only when the item has no slime physics, so
    // switching away from slime starts clean the next time slime is held.
    if (!isSlimeBall && !isSlimeBlock && !hasSlimeBonePhysics && !PunchyConfig.disableNativeItemPhysics()) {
      SlimeInHandPhysics.get().resetHand(interactionHand);
    }
    float side = isLeft ? -1f : 1f;
    // side mirrors the 1/16 (one pixel) X offset for the left hand. Y and Z are shared by both
    // hands.
    poseStack.translate(side / 16f, 0.125f, -0.625f);

    // When the paddle renderer draws the item, the call returns early. If it declines, the held
    // stack is rendered normally.
    if (!PunchyConfig.disableBoatFirstPersonAnimations()
      && BoatPaddleInHandRenderer.isActive(arm)
      && player.getVehicle() instanceof AbstractBoat boat) {
      if (arm == HumanoidArm.LEFT) {
        cancelBoatPaddleLeftHandRotation(playerModel, poseStack);
      }
      if (BoatPaddleInHandRenderer.renderInHandSpace(player, boat, arm, poseStack, buffer, combinedLight, partialTicks)) {
        poseStack.popPose();
        return;
      }
    }

    // The empty-hand check comes after the boat paddle, because the paddle can render with nothing
    // held. Every early return pops the pose pushed above.
    if (stack.isEmpty()) {
      poseStack.popPose();
      return;
    }

    // Geometric grip position
    Vector3f gripPos = geoGrip != null ? getGripPos(geoGrip, geoItem, isLeft) : null;
    // The animated grip offset is in pixel units; PIXEL_SCALE (1/16) turns it into blocks. For
    // example, 2 px becomes 0.125.
    if (geoGrip != null && gripPos != null) {
      Vector3f animPos = getAnimatedGripTranslation(geoGrip).mul(PIXEL_SCALE);
      gripPos = new Vector3f(gripPos).add(animPos);
    }
    applyGripTranslation(poseStack, gripPos);

    Vector3f tuningPivot = new Vector3f();
    Vector3f pivotFull = new Vector3f();
    if (effectiveTuning != null) {
      tuningPivot.set(effectiveTuning.pivotX, effectiveTuning.pivotY, effectiveTuning.pivotZ);
      pivotFull = getTuningPivot(effectiveTuning, isLeft);
    }

    applyGripLocalTransform(poseStack, geoGrip, pivotFull);

    Vector3f geoScale = getGeoItemScale(geoGrip, geoItem);
    poseStack.scale(geoScale.x, geoScale.y, geoScale.z);
    if (effectiveTuning != null && effectiveTuning.scale != 1f) {
      poseStack.scale(effectiveTuning.scale, effectiveTuning.scale, effectiveTuning.scale);
    }
    if (tuningPivot.x != 0f || tuningPivot.y != 0f || tuningPivot.z != 0f) {
      poseStack.translate(tuningPivot.x, tuningPivot.y, tuningPivot.z);
    }
    // markerPivot is the pivot part that is not already covered by the tuning translation above.
    // Pre-transform and physics rotate around it, so the pivot is not applied twice.
    Vector3f markerPivot = new Vector3f(pivotFull).sub(tuningPivot);
    // Pushed and popped so that the marker translation and the debug scale never reach the item
    // pose, while the held-block pivot still records the exact pivot location.
    if (effectiveTuning != null) {
      poseStack.pushPose();
      poseStack.translate(markerPivot.x, markerPivot.y, markerPivot.z);
      punchy.client.render.InHandBlockEntityRenderer.updateHeldPivot(
        player,
        arm,
        poseStack
      );
      boolean showWorkbenchPivot = punchy.client.tuning.TuningWorkbenchScreen.shouldRenderPivotMarker();
      if (punchy.client.debug.PunchyDebug.DEBUG_POSITION_ENABLED || showWorkbenchPivot) {
        // The debug stone is drawn at a tenth of the geo scale so it marks the pivot without
        // hiding the item.
        poseStack.scale(geoScale.x * 0.1f, geoScale.y * 0.1f, geoScale.z * 0.1f);
        submitVanillaItem(player, DEBUG_PIVOT_STACK, ItemDisplayContext.FIXED, poseStack, buffer, combinedLight);
      }
      if (showWorkbenchPivot) {
        renderPivotMarker(buffer, poseStack);
      }
      poseStack.popPose();
    }

    boolean legacyRotationOrder = ChestInHandRenderer.isChestStack(stack)
      || stack.is(net.minecraft.world.item.Items.PISTON)
      || stack.is(net.minecraft.world.item.Items.STICKY_PISTON);
    boolean pendulumHandSpace = effectiveTuning != null
      && effectiveTuning.physicsMode != null
      && effectiveTuning.physicsMode != ToolTuning.PhysicsMode.NONE
      && (effectiveTuning.physicsSettings == null
      || !java.lang.Boolean.FALSE.equals(effectiveTuning.physicsSettings.handSpace));
    boolean equipTransition = interactionHand == InteractionHand.MAIN_HAND
      ? HandEquipStateMachine.isMainHandEquipCycleInProgress()
      : HandEquipStateMachine.isOffhandEquipTransitionActive();
    boolean animationSuppressesPendulum = PunchyAnimationManager.POSE_HANDLER.isPendulumDisabled(partialTicks, arm);
    // During an equip transition the pendulum gets full influence, whatever the pose handler
    // reports.
    float pendulumInfluence = equipTransition
      ? 1.0f
      : PunchyAnimationManager.POSE_HANDLER.getPendulumInfluence(partialTicks, arm);
    if (PunchyClient.getHorseRidingStateMachine().isTimelineEffectActive("disable_arm_tuning", partialTicks)) {
      pendulumInfluence = 0.0f;
    }
    Matrix4f baseBeforeItem = new Matrix4f(poseStack.last().pose());
    Matrix4f finalPose = null;
    // Order matters here. In hand-space mode the pendulum is applied before the item rotation, so
    // the swing happens in hand axes. Otherwise it runs after the rotation and swings in the
    // item's own axes.
    if (pendulumHandSpace) {
      if (!PunchyConfig.disableNativeItemPhysics()) {
        PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot, effectiveTuning.physicsSettings, arm, partialTicks, pendulumInfluence, !animationSuppressesPendulum || equipTransition);
      }
      applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
    } else {
      applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
      if (!PunchyConfig.disableNativeItemPhysics()) {
        PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot, effectiveTuning.physicsSettings, arm, partialTicks, pendulumInfluence, !animationSuppressesPendulum || equipTransition);
      }
    }
    applyItemTranslation(poseStack, effectiveTuning, isLeft);
    // With native physics disabled, slime items fall through to the plain pose below.
    if (isSlimeBall) {
      if (!PunchyConfig.disableNativeItemPhysics()) {
        SlimeInHandPhysics.get().applySlimeBall(poseStack, interactionHand, partialTicks);
        finalPose = new Matrix4f(poseStack.last().pose());
      }
    } else if (isSlimeBlock && !PunchyConfig.disableNativeItemPhysics()) {
      SlimeInHandPhysics.get().applySlimeBlock(poseStack, interactionHand, partialTicks);
      finalPose = new Matrix4f(poseStack.last().pose());
    }
    if (finalPose == null) {
      finalPose = new Matrix4f(poseStack.last().pose());
    }

    ItemDisplayContext context = arm == HumanoidArm.RIGHT
        ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
        : ItemDisplayContext.THIRD_PERSON_LEFT_HAND;

    if (!PunchyConfig.disableBoatMinecartRaftModels()) {
      if (BoatInHandRenderer.isBoatStack(stack)
        && BoatInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight, null)) {
        poseStack.popPose();
        return;
      }
      if (MinecartInHandRenderer.isMinecartStack(stack)
        && MinecartInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight, null)) {
        poseStack.popPose();
        return;
      }
    }
    if (!PunchyConfig.disableChestModels()
      && ChestInHandRenderer.isChestStack(stack)
      && ChestInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight, null)) {
      poseStack.popPose();
      return;
    }
    if (punchy.client.render.InHandBlockEntityRenderer.renderIfSupported(stack, player, arm, poseStack, buffer, combinedLight, partialTicks)) {
      poseStack.popPose();
      return;
    }
    // Rebuilds the same item transform from baseBeforeItem with no pendulum or slime step, so it
    // differs from finalPose only by the physics.
    Matrix4f noPhysicsPose = new Matrix4f(baseBeforeItem);
    PoseStack tmp = new PoseStack();
    tmp.last().pose().set(noPhysicsPose);
    applyItemPreTransform(tmp, markerPivot, effectiveTuning, legacyRotationOrder);
    applyItemTranslation(tmp, effectiveTuning, isLeft);
    noPhysicsPose = new Matrix4f(tmp.last().pose());
    // Delta that maps the final physics pose back to the pose without physics: finalPose inverted
    // times noPhysicsPose, so finalPose * physicsRemoval equals noPhysicsPose. Pack renderers read
    // it to undo pendulum and slime motion on parts that must stay rigid.
    Matrix4f physicsRemoval = new Matrix4f(finalPose).invert().mul(noPhysicsPose);

    boolean usingItem = player.isUsingItem()
      && player.getUsedItemHand() == interactionHand
      && !punchy.client.state.UseItemStateMachine.shouldMaskVanillaHornUse(player, interactionHand);
    boolean keepPackModelRenderersOnUse = usingItem && (
      punchy.client.bedrockitems.BedrockItemSystem.get().hasConsumeModelPartsAnimation(stack)
        || punchy.client.bedrockitems.BedrockItemSystem.get().hasUseModelPartsAnimation(stack)
        || punchy.client.bedrockitems.BedrockItemSystem.get().hasUseStateModel(stack)
    );
    // While the item is in use, pack model renderers are skipped unless the pack defines a consume
    // or use animation or a use-state model, so vanilla use poses still show.
    boolean bypassPackModelRenderers = usingItem && !keepPackModelRenderersOnUse;
    punchy.client.bedrockitems.BedrockItemSystem.setCurrentPhysicsDelta(arm, physicsRemoval);
    // The physics delta is per-arm shared state. It must be cleared even if tryRenderItem throws
    // or returns early, or a stale delta would leak into the next item rendered in this arm.
    try {
      if (!bypassPackModelRenderers && punchy.client.bedrockitems.BedrockItemSystem.get().tryRenderItem(
        stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) {
        poseStack.popPose();
        return;
      }
    } finally {
      punchy.client.bedrockitems.BedrockItemSystem.clearCurrentPhysicsDelta(arm);
    }

    if (!bypassPackModelRenderers && ModelPartsSystem.get().tryRenderItem(stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) {
      poseStack.popPose();
      return;
    }

    boolean prevNeutralize = shouldNeutralizeUseTransforms();

    // Filled maps use the vanilla map renderer instead of the item model, then still emit
    // particles at the map's pose.
    if (isFunctionalMap(player, stack)) {
      ((ItemInHandRendererInvoker) handRenderer).punchy$renderMap(poseStack, buffer, combinedLight, stack, arm == player.getMainArm(), handsAndItemsState);
      Matrix4f particleRoot = new Matrix4f(poseStack.last().pose());
      ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
      ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRoot);
      ModelPartsParticleSystem.emitDefinitionForItemRender(Minecraft.getInstance(), arm, particleRoot, ToolTuning.getParticleEmitters(stack));
      ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, combinedLight);
      poseStack.popPose();
      return;
    }

    // Spears and tridents keep the context that is passed in. Every other item may be swapped to
    // its first-person display transform.
    setForceVanillaDisplay(!isSpearStack(stack));
    setNeutralizeUseTransforms(usingItem);
    Matrix4f particleBaseRoot = new Matrix4f(poseStack.last().pose());
    // The forced-display and neutralize flags are global toggles. The finally block restores them
    // so a failing submit cannot leave later renders forced into first-person display or with use
    // transforms neutralized.
    try {
      context = submitVanillaItem(player, stack, context, poseStack, buffer, combinedLight);
    } finally {
      setForceVanillaDisplay(false);
      setNeutralizeUseTransforms(prevNeutralize);
    }
    Matrix4f particleRoot = resolveVanillaItemParticleRoot(player, stack, context, particleBaseRoot, isLeft);
    ModelPartsParticleSystem.setRenderRoot(arm, particleRoot);
    ModelPartsParticleSystem.setExactInHandGhostRoot(arm, particleRoot);
    ModelPartsParticleSystem.emitDefinitionForItemRender(Minecraft.getInstance(), arm, particleRoot, ToolTuning.getParticleEmitters(stack));
    ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, combinedLight);
    poseStack.popPose();
}

  private static ItemDisplayContext submitVanillaItem(
    LocalPlayer player,
    ItemStack stack,
    ItemDisplayContext context,
    PoseStack poseStack,
    SubmitNodeCollector buffer,
    int combinedLight
  ) {
    Minecraft minecraft = Minecraft.getInstance();
    ItemModelResolver resolver = minecraft == null ? null : minecraft.getItemModelResolver();
    if (resolver == null || player == null || stack == null || stack.isEmpty()) {
      return context;
    }
    context = resolveHeldItemDisplayContext(resolver, player, stack, context);
    ItemStackRenderState itemRenderState = new ItemStackRenderState();
    resolver.updateForLiving(itemRenderState, stack, context, player);
    itemRenderState.submit(poseStack, buffer, combinedLight, OverlayTexture.NO_OVERLAY, 0);
    return context;
  }

  private static ItemDisplayContext resolveHeldItemDisplayContext(
    ItemModelResolver resolver,
    LocalPlayer player,
    ItemStack stack,
    ItemDisplayContext context
  ) {
    if (!shouldForceVanillaDisplay()) {
      return context;
    }
    // Only third-person hand contexts are swapped. Any other context passes through unchanged.
    if (context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
      && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
      return context;
    }
    if (player == null || stack == null || stack.isEmpty() || stack.getItem() instanceof TridentItem) {
      return context;
    }
    // The stack currently being used keeps its third-person context, so use poses are not
    // replaced.
    if (player.isUsingItem() && ItemStack.isSameItemSameComponents(stack, player.getUseItem())) {
      return context;
    }
    punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(
      stack,
      punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
    );
    // Ingredients and food, which is also the fallback kind, never switch display context.
    if (kind == punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
      || kind == punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind.FOOD) {
      return context;
    }

    ItemDisplayContext firstPersonContext = context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
      ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
      : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
    ItemStackRenderState thirdPersonState = new ItemStackRenderState();
    ItemStackRenderState firstPersonState = new ItemStackRenderState();
    resolver.updateForLiving(thirdPersonState, stack, context, player);
    resolver.updateForLiving(firstPersonState, stack, firstPersonContext, player);

    Vector3f thirdPersonUp = getItemTransformUp(resolveItemTransform(thirdPersonState));
    Vector3f firstPersonUp = getItemTransformUp(resolveItemTransform(firstPersonState));
    if (thirdPersonUp == null || firstPersonUp == null) {
      return context;
    }
    // Item transforms are applied with rotation X then Y then Z, so the up vector is world +Y
    // carried through that rotation; a dot product below 0.6 means the two up vectors differ by
    // more than about 53 degrees, and only then is the first-person context used.
    return thirdPersonUp.dot(firstPersonUp) < 0.6f
      ? firstPersonContext
      : context;
  }

  /**
   * Returns null when there is no transform or no rotation, and callers then keep the original
   * context. The zero-length guard only avoids dividing by zero.
   */
  private static Vector3f getItemTransformUp(ItemTransform transform) {
    if (transform == null) {
      return null;
    }
    Vector3fc rotationDegrees = transform.rotation();
    if (rotationDegrees == null) {
      return null;
    }
    Matrix3f rotation = new Matrix3f()
      .rotateX((float) Math.toRadians(rotationDegrees.x()))
      .rotateY((float) Math.toRadians(rotationDegrees.y()))
      .rotateZ((float) Math.toRadians(rotationDegrees.z()));
    Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
    rotation.transform(up);
    return up.lengthSquared() > 0.0f ? up.normalize() : up;
  }
}
