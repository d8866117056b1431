package punchy.client.bedrockitems;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.render.ToolTuning;
import punchy.platform.Services;

/**
 * The Bedrock item definitions of the resource packs, by item, rebuilt on every resource reload,
 * plus the per-arm state their drawing needs: the item animations, the axolotl and pufferfish
 * feedback state machines (ticked on the client tick) and the physics delta the hand renderer
 * leaves for the frame.
 */
public final class BedrockItemSystem {

    /**
     * Creating the instance also registers the client tick, so ticking starts when this class is
     * first used.
     */
    private static final BedrockItemSystem INSTANCE = new BedrockItemSystem();
    /** Per arm, for the item being drawn: finalPose * delta is the hand pose without pendulum or slime. */
    private static final EnumMap<HumanoidArm, Matrix4f> PHYSICS_DELTA = new EnumMap<>(HumanoidArm.class);

    private Map<Identifier, BedrockItemDefinition> byItem = Map.of();
    private Map<Identifier, BedrockItemDefinition> useStateByItem = Map.of();
    private final EnumMap<HumanoidArm, BedrockAxolPhysicsStateMachine> axolMachines = new EnumMap<>(HumanoidArm.class);
    private final EnumMap<HumanoidArm, BedrockPufferPhysicsStateMachine> pufferMachines = new EnumMap<>(HumanoidArm.class);
    /** The definition each arm's machines last ticked for; a change starts them from rest. */
    private final EnumMap<HumanoidArm, BedrockItemDefinition> tickedDefinition = new EnumMap<>(HumanoidArm.class);

