// Stand-in for the game's net.minecraft.world.item.ItemStack: item, count and component map.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    /**
     * The count is fixed once the stack is built; the game's stack count can be changed.
     */
    private final int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
        this.components = new HashMap<>(this.item.components);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().tags.contains(tag);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets (or with null removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    /** Glint comes from the explicit glint override component. */
    public boolean hasFoil() {
        // Unlike the game, a stack without the override never glints here, even when enchanted;
        // the game then asks the item.
        return Boolean.TRUE.equals(get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    @Override
    public String toString() {
        return (isEmpty() ? 0 : count) + " " + getItem();
    }
}
