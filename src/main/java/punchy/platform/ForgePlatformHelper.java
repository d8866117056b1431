/*
 * Answers the loader-neutral mod-loaded query by asking Forge's mod list for that id.
 */
package punchy.platform;

import net.minecraftforge.fml.ModList;

import punchy.platform.services.IPlatformHelper;

public class ForgePlatformHelper implements IPlatformHelper {

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
