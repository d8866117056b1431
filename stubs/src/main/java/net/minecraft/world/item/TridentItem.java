// Stand-in for the game's net.minecraft.world.item.TridentItem (the mod only tests instanceof).
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }
}
