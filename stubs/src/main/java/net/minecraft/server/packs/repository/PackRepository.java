// Stand-in for the game's net.minecraft.server.packs.repository.PackRepository: finds packs from its sources.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final List<RepositorySource> sources = new ArrayList<>();
    private final Map<String, Pack> available = new LinkedHashMap<>();

    public void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    /** Asks every source for its packs again. */
    public void reload() {
        available.clear();
        for (RepositorySource source : sources) {
            source.loadPacks(pack -> available.put(pack.getId(), pack));
        }
    }

    public Map<String, Pack> getAvailablePacks() {
        return available;
    }

    /** Every found pack is selected (the stand-in has no pack screen); bottom-position packs come first. */
    public List<Pack> getSelectedPacks() {
        List<Pack> selected = new ArrayList<>(available.values());
        selected.sort(Comparator.comparing(p -> p.selectionConfig().defaultPosition() == Pack.Position.TOP));
        return selected;
    }

    public List<PackResources> openAllSelected() {
        List<PackResources> opened = new ArrayList<>();
        for (Pack pack : getSelectedPacks()) {
            opened.add(pack.open());
        }
        return opened;
    }
}
