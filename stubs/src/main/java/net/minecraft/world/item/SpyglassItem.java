// Stand-in for the game's net.minecraft.world.item.SpyglassItem (the mod only tests instanceof).
package net.minecraft.world.item;

public class SpyglassItem extends Item {
    public SpyglassItem(Properties properties) {
        super(properties);
    }
}
