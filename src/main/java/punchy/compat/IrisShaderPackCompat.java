package punchy.compat;

import punchy.platform.Services;

/**
 * Iris (Oculus on Forge): whether a shader pack is in use, through Iris's public API. Tri-state: false
 * without the mod, null when the mod is there but does not answer.
 */
public final class IrisShaderPackCompat {
    private static final String IRIS_API = "net.irisshaders.iris.api.v0.IrisApi";

    private IrisShaderPackCompat() {}

    public static Boolean queryShaderPackInUse() {
        // Either mod id counts, since both expose the same API.
        if (!Services.PLATFORM.isModLoaded("iris") && !Services.PLATFORM.isModLoaded("oculus")) {
            return Boolean.FALSE;
        }
        Object api = CompatReflection.callStatic(IRIS_API, "getInstance");
        // A non-Boolean answer or a failure gives null, so "unknown" stays distinct from "no
        // shader pack".
        return CompatReflection.call(api, "isShaderPackInUse") instanceof Boolean inUse ? inUse : null;
    }
}
