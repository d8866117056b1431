// Stand-in for the game's net.minecraft.client.entity.ClientAvatarState: a client player's walk-bob values.
package net.minecraft.client.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class ClientAvatarState {
    private final Entity entity;
    /** View-bob amount this tick and last tick. */
    public float bob;
    public float bobO;

    public ClientAvatarState(Entity entity) {
        this.entity = entity;
    }

    /** The walk distance at the frame, negated as the view bob uses it. */
    public float getBackwardsInterpolatedWalkDistance(float partialTicks) {
        float delta = entity.walkDist - entity.walkDistO;
        return -(entity.walkDist + delta * partialTicks);
    }

    public float getInterpolatedBob(float partialTicks) {
        return Mth.lerp(partialTicks, bobO, bob);
    }
}
