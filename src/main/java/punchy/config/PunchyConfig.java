package punchy.config;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The user's settings, read once at start-up from {@code <game dir>/config/punchy.json}. The JSON
 * keys are the field names below; a missing file or key keeps its default (every enable* on,
 * every disable* off, nothing blacklisted). The getters are read every frame, so they only return
 * the loaded values.
 */
public final class PunchyConfig {

    /** The values in use; replaced as a whole by {@link #load()}. */
    private static PunchyConfig values = new PunchyConfig();

    // Gson fills a new instance through this class's no-arg constructor, so the initialisers
    // below are the defaults for keys the file leaves out.
    private boolean modEnabled = true;
    /** Item ids such as "minecraft:stone"; a hand holding one is left to vanilla drawing. */
    private List<String> itemBlacklist = List.of();
    /**
     * Every feature and compat flag defaults to on, and every disable* flag defaults to off.
     */
    private boolean betterCombatCompat = true;
    private boolean enableElytraFlightAnimation = true;
    private boolean enableFreezeArmOverlay = true;
    private boolean enableFreezeShake = true;
    private boolean enableMud = true;
    private boolean enableSweat = true;
    private boolean enableBurn = true;
    private boolean enableCustomWalk = true;
    private boolean enableSprintArmSwing = true;
    private boolean renderArmorArmsFP = true;
    private boolean disableNativeItemPhysics = false;
    private boolean disableArmPhysics = false;
    private boolean disableBoatFirstPersonAnimations = false;
    private boolean disableEnhancedFireArmEffects = false;
    private boolean disableBoatMinecartRaftModels = false;
    private boolean disableChestModels = false;
    private boolean disablePistonModels = false;
    private boolean disableEnchantingTableModels = false;

    /**
     * This constructor is used both for the defaults and by Gson when it builds the loaded
     * instance.
     */
    private PunchyConfig() {}

    /**
     * Reads the settings file. An absent, empty or unreadable file leaves every setting at its
     * default, so a broken file never stops the game from starting.
     */
    public static void load() {
        // The path is relative to the game directory, not the working directory.
        File file = new File(Minecraft.getInstance().gameDirectory, "config/punchy.json");
        PunchyConfig loaded = null;
        // A missing file throws NoSuchFileException, which is an IOException, so the defaults are
        // kept.
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            // Gson returns null for an empty file. A value of the wrong type throws a
            // JsonSyntaxException, which is a JsonParseException.
            loaded = new Gson().fromJson(reader, PunchyConfig.class);
        } catch (IOException | JsonParseException e) {
            // Absent or unreadable: the defaults stay.
        }
        // The settings are swapped as one object, so a getter sees either all old or all new
        // values and never a mix.
        values = loaded != null ? loaded : new PunchyConfig();
    }

    public static boolean isModEnabled() {
        // The getters do no file access, so calling them every frame costs only a field read.
        return values.modEnabled;
    }

    /** True when the stack's item id is on the blacklist; an empty hand never is. */
    public static boolean isItemBlacklisted(ItemStack stack) {
        // Ids are compared as exact strings of the form "namespace:path". An entry written
        // differently, such as "stone" or "Minecraft:Stone", never matches.
        return !stack.isEmpty() && values.itemBlacklist.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /** A hand is blacklisted while it holds a blacklisted item. */
    public static boolean isHandBlacklisted(Player player, InteractionHand hand) {
        // The check follows whatever is in that hand now, so swapping items changes the answer at
        // once.
        return isItemBlacklisted(player.getItemInHand(hand));
    }

    public static boolean isBetterCombatCompatEnabled() {
        return values.betterCombatCompat;
    }

    public static boolean enableElytraFlightAnimation() {
        return values.enableElytraFlightAnimation;
    }

    public static boolean enableFreezeArmOverlay() {
        return values.enableFreezeArmOverlay;
    }

    public static boolean enableFreezeShake() {
        return values.enableFreezeShake;
    }

    public static boolean enableMud() {
        return values.enableMud;
    }

    public static boolean enableSweat() {
        return values.enableSweat;
    }

    public static boolean enableBurn() {
        return values.enableBurn;
    }

    public static boolean enableCustomWalk() {
        return values.enableCustomWalk;
    }

    public static boolean enableSprintArmSwing() {
        return values.enableSprintArmSwing;
    }

    public static boolean renderArmorArmsFP() {
        return values.renderArmorArmsFP;
    }

    public static boolean disableNativeItemPhysics() {
        return values.disableNativeItemPhysics;
    }

    public static boolean disableArmPhysics() {
        return values.disableArmPhysics;
    }

    public static boolean disableBoatFirstPersonAnimations() {
        return values.disableBoatFirstPersonAnimations;
    }

    public static boolean disableEnhancedFireArmEffects() {
        return values.disableEnhancedFireArmEffects;
    }

    public static boolean disableBoatMinecartRaftModels() {
        return values.disableBoatMinecartRaftModels;
    }

    public static boolean disableChestModels() {
        return values.disableChestModels;
    }

    public static boolean disablePistonModels() {
        return values.disablePistonModels;
    }

    public static boolean disableEnchantingTableModels() {
        return values.disableEnchantingTableModels;
    }
}
