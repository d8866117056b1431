package punchy.platform.services;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Client registrations the mod needs from its loader: key bindings for the controls list, a hook at
 * the end of each client tick, and resource reload listeners.
 */
public interface IClientPlatform {

    /**
     * The mapping must be registered here to appear in the controls list.
     */
    void registerKeyMapping(KeyMapping mapping);

    /**
     * Called at the end of every client tick with the Minecraft instance.
     */
    void registerClientTickEnd(Consumer<Minecraft> handler);

    /**
     * The id names the listener; the handler receives the reloaded resource manager.
     */
    void registerReloadListener(Identifier id, Consumer<ResourceManager> handler);
}
