// Stand-in for the game's net.minecraft.server.packs.repository.RepositorySource (a pack finder).
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> onLoad);
}
