/*
 * Drives first-person frames and the mod's physics singletons through a game fixture. It checks
 * armour layers on the arm, held item and map submissions, the chest boat with its lid, poses of
 * items in use, use-animation suppression, and the pendulum, slime and shield responses. Frame
 * tests filter a frame's submissions by kind or render type; physics tests call updateFrame or
 * applyTo directly and read back matrices or deform values. Helpers pick the single submission of
 * a kind, read the first-person x rotation through accessor mixins, measure a matrix's rotation
 * angle, and sample shield recoil.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimMaterial;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;
import punchy.testsupport.GameFixture;

/**
 * Armour on the arm, held items, boats and chests in hand, and item model post-processing through a
 * woven first-person pass, and the physics rules they rely on.
 */
class HeldItemsTest {

    @Test
    void dyedTrimmedChestplateDrawsItsLayersGlintAndTrimOnTheArm(@TempDir File dir) {
        // A leather chestplate dyed 0x3366CC, with its glint forced on and a gold coast trim, so
        // one item needs all four armour layers.
        ItemStack chestplate = new ItemStack(Items.LEATHER_CHESTPLATE);
        chestplate.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3366CC));
        chestplate.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        chestplate.set(DataComponents.TRIM, new ArmorTrim(Holder.direct(new TrimMaterial("gold")),
                Holder.direct(new TrimPattern(Identifier.withDefaultNamespace("coast"), false))));
        GameFixture game = new GameFixture(dir, ItemStack.EMPTY, ItemStack.EMPTY);
        game.player.setItemSlot(EquipmentSlot.CHEST, chestplate);

        // Each armour submission becomes "order renderType tintHex"; only the first four are
        // compared, so any later armour submissions do not affect the result.
        List<String> armour = game.renderFrame(1.0f).submissions().stream()
                .filter(s -> s.renderType() != null && s.renderType().name().startsWith("armor"))
                .map(s -> s.order() + " " + s.renderType() + " " + Integer.toHexString(s.tint())).toList();
        String leather = "minecraft:textures/entity/equipment/humanoid/leather";
        // Expected order: the dyed base tinted with the dye at full alpha, a glint pass on the
        // same texture and tint, the undyed overlay in white, then the trim texture named from the
        // pattern and the material.
        assertEquals(List.of("0 armor_cutout_no_cull[" + leather + ".png] ff3366cc",
                "1 armor_cutout_no_cull_glint[" + leather + ".png] ff3366cc",
                "2 armor_cutout_no_cull[" + leather + "_overlay.png] ffffffff",
                "3 armor_trim[minecraft:textures/trims/entity/humanoid/coast_gold.png] ffffffff"),
                armour.subList(0, 4));

        // a pack's undyed colour, given as RGB, is drawn opaque
        game.mc.entityRenderDispatcher = new EntityRenderDispatcher(game.mc.entityModels, new EquipmentAssetManager() {
            // Every equipment asset resolves to one dyeable humanoid layer whose undyed colour is
            // 0xA06540, so an undyed chestplate falls back to that colour.
            @Override
            public EquipmentClientInfo get(ResourceKey<EquipmentAsset> key) {
                return new EquipmentClientInfo(Map.of(EquipmentClientInfo.LayerType.HUMANOID, List.of(new EquipmentClientInfo.Layer(
                        key.identifier(), Optional.of(new EquipmentClientInfo.Dyeable(Optional.of(0xA06540))), false))));
            }
        });
        game.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
        // The RGB value gains a full alpha byte: 0xA06540 is drawn as 0xFFA06540.
        assertEquals(0xFFA06540, game.renderFrame(1.0f).submissions().stream()
                .filter(s -> s.renderType() != null && s.renderType().name().startsWith("armor")).findFirst().orElseThrow().tint());
    }

    @Test
    void heldSwordAndMapArePlacedAndSubmittedByTheMod(@TempDir File dir) {
        ItemStack map = new ItemStack(Items.FILLED_MAP);
        // Map id 7 is given saved data in the level just below, so the held map has data to draw.
        map.set(DataComponents.MAP_ID, new MapId(7));
        GameFixture game = new GameFixture(dir, new ItemStack(Items.IRON_SWORD), ItemStack.EMPTY);
        game.mc.level.maps.put(new MapId(7), new MapItemSavedData());

        // Exactly one "item" submission must be in the frame, or the assertion fails and prints
        // all submissions.
        SubmitNodeStorage.Submission sword = only(game.renderFrame(1.0f), "item");
        // The mod submits in its tuned hand pose, not through the vanilla first-person item path.
        assertEquals(ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, sword.displayContext());
        // m30 and m32 are the x and z translation of the pose: the sword sits at positive x and
        // negative z.
        assertTrue(sword.pose().m30() > 0.0f && sword.pose().m32() < 0.0f, sword.toString());

        game.player.setItemInHand(InteractionHand.MAIN_HAND, map);
        // After the swap, the held map gives exactly one "map" submission.
        only(game.renderFrame(1.0f), "map");
    }

    @Test
    void swingExcitesThePendulumAndItSettles(@TempDir File dir) {
        GameFixture game = new GameFixture(dir, new ItemStack(Items.IRON_SWORD), ItemStack.EMPTY);
        // The pendulum is a shared singleton, so its state carries over between frames and calls.
        PendulumPhysics pendulum = PendulumPhysics.get();
        float peak = 0.0f;
        for (int tick = 0; tick < 80; tick++) {
            game.tick();
            // A six-tick swing starting at tick 5.
            game.player.oAttackAnim = game.player.attackAnim;
            game.player.attackAnim = tick >= 5 && tick < 11 ? (tick - 4) / 6.0f : 0.0f;
            // Two partial ticks per game tick, 0 and 0.5, sample the frame-rate update between
            // ticks.
            for (float partial : new float[] {0.0f, 0.5f}) {
                pendulum.updateFrame(game.player, partial);
                pendulum.setHeldItem(HumanoidArm.RIGHT, game.player.getMainHandItem());
                com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
                pendulum.applyTo(pose, ToolTuning.PhysicsMode.PENDULUM, null, null, HumanoidArm.RIGHT, partial, 1.0f, true);
                float angle = angle(pendulum.getLastAppliedMatrix(HumanoidArm.RIGHT));
                // Before the swing starts the pendulum must add no rotation, within 1e-4 degrees.
                if (tick < 5) assertEquals(0.0f, angle, 1e-4f);
                peak = Math.max(peak, angle);
            }
        }
        // The swing must push the pendulum past 5 degrees, and 69 ticks after the swing ends it
        // must be back within 0.5 degrees of rest.
        assertTrue(peak > 5.0f, "peak " + peak);
        assertEquals(0.0f, angle(pendulum.getLastAppliedMatrix(HumanoidArm.RIGHT)), 0.5f);
    }

    @Test
    void heldChestBoatSubmitsBoatModelAndChestWithLidOpenedByTheFall(@TempDir File dir) throws InterruptedException {
        GameFixture game = new GameFixture(dir, new ItemStack(Items.OAK_CHEST_BOAT), ItemStack.EMPTY);
        game.player.onGround = false;
        // Falling one block per tick while airborne is the motion that lifts the chest lid.
        game.player.setDeltaMovement(0.0, -1.0, 0.0);
        SubmitNodeStorage frame = null;
        for (int i = 0; i < 4; i++) {
            frame = game.renderFrame(1.0f);
            // Frames are spaced by real sleeps and no ticks, so the lid moves between frames with
            // elapsed time alone.
            Thread.sleep(40);
        }
        List<SubmitNodeStorage.Submission> models = frame.submissions().stream().filter(s -> s.kind().equals("model")).toList();
        // Exactly two model submissions, the boat and the chest, or the list is printed.
        assertEquals(2, models.size(), models.toString());
        // The base boat's hull, then the chest block entity with its lid lifted by the fall.
        assertEquals("minecraft:textures/entity/boat/oak.png", models.get(0).renderType().texture().toString());
        assertEquals("minecraft:textures/entity/chest/normal.png", models.get(1).renderType().texture().toString());
        // The lid's xRot is in radians; below -0.3 means it is lifted by more than about 17
        // degrees.
        assertTrue(models.get(1).part().getChild("lid").xRot < -0.3f);

        game.player.onGround = true;
        game.player.setDeltaMovement(0.0, 0.0, 0.0);
        for (int i = 0; i < 8; i++) {
            frame = game.renderFrame(1.0f);
            Thread.sleep(40);
        }
        // After landing, eight frames 40 ms apart must bring the lid back to within 0.05 radians
        // of closed.
        assertTrue(frame.submissions().stream().filter(s -> s.kind().equals("model")).toList()
                .get(1).part().getChild("lid").xRot > -0.05f);
    }

    @Test
    void itemInUseIsSubmittedWithItsRestingTransform(@TempDir File dir) {
        GameFixture game = new GameFixture(dir, new ItemStack(Items.SHIELD), ItemStack.EMPTY);
        // Using the shield must leave the submitted item pose unchanged, within 1e-5.
        Matrix4f resting = only(game.renderFrame(1.0f), "item").pose();
        game.player.startUsingItem(InteractionHand.MAIN_HAND);
        assertTrue(resting.equals(only(game.renderFrame(1.0f), "item").pose(), 1e-5f));
    }

    @Test
    void suppressionMakesTheUsingModelResolveAsIdlePerHand(@TempDir File dir) {
        GameFixture game = new GameFixture(dir, new ItemStack(Items.SHIELD), ItemStack.EMPTY);
        game.player.startUsingItem(InteractionHand.MAIN_HAND);
        float using = resolvedXRot(game);
        UseAnimationSuppressor.force(true);
        try {
            // With suppression forced, the using model resolves as the idle one, whose x rotation
            // for the shield is 90 degrees more.
            assertEquals(using + 90.0f, resolvedXRot(game), 1e-4f);
            UseAnimationSuppressor.clear(InteractionHand.MAIN_HAND);
            // Clearing the main hand brings the using rotation back even while suppression is
            // still forced.
            assertEquals(using, resolvedXRot(game), 1e-4f);
        } finally {
            // Suppression is static state, so it is switched off whatever the outcome to keep it
            // from reaching later tests.
            UseAnimationSuppressor.force(false);
        }
    }

    @Test
    void slimeStretchesInTheAirSquashesOnLandingAndSettles(@TempDir File dir) {
        GameFixture game = new GameFixture(dir, new ItemStack(Items.SLIME_BLOCK), ItemStack.EMPTY);
        SlimeInHandPhysics slime = SlimeInHandPhysics.get();
        // The slime physics is a shared singleton, so the main hand's state is reset before the
        // fall.
        slime.resetHand(InteractionHand.MAIN_HAND);
        game.player.onGround = false;
        game.player.setDeltaMovement(0.0, -0.8, 0.0);
        for (int i = 0; i < 10; i++) {
            game.tick();
            slime.updateFrame(game.player);
        }
        // A positive deform is the stretch after ten ticks of falling at 0.8 blocks per tick.
        assertTrue(slime.sampleSlimeBlockDeform(InteractionHand.MAIN_HAND, 1.0f) > 0.2f);
        game.player.onGround = true;
        game.player.setDeltaMovement(0.0, 0.0, 0.0);
        float lowest = 0.0f;
        for (int i = 0; i < 60; i++) {
            game.tick();
            slime.updateFrame(game.player);
            lowest = Math.min(lowest, slime.sampleSlimeBlockDeform(InteractionHand.MAIN_HAND, 1.0f));
        }
        // Landing must squash the block below -0.1 at some tick, and after 60 ticks it must be
        // back within 0.01 of zero.
        assertTrue(lowest < -0.1f, "lowest " + lowest);
        assertEquals(0.0f, slime.sampleSlimeBlockDeform(InteractionHand.MAIN_HAND, 1.0f), 0.01f);
    }

    @Test
    void shieldRecoilsOnlyFromAHitTakenWhileBlocking(@TempDir File dir) {
        GameFixture game = new GameFixture(dir, new ItemStack(Items.SHIELD), ItemStack.EMPTY);
        ShieldImpactPhysics shield = ShieldImpactPhysics.get();
        // Without blocking, a hit adds exactly nothing: the result equals the identity with zero
        // tolerance.
        assertTrue(recoil(shield, game, 10).equals(new Matrix4f(), 0.0f));
        game.player.startUsingItem(InteractionHand.MAIN_HAND);
        assertFalse(recoil(shield, game, 10).equals(new Matrix4f(), 1e-3f));
        for (int i = 0; i < 20; i++) {
            game.tick();
        }
        // Twenty ticks later, and with no fresh hit, the recoil has died away to exactly the
        // identity.
        assertTrue(recoil(shield, game, 0).equals(new Matrix4f(), 0.0f));
    }

    /** A fresh hit (hurtTime set to the given value, 0 for none) and the recoil it adds to a pose. */
    private static Matrix4f recoil(ShieldImpactPhysics shield, GameFixture game, int hurtTime) {
        // A first call with no hit sets the baseline, so the second call with the given hurtTime
        // reads as a fresh hit; both calls work on one pose stack, so the result is their combined
        // transform.
        game.player.hurtTime = 0;
        com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
        shield.applyTo(pose, HumanoidArm.RIGHT, 0.0f);
        game.player.hurtTime = hurtTime;
        shield.applyTo(pose, HumanoidArm.RIGHT, 0.0f);
        return new Matrix4f(pose.last().pose());
    }

    private static float resolvedXRot(GameFixture game) {
        ItemStackRenderState state = new ItemStackRenderState();
        game.mc.getItemModelResolver().updateForLiving(state, game.player.getMainHandItem(),
                ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, game.player);
        // The accessor mixins expose the render state's layers, and the first layer carries the
        // resolved item transform.
        ItemStackRenderState.LayerRenderState layer = ((ItemStackRenderStateAccessor) state).punchy$getLayers()[0];
        return ((ItemStackRenderStateLayerAccessor) layer).punchy$getItemTransform().rotation().x();
    }

    private static SubmitNodeStorage.Submission only(SubmitNodeStorage frame, String kind) {
        // Fails and prints every submission unless exactly one has the given kind.
        List<SubmitNodeStorage.Submission> found = frame.submissions().stream().filter(s -> s.kind().equals(kind)).toList();
        assertEquals(1, found.size(), frame.submissions().toString());
        return found.get(0);
    }

    /** The rotation angle (degrees) of a swing matrix. */
    private static float angle(Matrix4f matrix) {
        assertNotNull(matrix);
        // Normalising removes scale before the quaternion is read, and its angle in radians is
        // turned into degrees.
        return (float) Math.toDegrees(matrix.getNormalizedRotation(new org.joml.Quaternionf()).angle());
    }
}
