package punchy.client.modelparts;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Small particles drawn with the held item, per arm, in the first-person render space. An effect
 * is a particle id ({@code minecraft:flame}, drawn with {@code textures/particle/flame.png}),
 * optionally with {@code @bone} to emit at that bone instead of the item's root. Listed effects
 * emit steadily while the item is drawn; animation keyframes queue one-off ("pending") ones.
 * Particles rise, fade and die on the game clock (player ticks plus the frame's partial tick).
 */
public final class ModelPartsParticleSystem {

    /**
     * Each listed effect emits at most once per 2 ticks, which is about 10 per second at 20 ticks
     * per second.
     */
    private static final float EMIT_INTERVAL_TICKS = 2.0F;
    /**
     * Over its 12 ticks a particle rises 0.12 blocks, its half size shrinks from 0.025 to 0.0125,
     * and its alpha falls from 255 to 0.
     */
    private static final float LIFETIME_TICKS = 12.0F;
    /** Rise in blocks per tick. */
    private static final float RISE_PER_TICK = 0.01F;
    private static final float HALF_SIZE = 0.025F;

    /**
     * The origin vector is moved in place when the ghost root carries the particle.
     */
    private record Particle(Identifier texture, Vector3f origin, float bornAt) {
    }

    private static final EnumMap<HumanoidArm, Matrix4f> RENDER_ROOTS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, Matrix4f> GHOST_ROOTS = new EnumMap<>(HumanoidArm.class);
    private static final EnumMap<HumanoidArm, List<Particle>> PARTICLES = new EnumMap<>(HumanoidArm.class);
    /** Per arm, when each listed effect last emitted. */
    private static final EnumMap<HumanoidArm, Map<String, Float>> LAST_EMIT = new EnumMap<>(HumanoidArm.class);
    /** Per arm, one-off {effect, bone or null} requests waiting for the next frame's bones. */
    private static final EnumMap<HumanoidArm, List<String[]>> PENDING = new EnumMap<>(HumanoidArm.class);

    private ModelPartsParticleSystem() {
    }

    /** Drops the arm's particles and emitter state, e.g. when it switches to another model. */
    public static void resetArm(HumanoidArm arm) {
        RENDER_ROOTS.remove(arm);
        GHOST_ROOTS.remove(arm);
        PARTICLES.remove(arm);
        LAST_EMIT.remove(arm);
        PENDING.remove(arm);
    }

    /** The item's root pose this frame (copied), where effects without a bone emit. */
    public static void setRenderRoot(HumanoidArm arm, Matrix4f root) {
        RENDER_ROOTS.put(arm, new Matrix4f(root));
    }

    /**
     * The exact pose of an item drawn the vanilla way this frame (copied). The arm's live
     * particles are carried by its change since the last frame, so they stay in the hand.
     */
    public static void setExactInHandGhostRoot(HumanoidArm arm, Matrix4f root) {
        // put hands back the previous frame's pose, or null on the arm's first frame, when nothing
        // is carried.
        Matrix4f previous = GHOST_ROOTS.put(arm, new Matrix4f(root));
        if (previous == null || !PARTICLES.containsKey(arm)) {
            return;
        }
        // The new pose times the inverse of the old one moves a point fixed to the old hand to the
        // same spot on the new hand. invert() changes previous, which is discarded afterwards.
        Matrix4f carry = new Matrix4f(root).mul(previous.invert());
        for (Particle particle : PARTICLES.get(arm)) {
            carry.transformPosition(particle.origin());
        }
    }

    /** Queues a one-off effect at a bone (or the root for null) for the arm's next frame. */
    public static void queue(HumanoidArm arm, String effect, String bone) {
        // A null bone makes the effect emit at the root.
        PENDING.computeIfAbsent(arm, key -> new ArrayList<>()).add(new String[]{effect, bone});
    }

    /** Emits the listed effects at their bones (render-space matrices) or at the root. */
    public static void emitDefinitionForRenderBones(Minecraft minecraft, HumanoidArm arm, Map<String, Matrix4f> bones, List<String> effects) {
        for (String effect : effects) {
            int at = effect.indexOf('@');
            // "minecraft:flame@head" anchors at bone head. If the bone is missing, the anchor is
            // null and nothing is emitted or timed. Unlike a pending request, it does not fall
            // back to the root.
            Matrix4f anchor = at < 0 ? RENDER_ROOTS.get(arm) : bones.get(effect.substring(at + 1));
            emitSteadily(minecraft, arm, effect, anchor);
        }
    }

    /** Emits the queued one-off effects; a bone the model lacks emits at the root. */
    public static void emitPendingForRenderBones(Minecraft minecraft, HumanoidArm arm, Map<String, Matrix4f> bones) {
        // Removing the queue makes each request emit exactly once. Requests for an arm that never
        // reaches this point wait until resetArm.
        List<String[]> pending = PENDING.remove(arm);
        if (pending == null) {
            return;
        }
        for (String[] request : pending) {
            Matrix4f anchor = request[1] != null && bones.containsKey(request[1]) ? bones.get(request[1]) : RENDER_ROOTS.get(arm);
            spawn(arm, request[0], anchor, now(minecraft));
        }
    }

    /** Emits the listed effects at the root of an item drawn without bones. */
    public static void emitDefinitionForItemRender(Minecraft minecraft, HumanoidArm arm, Matrix4f root, List<String> effects) {
        for (String effect : effects) {
            emitSteadily(minecraft, arm, effect, root);
        }
    }

    private static void emitSteadily(Minecraft minecraft, HumanoidArm arm, String effect, Matrix4f anchor) {
        float now = now(minecraft);
        Map<String, Float> last = LAST_EMIT.computeIfAbsent(arm, key -> new HashMap<>());
        Float previous = last.get(effect);
        // Skips when less than 2 ticks have passed since the last emission. If the last emission
        // was at 10, then 11.5 skips and 12 emits. A clock that went back, such as to 3, emits and
        // restarts the timer.
        if (anchor == null || (previous != null && now - previous < EMIT_INTERVAL_TICKS && now >= previous)) {
            return;
        }
        // The key is the full effect string with its @bone, so one particle at two bones keeps two
        // timers.
        last.put(effect, now);
        int at = effect.indexOf('@');
        spawn(arm, at < 0 ? effect : effect.substring(0, at), anchor, now);
    }

    /** A particle at the anchor's origin; an id that is not a valid identifier emits nothing. */
    private static void spawn(HumanoidArm arm, String particleId, Matrix4f anchor, float now) {
        Identifier id = Identifier.tryParse(particleId);
        if (id == null) {
            return;
        }
        // The namespace is kept: minecraft:flame maps to minecraft:textures/particle/flame.png.
        Identifier texture = id.withPath("textures/particle/" + id.getPath() + ".png");
        // The position is fixed at birth. Only the ghost-root carry moves it later, not the
        // anchor.
        PARTICLES.computeIfAbsent(arm, key -> new ArrayList<>()).add(new Particle(texture, anchor.transformPosition(new Vector3f()), now));
    }

    /**
     * Submits the arm's live particles, one geometry per texture, as camera-facing quads (the
     * first-person render space looks down -Z). Dead ones are dropped first.
     */
    public static void renderForArm(Minecraft minecraft, HumanoidArm arm, SubmitNodeCollector collector, PoseStack poseStack, int light) {
        List<Particle> particles = PARTICLES.get(arm);
        if (particles == null) {
            return;
        }
        float now = now(minecraft);
        // Drops particles past their lifetime and those born after now, which happens when the
        // clock went back.
        particles.removeIf(particle -> now - particle.bornAt() > LIFETIME_TICKS || now < particle.bornAt());
        // Insertion order keeps the textures in first-seen order from frame to frame.
        Map<Identifier, List<Particle>> byTexture = new LinkedHashMap<>();
        for (Particle particle : particles) {
            byTexture.computeIfAbsent(particle.texture(), key -> new ArrayList<>()).add(particle);
        }
        poseStack.pushPose();
        // Particle positions are already in render space.
        poseStack.last().pose().identity();
        poseStack.last().normal().identity();
        for (Map.Entry<Identifier, List<Particle>> group : byTexture.entrySet()) {
            collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(group.getKey()), (pose, consumer) -> {
                for (Particle particle : group.getValue()) {
                    // Age runs from 0 to 1. At 6 ticks it is 0.5: half size 0.01875, alpha 128,
                    // risen 0.06 blocks.
                    float age = (now - particle.bornAt()) / LIFETIME_TICKS;
                    float size = HALF_SIZE * (1.0F - 0.5F * age);
                    float x = particle.origin().x;
                    float y = particle.origin().y + RISE_PER_TICK * (now - particle.bornAt());
                    float z = particle.origin().z;
                    int alpha = Math.round(255.0F * (1.0F - age));
                    // Each corner is x, y, u, v; v is 1 at the bottom so the texture stands
                    // upright.
                    float[][] corners = {{-size, -size, 0, 1}, {size, -size, 1, 1}, {size, size, 1, 0}, {-size, size, 0, 0}};
                    for (float[] corner : corners) {
                        consumer.addVertex(pose.pose(), x + corner[0], y + corner[1], z)
                                .setColor(255, 255, 255, alpha)
                                .setUv(corner[2], corner[3])
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(light)
                                .setNormal(pose, 0.0F, 0.0F, 1.0F);
                    }
                }
            });
        }
        poseStack.popPose();
    }

    /** The game clock in ticks; going back (a new world) restarts emitters and drops particles. */
    private static float now(Minecraft minecraft) {
        // Built from the player's tick count, so it starts again with a new player; the partial
        // tick smooths it between ticks.
        return minecraft.player.tickCount + minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(true);
    }
}
