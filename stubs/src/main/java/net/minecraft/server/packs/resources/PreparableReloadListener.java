// Stand-in for the game's net.minecraft.server.packs.resources.PreparableReloadListener; the game's
// asynchronous prepare/apply stages are one synchronous call here.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resourceManager);
}
