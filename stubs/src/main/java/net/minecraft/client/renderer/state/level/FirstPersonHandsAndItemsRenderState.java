// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: per-frame hand values, filled by the host.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.InteractionHand;

public class FirstPersonHandsAndItemsRenderState {
    /** 0 while an item is fully raised, 1 while fully lowered (swapping). */
    public float mainHandEquippedProgress;
    public float offHandEquippedProgress;
    /** Attack swing, 0..1, applied to the swinging hand. */
    public float swingProgress;
    public InteractionHand swingingHand = InteractionHand.MAIN_HAND;
}
