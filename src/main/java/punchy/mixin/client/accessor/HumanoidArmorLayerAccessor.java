/*
 * Exposes three private fields of the player's armour layer through Mixin accessors: the adult and
 * baby armour model sets, and the equipment renderer that draws each armour piece.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The armour models and equipment renderer of the player's armour layer. */
@Mixin(HumanoidArmorLayer.class)
public interface HumanoidArmorLayerAccessor {
    @Accessor("modelSet")
    ArmorModelSet<?> punchy$getModelSet();

    @Accessor("babyModelSet")
    ArmorModelSet<?> punchy$getBabyModelSet();

    @Accessor("equipmentRenderer")
    EquipmentLayerRenderer punchy$getEquipmentRenderer();
}