    private BedrockItemSystem() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            axolMachines.put(arm, new BedrockAxolPhysicsStateMachine());
            pufferMachines.put(arm, new BedrockPufferPhysicsStateMachine());
        }
        Services.CLIENT.registerClientTickEnd(this::tick);
    }

    public static BedrockItemSystem get() {
        return INSTANCE;
    }

    /**
     * Reads the definitions of {@code assets/<ns>/bedrock_items/} (and the model-parts ones).
     * When two definitions name the same item, the one read later wins.
     */
    public void reload(ResourceManager manager) {
        Map<Identifier, BedrockItemDefinition> normal = new HashMap<>();
        Map<Identifier, BedrockItemDefinition> useState = new HashMap<>();
        // Definitions are read in the order loadAll returns them, which decides the winner for a
        // shared item.
        for (BedrockItemDefinition definition : BedrockItemDefinition.loadAll(manager, "bedrock_items")) {
            for (Identifier item : definition.getItems()) {
                (definition.isUseState() ? useState : normal).put(item, definition);
            }
        }
        // Both maps are replaced whole, so a lookup sees either the old set or the new one.
        byItem = normal;
        useStateByItem = useState;
        ModelPartsSystem.get().reload(manager);
    }

    /**
     * Draws the stack from its definition: the use-state one while the stack is being used in
     * that arm's hand, else the normal one. False, with nothing drawn, when it has none.
     */
    public boolean tryRenderItem(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack,
                                 SubmitNodeCollector buffer, int combinedLight, float partialTicks, boolean applyDisplay) {
        BedrockItemDefinition definition = resolve(stack, player, arm);
        return definition != null
                && BedrockItemRenderer.render(definition, stack, player, arm, poseStack, buffer, combinedLight, partialTicks, applyDisplay);
    }

    private BedrockItemDefinition resolve(ItemStack stack, LocalPlayer player, HumanoidArm arm) {
        Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        BedrockItemDefinition useState = useStateByItem.get(item);
        // A use-state definition applies only while the hand in use belongs to this arm. The other
        // arm keeps the normal definition even for the same item.
        if (useState != null && player.isUsingItem() && player.getUsedItemHand() == handOf(player, arm)) {
            return useState;
        }
        return byItem.get(item);
    }

    private static InteractionHand handOf(LocalPlayer player, HumanoidArm arm) {
        // The main arm holds the main hand and the other arm holds the off hand.
        return arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    /** True when the stack's definition has a consume animation. */
    public boolean hasConsumeModelPartsAnimation(ItemStack stack) {
        // These checks read only the normal definitions, never the use-state ones.
        BedrockItemDefinition definition = byItem.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        return definition != null && definition.getConsumeAnimation() != null;
    }

    /** True when the stack's definition has a use animation. */
    public boolean hasUseModelPartsAnimation(ItemStack stack) {
        BedrockItemDefinition definition = byItem.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        return definition != null && definition.getUseAnimation() != null;
    }

    /** True when a definition is drawn for the stack while it is in use. */
    public boolean hasUseStateModel(ItemStack stack) {
        return useStateByItem.containsKey(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /**
     * True when any bone of the stack's definition ends up with slime physics, after the stack's
     * own tuned bone physics are merged over the definition's (as the renderer merges them).
     */
    public boolean hasSlimeBonePhysics(ItemStack stack) {
        BedrockItemDefinition definition = byItem.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        if (definition == null) {
            return false;
        }
        // Copied, so the stack's tuning never changes the shared definition map.
        Map<String, BedrockItemDefinition.BonePhysicsSpec> merged = new HashMap<>(definition.getBonePhysics());
        BedrockItemDefinition.parseBonePhysics(ToolTuning.getSpecificBonePhysics(stack))
                .forEach((bone, spec) -> merged.merge(bone, spec, BedrockItemDefinition.BonePhysicsSpec::merge));
        return merged.values().stream().anyMatch(BedrockItemDefinition.BonePhysicsSpec::enableSlimePhysics);
    }

    /**
     * Per arm: ticks the feedback state machines (from rest when the arm's definition changed)
     * and the item animation, which plays the consume clip, else the use clip, while the item is
     * used in that arm's hand.
     */
    private void tick(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return;
        }
        for (HumanoidArm arm : HumanoidArm.values()) {
            InteractionHand hand = handOf(player, arm);
            ItemStack stack = player.getItemInHand(hand);
            BedrockItemDefinition definition = resolve(stack, player, arm);
            // The comparison is by reference, and null counts as a definition. Emptying a hand, or
            // switching between the normal and use-state definitions, also restarts the machines.
            if (definition != tickedDefinition.get(arm)) {
                axolMachines.put(arm, new BedrockAxolPhysicsStateMachine());
                pufferMachines.put(arm, new BedrockPufferPhysicsStateMachine());
                tickedDefinition.put(arm, definition);
            }
            // Machines tick every tick, even when the arm has no definition.
            axolMachines.get(arm).tick(player);
            pufferMachines.get(arm).tick(player);
            boolean using = definition != null && player.isUsingItem() && player.getUsedItemHand() == hand;
            // A null clip stops the arm's animation. When the item is in use, the consume clip
            // takes priority and the use clip is the fallback.
            BedrockItemAnimationManager.tick(arm, !using ? null
                    : definition.getConsumeAnimation() != null ? definition.getConsumeAnimation() : definition.getUseAnimation());
        }
    }

    public BedrockAxolPhysicsStateMachine.FeedbackPose getAxolPhysicsPose(HumanoidArm arm, float partialTicks) {
        // partialTicks places the sample between the last two ticks.
        return axolMachines.get(arm).sample(partialTicks);
    }

    public BedrockPufferPhysicsStateMachine.FeedbackPose getPufferPhysicsPose(HumanoidArm arm, float partialTicks) {
        return pufferMachines.get(arm).sample(partialTicks);
    }

    public static void setCurrentPhysicsDelta(HumanoidArm arm, Matrix4f delta) {
        PHYSICS_DELTA.put(arm, delta);
    }

    public static void clearCurrentPhysicsDelta(HumanoidArm arm) {
        PHYSICS_DELTA.remove(arm);
    }

    /** The delta the hand renderer set for the item being drawn, or null outside of that. */
    public static Matrix4f getCurrentPhysicsDelta(HumanoidArm arm) {
        return PHYSICS_DELTA.get(arm);
    }
}
