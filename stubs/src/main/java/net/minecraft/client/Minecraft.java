// Stand-in for the game's net.minecraft.client.Minecraft: the client singleton; a host fills its public fields.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The game's client builds its level, renderers and resources itself, but this constructor only
 * stores the directory. Each getter returns whatever a host assigned, which is null until then,
 * and getInstance is null before any client is constructed.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public LocalPlayer player;
    public ClientLevel level;
    public GameRenderer gameRenderer;
    public ResourceManager resourceManager;
    public ItemModelResolver itemModelResolver;
    public EntityModelSet entityModels;
    public EntityRenderDispatcher entityRenderDispatcher;
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    public DeltaTracker deltaTracker = DeltaTracker.ONE;
    public PackRepository resourcePackRepository;

    /** Like the game, the newest client becomes the instance. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }
}
