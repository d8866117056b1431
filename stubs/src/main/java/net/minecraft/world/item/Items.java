// Stand-in for the game's net.minecraft.world.item.Items: the items the mod names, plus a few for tests.
package net.minecraft.world.item;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", Item::new);
    public static final Item STONE = register("stone", p -> new BlockItem(Blocks.STONE, p));
    public static final Item DIRT = register("dirt", p -> new BlockItem(Blocks.DIRT, p));
    public static final Item PISTON = register("piston", p -> new BlockItem(Blocks.PISTON, p));
    public static final Item STICKY_PISTON = register("sticky_piston", p -> new BlockItem(Blocks.STICKY_PISTON, p));
    public static final Item SLIME_BLOCK = register("slime_block", p -> new BlockItem(Blocks.SLIME_BLOCK, p));
    public static final Item SLIME_BALL = register("slime_ball", Item::new);
    public static final Item ENCHANTING_TABLE = register("enchanting_table", p -> new BlockItem(Blocks.ENCHANTING_TABLE, p));
    public static final Item CHEST = register("chest", p -> new BlockItem(Blocks.CHEST, p));
    /**
     * A plain Item here; the game's lava bucket is a BucketItem.
     */
    public static final Item LAVA_BUCKET = register("lava_bucket", Item::new);
    public static final Item MAGMA_BLOCK = register("magma_block", p -> new BlockItem(Blocks.MAGMA_BLOCK, p));
    public static final Item MAGMA_CREAM = register("magma_cream", Item::new);
    public static final Item BLAZE_ROD = register("blaze_rod", Item::new);
    public static final Item BLAZE_POWDER = register("blaze_powder", Item::new);
    public static final Item FIRE_CHARGE = register("fire_charge", Item::new);
    public static final Item CAMPFIRE = register("campfire", p -> new BlockItem(Blocks.CAMPFIRE, p));
    public static final Item SOUL_CAMPFIRE = register("soul_campfire", p -> new BlockItem(Blocks.SOUL_CAMPFIRE, p));
    public static final Item BOW = register("bow", BowItem::new);
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new);
    public static final Item TRIDENT = register("trident", TridentItem::new);
    public static final Item SPYGLASS = register("spyglass", SpyglassItem::new);
    public static final Item FILLED_MAP = register("filled_map", MapItem::new);
    public static final Item SHIELD = register("shield", ShieldItem::new);
    public static final Item MACE = register("mace", Item::new);
    public static final Item IRON_SWORD = register("iron_sword", Item::new);
    public static final Item MUD = register("mud", p -> new BlockItem(Blocks.MUD, p));
    public static final Item GOAT_HORN = register("goat_horn", Item::new);
    public static final Item APPLE = register("apple", Item::new,
            new Item.Properties().component(DataComponents.FOOD, new FoodProperties(4, 2.4F, false)));
    /**
     * A plain Item here; the game's minecart item is a MinecartItem tied to its entity type.
     */
    public static final Item MINECART = register("minecart", Item::new);
    public static final Item OAK_CHEST_BOAT = register("oak_chest_boat", p -> new BoatItem(EntityType.OAK_CHEST_BOAT, p));
    /**
     * The game's elytra names the elytra equipment asset; this one has none.
     */
    public static final Item ELYTRA = register("elytra", Item::new,
            new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST, Optional.empty())));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", Item::new,
            new Item.Properties().component(DataComponents.EQUIPPABLE, new Equippable(EquipmentSlot.CHEST, Optional.of(EquipmentAssets.LEATHER))));

    static {
        // Only the iron sword is tagged here; the game's swords tag holds every sword.
        IRON_SWORD.tags.add(itemTag("swords"));
    }

    private Items() {}

    private static TagKey<Item> itemTag(String path) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
    }

    private static Item register(String name, Function<Item.Properties, Item> factory) {
        return register(name, factory, new Item.Properties());
    }

    /**
     * Items get only the components passed in, none of the game's defaults such as max stack size.
     */
    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), factory.apply(properties));
    }
}
