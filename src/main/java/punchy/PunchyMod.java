package punchy;

import net.minecraftforge.fml.common.Mod;

import punchy.client.PunchyClient;
import punchy.platform.ForgeClientPlatform;

/**
 * Forge entry point: Forge constructs this class when it loads the mod.
 */
@Mod(PunchyMod.MOD_ID)
public final class PunchyMod {

    public static final String MOD_ID = "punchy";

    public PunchyMod() {
        // The platform subscribes to Forge's events first, so the client's registrations below are
        // buffered until those events fire.
        ForgeClientPlatform.init();
        PunchyClient.init();
    }
}
