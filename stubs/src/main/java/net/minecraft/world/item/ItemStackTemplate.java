// Stand-in for the game's net.minecraft.world.item.ItemStackTemplate (an item and count to make stacks from).
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
    public ItemStack create() {
        return new ItemStack(item, count);
    }
}
