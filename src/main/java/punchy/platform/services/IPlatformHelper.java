package punchy.platform.services;

/**
 * Loader queries shared by the compat classes.
 */
public interface IPlatformHelper {

    /**
     * True when a mod with this id is loaded.
     */
    boolean isModLoaded(String modId);
}
