package punchy.client.animation;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import punchy.client.animation.data.AnimationClip;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.InspectActionTracker;
import punchy.config.PunchyConfig;

/**
 * Owns the first-person clips and the two handlers that play them: {@link #POSE_HANDLER} for
 * actions (inspect, equip, putting out fire) and {@link #SWIM_HANDLER} for the movement layer
 * (swimming, falling in water, crawling, climbing), which the renderer applies on top.
 */
public final class PunchyAnimationManager {

    public static final PoseHandler POSE_HANDLER = new PoseHandler();
    public static final PoseHandler SWIM_HANDLER = new PoseHandler();

    /** The {@code swimming} clip; the renderer compares clips by identity. */
    public static AnimationClip SWIMING_CLIP;
    /** The {@code falling_in_water} clip. */
    public static AnimationClip FALLING_IN_WATER_CLIP;

    /** Clips by name, from every {@code assets/punchy/animations/*.json} of the loaded packs. */
    private static Map<String, AnimationClip> clips = Map.of();

    private PunchyAnimationManager() {}

    /** Reloads every clip with the new resources. */
    public static void reload(ResourceManager resourceManager) {
        // Clips are parsed into a fresh map that replaces the old one only after every file is
        // read, so lookups during the loop still see the previous set.
        Map<String, AnimationClip> loaded = new HashMap<>();
        Map<Identifier, Resource> files = resourceManager.listResources("animations",
                id -> id.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
            // listResources returns the animations folder of every namespace; only the mod's own
            // namespace supplies clips.
            if (!"punchy".equals(file.getKey().getNamespace())) {
                continue;
            }
            try (Reader reader = new InputStreamReader(file.getValue().open(), StandardCharsets.UTF_8)) {
                AnimationClip.parseFile(JsonParser.parseReader(reader).getAsJsonObject(), loaded);
            } catch (IOException | RuntimeException e) {
                // A broken file only loses its own clips; the others still load.
            }
        }
        clips = loaded;
        // These fields are refreshed with the map and are null when no pack has a clip of that
        // name; selectMovementClip then returns null and the movement layer stops.
        SWIMING_CLIP = loaded.get("swimming");
        FALLING_IN_WATER_CLIP = loaded.get("falling_in_water");
    }

    /**
     * Plays a clip by name on the pose handler (see {@link PoseHandler#play}). The equip state
     * machine starts hand_in/hand_out this way, with the stack the arm shows meanwhile.
     *
     * @return false when no clip has that name
     */
    public static boolean play(String clipName, HumanoidArm arm, ItemStack shownStack) {
        AnimationClip clip = clips.get(clipName);
        if (clip == null) {
            return false;
        }
        POSE_HANDLER.play(clip, arm, shownStack);
        return true;
    }

