// Stand-in for the game's net.minecraft.world.item.BowItem (the mod only tests instanceof).
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }
}
