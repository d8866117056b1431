package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.testsupport.GameFixture;

/** The equip cycle: hand_out with the old item, then hand_in with the new one; an emptied off hand gets no hand_in. */
class HandEquipStateMachineTest {

    @Test
    void offhandChangesRunHandOutThenHandIn(@TempDir File dir) {
        GameFixture game = new GameFixture(dir, ItemStack.EMPTY, new ItemStack(Items.SHIELD));
        game.tick();
        // One tick with the starting shield leaves no cycle active.
        assertEquals(null, HandEquipStateMachine.getActiveType());

        game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.APPLE));
        // Shield goes out, apple comes in, then the idle phase with the apple shown.
        assertEquals(List.of("hand_out " + Items.SHIELD, "hand_in " + Items.APPLE, "null " + Items.APPLE),
                phasesUntilIdle(game, false));

        // Emptied: the arm stays drawn through the hand_out, and nothing comes in.
        game.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        assertEquals(List.of("hand_out " + Items.APPLE, "null " + Items.AIR), phasesUntilIdle(game, true));
        assertFalse(HandEquipStateMachine.isOffhandEquipTransitionActive());
    }

    /** Ticks until the cycle ends, listing each new (phase, visual off-hand item). */
    private static List<String> phasesUntilIdle(GameFixture game, boolean removal) {
        List<String> phases = new ArrayList<>();
        // Stops after 200 ticks, or at the first idle tick once something is recorded. The first
        // tick is always recorded.
        for (int i = 0; i < 200 && (phases.isEmpty() || HandEquipStateMachine.getActiveType() != null); i++) {
            game.tick();
            String type = HandEquipStateMachine.getActiveType();
            String phase = type + " " + HandEquipStateMachine.getVisualOffhandStack(game.player).getItem();
            if ("hand_out".equals(type)) {
                // Keeping the arm drawn through hand_out holds only when the hand is being
                // emptied.
                assertEquals(removal, HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds());
                assertTrue(HandEquipStateMachine.isOffhandEquipTransitionActive());
            }
            // Only changes are listed, so a phase lasting many ticks appears once.
            if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(phase)) phases.add(phase);
        }
        return phases;
    }
}
