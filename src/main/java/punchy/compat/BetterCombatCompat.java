package punchy.compat;

import net.minecraft.world.item.ItemStack;

import punchy.platform.Services;

/**
 * Better Combat: its weapons keep their vanilla third-person display. A stack is a Better Combat
 * weapon when the mod's weapon registry has attributes for it.
 */
public final class BetterCombatCompat {
    private static final String MOD_ID = "bettercombat";
    private static final String WEAPON_REGISTRY = "net.bettercombat.logic.WeaponRegistry";

    private BetterCombatCompat() {}

    public static boolean isAvailable() {
        return Services.PLATFORM.isModLoaded(MOD_ID);
    }

    public static boolean isWeaponStack(ItemStack stack) {
        // A missing registry or any reflection failure also answers null, so such a stack counts
        // as not a weapon.
        return CompatReflection.callStatic(WEAPON_REGISTRY, "getAttributes", stack) != null;
    }
}
