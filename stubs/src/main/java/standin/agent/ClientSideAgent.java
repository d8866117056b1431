// Stand-in for the game loader's part: the platform agent through which Mixin learns the side it runs on.
// The game client is "CLIENT"; without it Mixin skips the config's "client" list.
package standin.agent;

import java.util.Collection;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public final class ClientSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
    @Override
    public void init() {
        // Nothing to set up: the side is all this agent supplies.
    }

    @Override
    public String getSideName() {
        return "CLIENT";
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        // The mod's config is added by name in the agent's premain, not found through containers.
        return null;
    }
}
