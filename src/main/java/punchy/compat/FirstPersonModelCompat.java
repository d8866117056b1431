package punchy.compat;

import punchy.platform.Services;

/**
 * First-person Model: when it is enabled and draws the hands as part of its first-person body (its
 * "vanilla hands" option off), the mod's own arms would be a second pair, so none are drawn.
 */
public final class FirstPersonModelCompat {
    private static final String MOD_ID = "firstperson";
    private static final String CORE = "dev.tr7zw.firstperson.FirstPersonModelCore";

    private FirstPersonModelCompat() {}

    public static boolean shouldHideHands() {
        if (!Services.PLATFORM.isModLoaded(MOD_ID)) return false;
        Object core = CompatReflection.staticField(CORE, "instance");
        // A missing instance answers null here, which is not TRUE, so the hands stay drawn.
        if (!Boolean.TRUE.equals(CompatReflection.call(core, "isEnabled"))) return false;
        Object config = CompatReflection.call(core, "getConfig");
        // Only an explicit false hides the hands. A missing field or config keeps them.
        return Boolean.FALSE.equals(CompatReflection.field(config, "vanillaHands"));
    }
}
