package punchy.platform;

import java.util.ServiceLoader;

import punchy.platform.services.IClientPlatform;
import punchy.platform.services.IPlatformHelper;

/**
 * Loader-neutral entry points, filled from the {@code META-INF/services} files of the loader module
 * that ships with the mod (Forge here).
 */
public final class Services {

    /**
     * PLATFORM loads before CLIENT. If either throws, Services fails class init and every later
     * use of it fails too.
     */
    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);
    public static final IClientPlatform CLIENT = load(IClientPlatform.class);

    private Services() {}

    /**
     * With several implementations present, whichever ServiceLoader lists first wins. The mod's
     * own class loader is searched.
     */
    private static <T> T load(Class<T> type) {
        // A missing implementation is a packaging error, so it fails at class init rather than on
        // first use somewhere deep in a frame.
        return ServiceLoader.load(type, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No service implementation for " + type.getName()));
    }
}
