// Stand-in for Minecraft's HumanoidRenderState: worn chest item and main arm.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends LivingEntityRenderState {
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
}
