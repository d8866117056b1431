// Stand-in for the game's net.minecraft.world.entity.LivingEntity: equipment, item use, elytra flight.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity implements ItemOwner {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public boolean fallFlying;
    /** On a ladder, vine or scaffolding. */
    public boolean onClimbable;
    /** Ticks left of the hurt flash; set to 10 on each hit and counted down. */
    public int hurtTime;
    /** Swing progress 0..1 this tick and last tick. */
    public float attackAnim;
    public float oAttackAnim;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /** Adults by default, as in the game (ageable mobs override it). */
    public boolean isBaby() {
        return false;
    }

    public HumanoidArm getMainArm() {
        return mainArm;
    }

    /** Starts using the stack in the hand (drawing a bow, eating, ...). */
    public void startUsingItem(InteractionHand hand) {
        useItem = getItemInHand(hand);
        usedItemHand = hand;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    /** Swing progress at the frame; a swing that wrapped past 1 this tick still eases forward. */
    public float getAttackAnim(float partialTicks) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) delta++;
        return oAttackAnim + delta * partialTicks;
    }

    /** Raising a shield: using one. */
    public boolean isBlocking() {
        // Blocking starts on the first tick of use in this stub; the game's shield blocks only
        // after a short use delay.
        return isUsingItem() && getUseItem().getItem() instanceof ShieldItem;
    }

    public boolean onClimbable() {
        return onClimbable;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }
}
