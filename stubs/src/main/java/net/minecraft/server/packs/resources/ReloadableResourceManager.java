// Stand-in for the game's net.minecraft.server.packs.resources.ReloadableResourceManager: the client's manager;
// a reload swaps in the new packs and runs every registered listener with it.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private ResourceManager resources;

    public ReloadableResourceManager(PackType type) {
        this.type = type;
        this.resources = new MultiPackResourceManager(type, List.of());
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Switches to the given packs (bottom first) and runs the listeners in registration order. */
    public void createReload(List<PackResources> packs) {
        // The previous packs stay open here; the game closes them before switching.
        resources = new MultiPackResourceManager(type, packs);
        for (PreparableReloadListener listener : listeners) {
            listener.reload(this);
        }
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        return resources.getResource(id);
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        return resources.listResources(path, filter);
    }
}
