// Stand-in for the game's net.minecraft.world.item.MobBucketItem (a bucket holding a creature; the mod tests instanceof).
package net.minecraft.world.item;

public class MobBucketItem extends Item {
    public MobBucketItem(Properties properties) {
        super(properties);
    }
}
