// Stand-in for the game's net.minecraft.server.packs.resources.ResourceManagerReloadListener (reload with no prepare step).
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);

    @Override
    default void reload(ResourceManager resourceManager) {
        onResourceManagerReload(resourceManager);
    }
}
