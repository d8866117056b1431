// Stand-in for the game's net.minecraft.server.packs.resources.MultiPackResourceManager: packs stacked bottom to top.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    /** Bottom pack first; later packs override earlier ones. */
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            PackResources pack = packs.get(i);
            IoSupplier<InputStream> stream = pack.getResource(type, id);
            if (stream != null) return Optional.of(new Resource(pack, stream));
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, path, (id, stream) -> {
                    if (filter.test(id)) found.put(id, new Resource(pack, stream));
                });
            }
        }
        return found;
    }
}
