package punchy.client.state;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;

/**
 * Crawling through a one-block gap: the arms reach forward in turn with the stride and lift off the
 * ground on the way forward. The weight follows the crawl pose (the swimming pose out of water).
 */
public final class CrawlStateMachine {
    private static final float WEIGHT_STEP = 0.15f;
    private static final float REACH_PX = 2.0f;
    private static final float LIFT_PX = 1.0f;

    private final Lerped weight = new Lerped();
    private final Lerped stride = new Lerped();

    public void tick(LocalPlayer player) {
        weight.approach(player.isVisuallyCrawling() ? 1.0f : 0.0f, WEIGHT_STEP);
        stride.set(player.walkDist);
    }

    public void applyToMatrix(Matrix4f world, float partialTicks, HumanoidArm arm) {
        float w = weight.get(partialTicks);
        if (w <= 0.0f) return;
        // Half a cycle apart: one arm reaches (-z is forward) while the other pulls back.
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        // One full reach cycle per 2 units of walkDist.
        float reach = Mth.sin(stride.get(partialTicks) * (float) Math.PI) * side;
        // Only the reaching half lifts (-y is up); the arm pulling back stays low. At reach 1 and
        // full weight the arm moves 1 px up and 2 px forward.
        world.translate(0.0f, -Math.max(0.0f, reach) * LIFT_PX * w, -reach * REACH_PX * w);
    }
}
