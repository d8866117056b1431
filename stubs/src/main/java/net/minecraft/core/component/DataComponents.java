// Stand-in for the game's net.minecraft.core.component.DataComponents (the component types the mod reads).
package net.minecraft.core.component;

import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.SulfurCubeContent;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    public static final DataComponentType<Equippable> EQUIPPABLE = new DataComponentType<>("equippable");
    public static final DataComponentType<ArmorTrim> TRIM = new DataComponentType<>("trim");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = new DataComponentType<>("dyed_color");
    public static final DataComponentType<MapId> MAP_ID = new DataComponentType<>("map_id");
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("enchantment_glint_override");
    /** Set on a loaded crossbow; holds the loaded projectile. */
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = new DataComponentType<>("charged_projectiles");
    public static final DataComponentType<SulfurCubeContent> SULFUR_CUBE_CONTENT = new DataComponentType<>("sulfur_cube_content");
    public static final DataComponentType<Axolotl.Variant> AXOLOTL_VARIANT = new DataComponentType<>("axolotl/variant");

    private DataComponents() {}
}
