// Stand-in for the game's net.minecraft.world.item.ShieldItem (the mod only tests instanceof).
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties);
    }
}
