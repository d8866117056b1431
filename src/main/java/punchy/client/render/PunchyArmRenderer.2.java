package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

import punchy.client.PunchyClient;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.debug.PunchyDebug;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.OffhandVisualState;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SkinLayersCompat;
import punchy.config.PunchyConfig;

public class PunchyArmRenderer {
    private static int offhandLowerExitDelayFrames = 0;
    private static int offhandHideAfterLowerFrames = 0;
    private static boolean lastOffhandEmptyForLower = true;
    private static int offhandAwaitHandInFrames = 0;
    private static boolean lastOffhandHasItemForLower = false;
    private static int offhandAwaitHandOutFrames = 0;
    private static boolean lastDualHandedForHide = false;
    private static boolean hideOffhandAfterDualExit = false;
    private static int hideOffhandAfterDualFrames = 0;
    private static boolean keepEmptyOffhandVisibleForFlight = false;
    private static boolean flightOffhandLandingHideRequested = false;
    private static volatile boolean FIRSTPERSON_HIDE;

    public static void renderFirstPerson(FirstPersonHandsAndItemsRenderer handRenderer, LocalPlayer player, float partialTicks,
                                         PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight,
                                         FirstPersonHandsAndItemsRenderState handsAndItemsState) {
        if (player == null || handRenderer == null) return;
        if (!PunchyConfig.isModEnabled()) return;
        MovementStateMachine.get().updateLegacyJumpLandingFrame(player);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            PendulumPhysics.get().updateFrame(player, partialTicks);
            SlimeInHandPhysics.get().updateFrame(player);
        }
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.getCameraType().isFirstPerson()) return;
        if (FIRSTPERSON_HIDE || FirstPersonModelCompat.shouldHideHands()) return;

        AvatarRenderer playerRenderer = (AvatarRenderer) mc.getEntityRenderDispatcher().getRenderer(player);
        AvatarRenderState renderState = playerRenderer.createRenderState();
        playerRenderer.extractRenderState(player, renderState, partialTicks);
        PlayerModel playerModel = getFirstPersonModel(player.getSkin().model());

        // The geo is reloaded whenever neither camera part is present, since the camera transform
        // below depends on one of them.
        if (SimpleBedrockGeo.loadedParts.isEmpty()
                || (!SimpleBedrockGeo.loadedParts.containsKey("camera_animation")
                && !SimpleBedrockGeo.loadedParts.containsKey("camera"))) {
            Identifier playerGeoId = Identifier.fromNamespaceAndPath("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }

        poseStack.pushPose();
        // Rotates the whole first-person scene 180 degrees about Z before any arm or item
        // transform. This pose is pushed here and popped at the end of the method.
        poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(180)));

        applyCameraAnimationCompensation(poseStack);
        // The pose is reset every frame and everything except the arms is hidden; the sleeves are
        // handled separately further down.
        playerModel.resetPose();
        playerModel.body.visible = false;
        playerModel.head.visible = false;
        playerModel.hat.visible = false;
        playerModel.leftLeg.visible = false;
        playerModel.rightLeg.visible = false;
        playerModel.jacket.visible = false;
        playerModel.leftPants.visible = false;
        playerModel.rightPants.visible = false;

        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        HumanoidArm offArm = mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        ItemStack visualOffhandStack = HandEquipStateMachine.getVisualOffhandStack(player);
        boolean hasOffhandItem = !visualOffhandStack.isEmpty();
        boolean offhandOverrideActive = PunchyAnimationManager.isEquipOverrideActive(offArm);
        boolean effectiveOffhandVisualActive = hasOffhandItem
            || offhandOverrideActive
            || HandEquipStateMachine.isOffhandEquipTransitionActive();
        boolean offhandOverrideRenderable = PunchyAnimationManager.hasRenderableEquipOverride(offArm)
            || PunchyAnimationManager.hasRenderableAnimationItemOverride(offArm);
        boolean currentOffhandEmpty = !hasOffhandItem && !offhandOverrideActive;
        boolean actualFlightActive = isActualFlightActive(player);
        boolean elytraEquipped = hasEquippedElytra(player);

        // Without an elytra and outside flight there is nothing to keep visible, so any leftover
        // flight latch is cleared before the branches below read it.
        if (!elytraEquipped && !actualFlightActive) {
            resetFlightOffhandState();
        }

        // Flight latch: holding an item clears it; flying with an empty offhand sets it; the first
        // grounded frame afterwards requests one landing hide and records that, so the request is
        // sent once per landing rather than every frame.
        if (!currentOffhandEmpty) {
            resetFlightOffhandState();
        } else if (actualFlightActive) {
            keepEmptyOffhandVisibleForFlight = true;
            flightOffhandLandingHideRequested = false;
        } else if (keepEmptyOffhandVisibleForFlight && player.onGround() && !flightOffhandLandingHideRequested) {
            HandEquipStateMachine.requestFlightOffhandLandingHide(player);
            keepEmptyOffhandVisibleForFlight = false;
            flightOffhandLandingHideRequested = true;
        } else if (!keepEmptyOffhandVisibleForFlight) {
            flightOffhandLandingHideRequested = false;
        }

        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean exactHandOutActive = PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && activeClip != null
            && (PunchyAnimationManager.isClipNamed(activeClip, "hand_out")
            || activeClip.getName() != null && activeClip.getName().startsWith("hand_out_"));
        boolean handInStateActive = "hand_in".equals(HandEquipStateMachine.getActiveType());
        boolean handOutActive = HandEquipStateMachine.shouldTreatHandOutActive();
        boolean offhandRemovalHandOutActive = HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds();
        boolean hideIncomingOffhandBeforeHandIn = HandEquipStateMachine.shouldHideIncomingOffhandUntilHandInStarts(player);

        PoseHandler.ArmPoseOwnership swimPose = PunchyAnimationManager.SWIM_HANDLER.resolveArmPoseOwnership(offArm, partialTicks);
        boolean dualEffectActive =
            PunchyAnimationManager.POSE_HANDLER.isDualHandedPoseActive(partialTicks);
        boolean ridingDualHanded = PunchyClient.getHorseRidingStateMachine().isDualHandedActive(partialTicks);
        boolean dualHanded = dualEffectActive || swimPose.dualHanded() || ridingDualHanded;
        boolean hideOffhandIfEmpty = PunchyAnimationManager.isOffhandHiddenIfEmptyActive(partialTicks);
        boolean suppressOffhand = PunchyClient.shouldSuppressOffhandRender(player);
        if (dualHanded) suppressOffhand = false;
        // After landing from flight, an empty offhand stays drawn while the requested hand-out or
        // an equip transition is still running, so the arm leaves through the animation instead of
        // vanishing.
        boolean keepEmptyOffhandVisibleAfterFlight = flightOffhandLandingHideRequested
            && (HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
            || HandEquipStateMachine.isOffhandEquipTransitionActive());
        boolean hideEmptyOffhandForFlightLanding = flightOffhandLandingHideRequested
            && !actualFlightActive
            && player.onGround()
            && currentOffhandEmpty;
        boolean keepFlightPoseOffhandVisible = (actualFlightActive || keepEmptyOffhandVisibleForFlight && !player.onGround())
            && !hideEmptyOffhandForFlightLanding;
        // Once landed with no pending hand-out or equip transition, the flight latch is dropped
        // here, so the next frame no longer treats the empty offhand as flight-visible.
        if (keepEmptyOffhandVisibleForFlight && !actualFlightActive && player.onGround() && !keepEmptyOffhandVisibleAfterFlight) {
            resetFlightOffhandState();
        }

        boolean renderOffhandArm = (effectiveOffhandVisualActive || keepFlightPoseOffhandVisible || keepEmptyOffhandVisibleAfterFlight) && !suppressOffhand;
        boolean renderOffhandItem = (hasOffhandItem || offhandOverrideRenderable) && !suppressOffhand;
        boolean renderSuppressedOffhand = suppressOffhand && currentOffhandEmpty && !offhandOverrideRenderable;
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }

        boolean offhandInUse = player.isUsingItem()
            && player.getUsedItemHand() == resolveHand(player, offArm);
        boolean usingSpyglass = isUsingSpyglass(player);
        boolean anyAnimationPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying()
            || PunchyAnimationManager.SWIM_HANDLER.isPlaying();
        boolean keepEmptyOffhandVisibleForSprint = currentOffhandEmpty
            && MovementStateMachine.get().isSprintSwingActive()
            && !dualHanded
            && !offhandInUse
            && !handOutActive
            && !handInStateActive
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !hideEmptyOffhandForFlightLanding;

        // Leaving a dual-handed pose with an empty offhand starts a 3-frame hide, so the offhand
        // arm does not pop in for a few frames as the dual pose releases it.
        if (lastDualHandedForHide && !dualHanded && currentOffhandEmpty) {
            hideOffhandAfterDualExit = true;
            hideOffhandAfterDualFrames = 3;
        }
        // Re-entering a dual-handed pose cancels the pending hide; otherwise the counter runs down
        // and the flag clears once it reaches zero.
        if (dualHanded) {
            hideOffhandAfterDualExit = false;
            hideOffhandAfterDualFrames = 0;
        } else if (hideOffhandAfterDualFrames > 0) {
            hideOffhandAfterDualFrames--;
        } else {
            hideOffhandAfterDualExit = false;
        }
        boolean hideOffhandOnDualExit = !dualHanded && (hideOffhandAfterDualExit || hideOffhandAfterDualFrames > 0);

        // Edge detectors: empty to holding starts a 5-frame wait for hand-in, holding to empty
        // starts a 5-frame wait for hand-out. Each last-state flag is updated right after its
        // check, so the edge fires on one frame only.
        if (lastOffhandEmptyForLower && !currentOffhandEmpty) {
            offhandAwaitHandInFrames = 5;
        }
        lastOffhandEmptyForLower = currentOffhandEmpty;

        if (lastOffhandHasItemForLower && currentOffhandEmpty) {
            offhandAwaitHandOutFrames = 5;
        }
        lastOffhandHasItemForLower = !currentOffhandEmpty;

        // A running animation has taken over, so both waits are cancelled. Otherwise only one
        // counter ticks per frame, hand-in first, so a pending hand-out wait only starts counting
        // after the hand-in wait is done.
        if (anyAnimationPlaying) {
            offhandAwaitHandInFrames = 0;
            offhandAwaitHandOutFrames = 0;
        } else if (offhandAwaitHandInFrames > 0) {
            offhandAwaitHandInFrames--;
        } else if (offhandAwaitHandOutFrames > 0) {
            offhandAwaitHandOutFrames--;
        }
        // While the lowered condition holds, the exit delay stays at 3; when it stops holding, the
        // arm stays lowered for up to 3 more frames with no animation playing before it switches
        // state.
        boolean baseLowerOffhand = currentOffhandEmpty && !dualHanded && !offhandInUse && !anyAnimationPlaying;
        if (!currentOffhandEmpty) {
            offhandLowerExitDelayFrames = 0;
        } else if (baseLowerOffhand) {
            offhandLowerExitDelayFrames = 3;
        } else if (!anyAnimationPlaying && offhandLowerExitDelayFrames > 0) {
            offhandLowerExitDelayFrames--;
        }
        boolean awaitingHandIn = !currentOffhandEmpty && offhandAwaitHandInFrames > 0 && !anyAnimationPlaying;
        boolean awaitingHandOut = currentOffhandEmpty && offhandAwaitHandOutFrames > 0 && !anyAnimationPlaying;
        boolean keepEmptyOffhandVisibleForHandOut = currentOffhandEmpty
            && !dualHanded
            && (exactHandOutActive || offhandRemovalHandOutActive);
        boolean effectiveRenderSuppressedOffhand = renderSuppressedOffhand && !keepEmptyOffhandVisibleForHandOut;
        boolean lowerOffhand = !hideEmptyOffhandForFlightLanding
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !keepEmptyOffhandVisibleForSprint
            && !handOutActive
            && !handInStateActive
            && !dualHanded
            && !anyAnimationPlaying
            && (baseLowerOffhand || offhandLowerExitDelayFrames > 0 || awaitingHandIn || awaitingHandOut);
        boolean loweredOffhandActive = currentOffhandEmpty && (effectiveRenderSuppressedOffhand || lowerOffhand);
        boolean hideLoweredOffhandTransiently = currentOffhandEmpty
            && !keepEmptyOffhandVisibleForHandOut
            && (effectiveRenderSuppressedOffhand || awaitingHandIn || awaitingHandOut || hideOffhandOnDualExit);
        // Counts how long the empty offhand has been lowered, capped at 6. The arm is hidden once
        // it reaches 6, or at once for the transient cases, which also set it straight to 6.
        // Holding an item resets it to 0.
        if (!currentOffhandEmpty) {
            offhandHideAfterLowerFrames = 0;
        } else if (hideLoweredOffhandTransiently) {
            offhandHideAfterLowerFrames = 6;
        } else if (loweredOffhandActive) {
            offhandHideAfterLowerFrames = Math.min(6, offhandHideAfterLowerFrames + 1);
        }
        boolean hideLoweredOffhandArm = loweredOffhandActive
            && (hideLoweredOffhandTransiently || offhandHideAfterLowerFrames >= 6);
        // A lowered or suppressed empty offhand never shows an item, and its arm stays visible
        // only until the hide rule above takes effect, unless a hand-out is still playing.
        if (effectiveRenderSuppressedOffhand || lowerOffhand) {
            renderOffhandArm = keepEmptyOffhandVisibleForHandOut || !hideLoweredOffhandArm;
            renderOffhandItem = false;
        }
        if (keepEmptyOffhandVisibleForSprint) {
            renderOffhandArm = true;
            renderOffhandItem = false;
        }
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }

        // The main arm and its item are always drawn at this stage; the offhand side follows the
        // flags above. Both sides are rebuilt this way after any later change to the offhand
        // flags.
        boolean renderRightArm = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandArm);
        boolean renderLeftArm = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandArm);
        boolean renderRightItem = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandItem);
        boolean renderLeftItem = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandItem);

        // During a vanilla hand-out window that hand is left to the vanilla renderer, so this
        // renderer hides its own arm and item on that side to avoid drawing it twice.
        boolean vanillaMainWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.MAIN_HAND);
        boolean vanillaOffWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(InteractionHand.OFF_HAND);
        if (vanillaMainWindow) {
            if (mainRight) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        if (vanillaOffWindow) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }

        // Blacklisted hands are hidden, except when a dual-handed animation needs the arm. Even
        // then the item shows only if it is force-shown.
        boolean disableRightHand = isBlacklistedForArm(player, HumanoidArm.RIGHT);
        boolean disableLeftHand = isBlacklistedForArm(player, HumanoidArm.LEFT);
        boolean keepRightArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, resolveHand(player, HumanoidArm.RIGHT));
        boolean keepLeftArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, resolveHand(player, HumanoidArm.LEFT));
        boolean forceShowRightItem = PunchyAnimationManager.isItemForceShown(HumanoidArm.RIGHT);
        boolean forceShowLeftItem = PunchyAnimationManager.isItemForceShown(HumanoidArm.LEFT);
        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }

        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }

        // A swim stroke or boat paddle on the offhand forces it visible and overrides the lowering
        // and hiding decided above; the per-side flags are recomputed from the offhand flags.
        boolean keepOffhandVisibleForSwim = false;
        if (!suppressOffhand && PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            HumanoidArm swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == offArm) {
                keepOffhandVisibleForSwim = true;
                renderOffhandArm = true;
                renderOffhandItem = true;
                renderRightArm = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandArm);
                renderLeftArm = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandArm);
                renderRightItem = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandItem);
                renderLeftItem = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandItem);
            }
        }

        // Keep the offhand arm and item visible while it paddles a boat.
        if (!suppressOffhand && BoatPaddleInHandRenderer.isActive(offArm)) {
            renderOffhandArm = true;
            renderOffhandItem = true;
            renderRightArm = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandArm);
            renderLeftArm = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandArm);
            renderRightItem = mainRight || (offArm == HumanoidArm.RIGHT && renderOffhandItem);
            renderLeftItem = !mainRight || (offArm == HumanoidArm.LEFT && renderOffhandItem);
        }

        // A dual-handed pose shows both arms; items are added only when the offhand is not
        // suppressed.
        if (dualHanded) {
            renderRightArm = true;
            renderLeftArm = true;
            if (!suppressOffhand) {
                renderRightItem = true;
                renderLeftItem = true;
            }
        }
        if (hideOffhandOnDualExit) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // An empty offhand is hidden unless one of the listed reasons keeps it; this runs after
        // the swim, boat and dual overrides so that those reasons can win.
        if (currentOffhandEmpty
            && !keepOffhandVisibleForSwim
            && !hideEmptyOffhandForFlightLanding
            && !keepFlightPoseOffhandVisible
            && !keepEmptyOffhandVisibleAfterFlight
            && !dualHanded
            && !keepEmptyOffhandVisibleForHandOut) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // An item that has arrived but whose hand-in animation has not started yet is hidden, so
        // it does not appear before the animation plays.
        if (!hideEmptyOffhandForFlightLanding && !keepFlightPoseOffhandVisible && hideIncomingOffhandBeforeHandIn) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }

        // The blacklist, vanilla window and spyglass rules are applied a second time because the
        // overrides above can turn hands back on; they must win over those overrides.
        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }

        if (vanillaMainWindow) {
            if (mainRight) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        if (vanillaOffWindow) {
            if (offArm == HumanoidArm.RIGHT) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }

        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }

        PoseHandler.ArmPoseOwnership offhandPose = PunchyAnimationManager.POSE_HANDLER.resolveArmPoseOwnership(offArm, partialTicks);
        // The pose owns an empty offhand only for dual-handed clips or during an equip transition,
        // so a single-hand clip alone does not force an empty arm into view.
        boolean poseOwnsOffhand =
            (offhandPose.ownsArm() && (!currentOffhandEmpty || offhandPose.dualHanded() || HandEquipStateMachine.isOffhandEquipTransitionActive()))
                || swimPose.ownsArm()
                || ridingDualHanded;
        boolean flightOffhandVisible = keepFlightPoseOffhandVisible || keepEmptyOffhandVisibleAfterFlight;
        OffhandVisualState.Snapshot offhandVisual = OffhandVisualState.resolve(new OffhandVisualState.Inputs(
            hasOffhandItem,
            offhandOverrideRenderable,
            poseOwnsOffhand,
            dualHanded,
            flightOffhandVisible,
            suppressOffhand,
            hideIncomingOffhandBeforeHandIn,
            hideOffhandIfEmpty,
            hideEmptyOffhandForFlightLanding
        ));

        // The offhand visibility resolver has the final say on the offhand side, except when a
        // spyglass, the vanilla off window or a blacklist already decided that side.
        if (!usingSpyglass && !vanillaOffWindow) {
            if (offArm == HumanoidArm.RIGHT && !disableRightHand) {
                renderRightArm = offhandVisual.renderArm();
                renderRightItem = offhandVisual.renderItem();
            } else if (offArm == HumanoidArm.LEFT && !disableLeftHand) {
                renderLeftArm = offhandVisual.renderArm();
                renderLeftItem = offhandVisual.renderItem();
            }
        }

        playerModel.rightArm.visible = renderRightArm;
        playerModel.leftArm.visible = renderLeftArm;
        // Sleeves stay hidden until the arm transforms are copied, and then follow the arm
        // visibility.
        playerModel.rightSleeve.visible = false;
        playerModel.leftSleeve.visible = false;

        ModelPart cameraAnimPart = SimpleBedrockGeo.loadedParts.get("camera_animation");
        ModelPart cameraPart = SimpleBedrockGeo.loadedParts.get("camera");
        // Without a camera_animation part the plain camera part stands in, so both animation
        // passes drive the same part.
        if (cameraAnimPart == null) cameraAnimPart = cameraPart;
        ModelPart bodyPart = SimpleBedrockGeo.loadedParts.get("body");
        ModelPart geoRightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        ModelPart geoLeftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        ModelPart geoRightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        ModelPart geoLeftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        ModelPart geoRightGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_right");
        ModelPart geoLeftGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_left");

        // Animated parts are reset to their rest pose before the handlers apply this frame's
        // transforms, so transforms do not pile up from frame to frame.
        resetAnimatedPartPose(cameraAnimPart);
        if (cameraPart != cameraAnimPart) resetAnimatedPartPose(cameraPart);
        resetAnimatedPartPose(bodyPart);
        resetAnimatedPartPose(geoRightArm);
        resetAnimatedPartPose(geoLeftArm);
        resetAnimatedPartPose(geoRightItem);
        resetAnimatedPartPose(geoLeftItem);
        resetAnimatedPartPose(geoRightGrip);
        resetAnimatedPartPose(geoLeftGrip);

        Map<String, ModelPart> geoMap = new HashMap<>();
        if (cameraAnimPart != null) geoMap.put("camera_animation", cameraAnimPart);
        if (cameraPart != null) geoMap.put("camera", cameraPart);
        if (bodyPart != null) geoMap.put("body", bodyPart);
        if (geoRightArm != null) geoMap.put("right_arm", geoRightArm);
        if (geoLeftArm != null) geoMap.put("left_arm", geoLeftArm);
        if (geoRightItem != null) geoMap.put("item_right", geoRightItem);
        if (geoLeftItem != null) geoMap.put("item_left", geoLeftItem);
        if (geoRightGrip != null) geoMap.put("itemgrip_right", geoRightGrip);
        if (geoLeftGrip != null) geoMap.put("itemgrip_left", geoLeftGrip);

        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTicks, false);
        }

        clearBoatPaddleProxyItemSide(player, geoRightItem, geoRightGrip, HumanoidArm.RIGHT);
        clearBoatPaddleProxyItemSide(player, geoLeftItem, geoLeftGrip, HumanoidArm.LEFT);

        // Apply mount camera motion to the camera part, then record the resulting camera animation state.
        PunchyClient.getHorseRidingStateMachine().applyMountCameraToPart(cameraPart, partialTicks);
        CameraAnimationState.update(cameraPart);
        Matrix4f cameraLocal = getLocalMatrix(cameraPart);
        Matrix4f bodyLocal = getLocalMatrix(bodyPart);

        // rootWorld starts as the identity matrix and is the camera local matrix times the body
        // local matrix; a missing part contributes nothing. The crawl, look-down and look-offset
        // adjustments are then applied on top.
        Matrix4f rootWorld = new Matrix4f();
        if (cameraLocal != null) rootWorld.set(cameraLocal);
        if (bodyLocal != null) rootWorld.mul(bodyLocal);
        applyCrawlCameraDecouple(rootWorld, player);
        applyCompatLookDownPitchDecouple(rootWorld, player);
        applyCameraLookOffset(rootWorld, partialTicks);

        applyGeoArmToPlayer(playerModel.rightArm, geoRightArm, rootWorld, player, HumanoidArm.RIGHT, partialTicks);
        applyGeoArmToPlayer(playerModel.leftArm, geoLeftArm, rootWorld, player, HumanoidArm.LEFT, partialTicks);
        clearExplicitTransform(playerModel.rightSleeve);
        clearExplicitTransform(playerModel.leftSleeve);
        playerModel.rightSleeve.visible = renderRightArm;
        playerModel.leftSleeve.visible = renderLeftArm;

        if (PunchyDebug.DEBUG_POSITION_ENABLED) {
            // Debug offsets are given in model pixels, and 0.0625 is 1/16 of a block; for example
            // POS_X = 8 moves the scene half a block.
            poseStack.translate(
                    PunchyDebug.POS_X * 0.0625f,
                    PunchyDebug.POS_Y * 0.0625f,
                    PunchyDebug.POS_Z * 0.0625f
            );
            poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(PunchyDebug.ROT_X)));
            poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(PunchyDebug.ROT_Y)));
            poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(PunchyDebug.ROT_Z)));
        }

        Identifier texture = playerRenderer.getTextureLocation(renderState);
        boolean slim = player.getSkin().model() == PlayerModelType.SLIM;
        SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim, renderLeftArm, renderRightArm);

        if (renderLeftArm) {
            renderArm(playerModel, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight, texture, slim, partialTicks);
        }
        if (renderRightArm) {
            renderArm(playerModel, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight, texture, slim, partialTicks);
        }
        if (PunchyConfig.renderArmorArmsFP() && renderLeftArm) {
            renderArmArmor(playerRenderer, renderState, playerModel, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight);
        }
        if (PunchyConfig.renderArmorArmsFP() && renderRightArm) {
            renderArmArmor(playerRenderer, renderState, playerModel, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight);
        }
        if (renderLeftItem) {
            renderItemInHand(handRenderer, playerModel, renderState, player, HumanoidArm.LEFT, poseStack, buffer, combinedLight, rootWorld, geoLeftArm, geoLeftItem, geoLeftGrip, partialTicks, handsAndItemsState);
        }
        if (renderRightItem) {
            renderItemInHand(handRenderer, playerModel, renderState, player, HumanoidArm.RIGHT, poseStack, buffer, combinedLight, rootWorld, geoRightArm, geoRightItem, geoRightGrip, partialTicks, handsAndItemsState);
        }

        poseStack.popPose();
    }
}
