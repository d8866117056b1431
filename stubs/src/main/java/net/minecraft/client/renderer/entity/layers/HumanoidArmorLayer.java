// Stand-in for Minecraft's HumanoidArmorLayer: armour models and the equipment renderer (field names read by an accessor).
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>, A extends HumanoidModel<S>>
        extends RenderLayer<S, M> {
    private final ArmorModelSet<A> modelSet;
    private final ArmorModelSet<A> babyModelSet;
    private final EquipmentLayerRenderer equipmentRenderer;

    /** As in the game, the baby models default to the adult ones. */
    public HumanoidArmorLayer(ArmorModelSet<A> modelSet, EquipmentLayerRenderer equipmentRenderer) {
        this.modelSet = modelSet;
        this.babyModelSet = modelSet;
        this.equipmentRenderer = equipmentRenderer;
    }

    /** True when the stack is equippable in exactly that slot. */
    public static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot() == slot;
    }
}