    /** Client tick: turns the player's state and recorded actions into clips, then advances. */
    public static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        if (player != null) {
            // The inspect request is handled before the fire check, so that check sees whatever
            // clip the pose handler holds afterwards.
            if (InspectActionTracker.consume()) {
                play("inspect", player.getMainArm(), ItemStack.EMPTY);
            }
            // While burning, the flames are patted out over and over, whenever no other action
            // plays.
            if (player.isOnFire() && POSE_HANDLER.getCurrentClip() == null) {
                play("put_out_fire", null, ItemStack.EMPTY);
            }
            // The movement layer is chosen again every tick; when no movement applies, it is
            // stopped.
            AnimationClip movement = selectMovementClip(player);
            if (movement == null) {
                SWIM_HANDLER.stop();
            } else {
                // A held item keeps its pose: the movement then only takes the off arm.
                SWIM_HANDLER.play(movement, player.getMainHandItem().isEmpty() ? null : player.getMainArm().getOpposite(),
                        ItemStack.EMPTY);
            }
        }
        // Both handlers advance even without a player.
        POSE_HANDLER.tick();
        SWIM_HANDLER.tick();
    }

    private static AnimationClip selectMovementClip(LocalPlayer player) {
        // Order matters: a swimming player is also in water and off the ground, so swimming is
        // tested first, and both water cases come before crawling and climbing.
        if (player.isSwimming()) {
            return SWIMING_CLIP;
        }
        if (player.isInWater() && !player.onGround()) {
            return FALLING_IN_WATER_CLIP;
        }
        if (player.isVisuallyCrawling()) {
            // Looked up by name each call; a missing clip gives null, which stops the movement
            // layer.
            return clips.get("crawl");
        }
        if (player.onClimbable() && !player.onGround()) {
            return clips.get("climb");
        }
        return null;
    }

    public static boolean isClipNamed(AnimationClip clip, String name) {
        return clip != null && name.equals(clip.getName());
    }

    /** Whether the clip needs both arms at that clip time (seconds). */
    public static boolean isDualHandedActive(AnimationClip clip, float clipTime) {
        return clip != null && clip.isDualHandedAt(clipTime);
    }

    private static boolean isEquipClip(AnimationClip clip) {
        return isClipNamed(clip, "hand_in") || isClipNamed(clip, "hand_out");
    }

    /** Whether the pose handler owns the arm at the last tick. */
    private static boolean poseOwnsArm(HumanoidArm arm) {
        // A partial tick of 1.0 reads the state at the end of the last tick, so every caller in a
        // frame gets the same answer.
        return POSE_HANDLER.resolveArmPoseOwnership(arm, 1.0f).ownsArm();
    }

    /** An equip clip is moving that arm, so it counts as showing something even when empty. */
    public static boolean isEquipOverrideActive(HumanoidArm arm) {
        return isEquipClip(POSE_HANDLER.getCurrentClip()) && poseOwnsArm(arm);
    }

    /** The equip clip on that arm shows a stack (e.g. the item being put away). */
    public static boolean hasRenderableEquipOverride(HumanoidArm arm) {
        return isEquipOverrideActive(arm) && !POSE_HANDLER.getShownStack().isEmpty();
    }

    /** The clip on that arm brings its own item ({@code override_item}). */
    public static boolean hasRenderableAnimationItemOverride(HumanoidArm arm) {
        AnimationClip clip = POSE_HANDLER.getCurrentClip();
        // An id that resolves to air gives an empty stack, so it counts as no override.
        return clip != null && clip.getOverrideItem() != null
                && !new ItemStack(clip.getOverrideItem()).isEmpty() && poseOwnsArm(arm);
    }

    /** The stack to draw in that arm: what the playing clip shows there, otherwise {@code base}. */
    public static ItemStack resolveRenderStack(LocalPlayer player, HumanoidArm arm, ItemStack base) {
        if (!poseOwnsArm(arm)) {
            return base;
        }
        // The stack passed in by the equip state machine wins over the clip's own override item.
        if (!POSE_HANDLER.getShownStack().isEmpty()) {
            return POSE_HANDLER.getShownStack();
        }
        return hasRenderableAnimationItemOverride(arm) ? new ItemStack(POSE_HANDLER.getCurrentClip().getOverrideItem()) : base;
    }

    /** A one-armed clip on the main arm hides an empty off hand while it shows. */
    public static boolean isOffhandHiddenIfEmptyActive(float partialTicks) {
        // Needs a local player to be present.
        return POSE_HANDLER.getCurrentClipBlendWeight(partialTicks) > 0.0f
                && POSE_HANDLER.getActiveArm() == Minecraft.getInstance().player.getMainArm();
    }

    /**
     * A blacklisted hand is still drawn by the mod while a dual-handed clip of the other, drawn
     * hand needs its arm.
     */
    public static boolean shouldKeepBlacklistedOppositeHandForDualHanded(Minecraft client, InteractionHand hand) {
        LocalPlayer player = client.player;
        InteractionHand other = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        HumanoidArm arm = HandEquipStateMachine.armOf(player, hand);
        // Only a blacklisted hand whose other hand is not blacklisted qualifies; with both
        // blacklisted this is false.
        return PunchyConfig.isHandBlacklisted(player, hand) && !PunchyConfig.isHandBlacklisted(player, other)
                && (holdsDualHanded(POSE_HANDLER, arm) || holdsDualHanded(SWIM_HANDLER, arm));
    }

    private static boolean holdsDualHanded(PoseHandler handler, HumanoidArm arm) {
        PoseHandler.ArmPoseOwnership ownership = handler.resolveArmPoseOwnership(arm, 1.0f);
        // The handler must own the arm and need both arms at that moment.
        return ownership.ownsArm() && ownership.dualHanded();
    }

    /** The clip on that arm moves its item, so the item is part of the animation and shows. */
    public static boolean isItemForceShown(HumanoidArm arm) {
        return poseOwnsArm(arm) && POSE_HANDLER.animatesItem(arm);
    }
}
