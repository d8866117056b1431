package punchy.compat;

import java.util.Locale;

import punchy.platform.Services;

/**
 * Entity Model Features (with Entity Texture Features, the CEM format): a resource pack can give a
 * proxy model such as the chest its own model and animation. The in-hand physics would then move
 * parts that pack animates itself, so it is turned off for that target. Textures alone (ETF) change
 * no parts and do not count.
 */
public final class EmfEtfCemCompat {
    private static final String MOD_ID = "entity_model_features";
    private static final String MANAGER = "traben.entity_model_features.EMFManager";

    /** Proxy models with in-hand physics; the lower-case name is the CEM model name. */
    public enum ProxyPhysicsTarget {
        CHEST
    }

    private EmfEtfCemCompat() {}

    public static boolean disableProxyPhysics(ProxyPhysicsTarget target) {
        // Without the mod, physics always stays on.
        if (!Services.PLATFORM.isModLoaded(MOD_ID)) return false;
        Object manager = CompatReflection.callStatic(MANAGER, "getInstance");
        // CHEST is looked up as "chest". Any answer other than TRUE, including a failed lookup,
        // keeps the physics on.
        return Boolean.TRUE.equals(CompatReflection.call(manager, "hasCustomModel", target.name().toLowerCase(Locale.ROOT)));
    }
}
