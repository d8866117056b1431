package punchy.client.render;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;

import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

/**
 * Sorts a held stack into the tool kind its tuning is keyed by: tools by the vanilla item tags
 * (so modded tools tagged alike follow), the rest by item class or food component.
 */
public final class ToolKindResolver {

    /**
     * Tags in the game's default namespace, so modded items added to those tags resolve the same
     * way.
     */
    private static final TagKey<Item> SWORDS = tag("swords");
    private static final TagKey<Item> AXES = tag("axes");
    private static final TagKey<Item> PICKAXES = tag("pickaxes");
    private static final TagKey<Item> SHOVELS = tag("shovels");
    private static final TagKey<Item> HOES = tag("hoes");
    private static final TagKey<Item> SPEARS = tag("spears");

    private ToolKindResolver() {}

    /** The stack's kind, or {@code fallback} for an empty or unclassified stack. */
    public static ToolKind resolveItemKind(ItemStack stack, ToolKind fallback) {
        ToolKind kind = classify(stack);
        return kind != null ? kind : fallback;
    }

    /**
     * EMPTY_HAND for an empty stack (the empty-hand sprint and flight fades key on it), the
     * stack's kind otherwise, or {@code fallback} when unclassified.
     */
    public static PlayerArmModelLayer.ToolKind resolveArmKind(ItemStack stack, PlayerArmModelLayer.ToolKind fallback) {
        if (stack.isEmpty()) {
            return PlayerArmModelLayer.ToolKind.EMPTY_HAND;
        }
        ToolKind kind = classify(stack);
        // The arm kinds carry the item kinds' names, so the one classification serves both.
        return kind != null ? PlayerArmModelLayer.ToolKind.valueOf(kind.name()) : fallback;
    }

    private static ToolKind classify(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Item item = stack.getItem();
        // Order decides overlaps: a stack in both the swords and axes tags is a SWORD. Tag checks
        // come before class checks, so a tagged BlockItem counts as a tool.
        if (stack.is(SWORDS)) return ToolKind.SWORD;
        if (stack.is(AXES)) return ToolKind.AXE;
        if (stack.is(PICKAXES)) return ToolKind.PICKAXE;
        if (stack.is(SHOVELS)) return ToolKind.SHOVEL;
        if (stack.is(HOES)) return ToolKind.HOE;
        if (item instanceof TridentItem || stack.is(SPEARS)) return ToolKind.SPEAR;
        if (item instanceof BowItem) return ToolKind.BOW;
        if (item instanceof CrossbowItem) return ToolKind.CROSSBOW;
        if (item instanceof ShieldItem) return ToolKind.SHIELD;
        // Checked before food, so an edible BlockItem counts as BLOCK.
        if (item instanceof BlockItem) return ToolKind.BLOCK;
        if (stack.has(DataComponents.FOOD)) return ToolKind.FOOD;
        return null;
    }

    private static TagKey<Item> tag(String path) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
    }
}
