// Stand-in for Minecraft's ArmorModelSet: one value per armour slot.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;

public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {

    public T get(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> head;
            case CHEST -> chest;
            case LEGS -> legs;
            case FEET -> feet;
            default -> throw new IllegalStateException("No model for slot: " + slot);
        };
    }

    public static <M> ArmorModelSet<M> bake(ArmorModelSet<ModelLayerLocation> layers, EntityModelSet models,
                                            Function<ModelPart, M> factory) {
        return new ArmorModelSet<>(factory.apply(models.bakeLayer(layers.head())), factory.apply(models.bakeLayer(layers.chest())),
                factory.apply(models.bakeLayer(layers.legs())), factory.apply(models.bakeLayer(layers.feet())));
    }
}
