/*
 * Forge-side client platform. It stores key mappings, end-of-tick handlers and resource reload
 * handlers in static lists shared by every instance, and passes them to Forge when the matching
 * bus events fire. It also adds a built-in client resource pack from the mod file and registers
 * the debug client commands. init must attach the listeners before Forge fires these events, or
 * nothing stored here reaches Forge.
 */
package punchy.platform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

import punchy.client.command.PunchyDebugCommands;
import punchy.platform.services.IClientPlatform;

public class ForgeClientPlatform implements IClientPlatform {

    /**
     * Location of the built-in pack's root inside the mod file.
     */
    private static final String BUILTIN_PACK_PATH = "resourcepacks/punchy";
    private static final Component BUILTIN_PACK_TITLE = Component.literal("Punchy!");

    /**
     * Each list is read only when its event fires, so key mappings and reload handlers added after
     * their registration event has passed are not handed to Forge by this code.
     */
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final List<Consumer<Minecraft>> TICK_HANDLERS = new ArrayList<>();
    private static final List<Consumer<ResourceManager>> RELOAD_HANDLERS = new ArrayList<>();

    public static void init() {
        RegisterKeyMappingsEvent.BUS.addListener(ForgeClientPlatform::onRegisterKeyMappings);
        RegisterClientReloadListenersEvent.BUS.addListener(ForgeClientPlatform::onRegisterReloadListeners);
        AddPackFindersEvent.BUS.addListener(ForgeClientPlatform::onAddPackFinders);
        RegisterClientCommandsEvent.BUS.addListener(ForgeClientPlatform::onRegisterClientCommands);
        TickEvent.ClientTickEvent.Post.BUS.addListener(ForgeClientPlatform::onClientTick);
    }

    @Override
    public void registerKeyMapping(KeyMapping mapping) {
        KEY_MAPPINGS.add(mapping);
    }

    @Override
    public void registerClientTickEnd(Consumer<Minecraft> handler) {
        TICK_HANDLERS.add(handler);
    }

    @Override
    public void registerReloadListener(Identifier id, Consumer<ResourceManager> handler) {
        // The handler is kept without the id and is wrapped as a reload listener in
        // onRegisterReloadListeners.
        RELOAD_HANDLERS.add(handler);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping mapping : KEY_MAPPINGS) {
            event.register(mapping);
        }
    }

    private static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        for (Consumer<ResourceManager> handler : RELOAD_HANDLERS) {
            // The cast adapts the method reference to the listener's single abstract method, so
            // each resource reload calls the handler with the new ResourceManager.
            event.registerReloadListener((ResourceManagerReloadListener) handler::accept);
        }
    }

    private static void onAddPackFinders(AddPackFindersEvent event) {
        // Pack finders are queried for each pack type, and only the client resource repository
        // gets this pack.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        IModFileInfo modFileInfo = ModList.getModFileById("punchy");
        // With no mod file for the id punchy loaded, no pack is added.
        if (modFileInfo == null) return;
        Path packRoot = modFileInfo.getFile().findResource(BUILTIN_PACK_PATH);
        // The selection config marks the pack as required (always enabled), places it at the
        // bottom of the pack order, and leaves that position not fixed.
        Pack pack = Pack.readMetaAndCreate(
                new PackLocationInfo("mod/punchy:punchy", BUILTIN_PACK_TITLE, PackSource.BUILT_IN, Optional.empty()),
                new PathPackResources.PathResourcesSupplier(packRoot),
                PackType.CLIENT_RESOURCES,
                new PackSelectionConfig(true, Pack.Position.BOTTOM, false)
        );
        // readMetaAndCreate returns null when the pack metadata cannot be read, in which case the
        // repository is left unchanged.
        if (pack != null) {
            // The repository source hands back the same Pack object each time the repository is
            // scanned.
            event.addRepositorySource(consumer -> consumer.accept(pack));
        }
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        PunchyDebugCommands.register(event.getDispatcher());
    }

    private static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        // The client is looked up once per tick, and the handlers then run in the order they were
        // registered.
        Minecraft client = Minecraft.getInstance();
        for (Consumer<Minecraft> handler : TICK_HANDLERS) {
            handler.accept(client);
        }
    }
}
