/*
 * Builds a client in the order the game and Forge start one. Minecraft's level, player, renderer
 * and resource fields are set first. The mod is then entered in ModList, constructed only by the
 * first fixture, and sent the pack-finder, key, reload-listener and client-command events, with
 * packs reloaded and a resource reload run between the last two. Tests drive the result through
 * tick, press, runCommand and renderFrame, which all act on the same mc and player. handsState is
 * the only render state kept from one frame to the next.
 */
package punchy.testsupport;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;

import punchy.PunchyMod;

/**
 * The stand-in game started as the game and Forge start a client: a first-person Minecraft, a level, a
 * local player holding the given items, the mod constructed, then the start-up events.
 */
public final class GameFixture {
    /** Forge constructs a mod once per game; its listeners stay on the static buses for later fixtures. */
    private static boolean modConstructed;

    public final Minecraft mc;
    public final LocalPlayer player;
    /**
     * packs and resources are the same objects installed on mc below, so the mod's event listeners
     * and the game see one repository and one resource manager.
     */
    public final PackRepository packs = new PackRepository();
    public final ReloadableResourceManager resources = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    public final CommandSourceStack commandSource = new CommandSourceStack();
    /**
     * Reused by every renderFrame call, unlike the player state and storage, which are made fresh
     * each frame.
     */
    public final FirstPersonHandsAndItemsRenderState handsState = new FirstPersonHandsAndItemsRenderState();

    public GameFixture(File gameDirectory, ItemStack mainHand, ItemStack offHand) {
        mc = new Minecraft(gameDirectory);
        // The level is set before the player because the player is constructed on it.
        mc.level = new ClientLevel();
        player = new LocalPlayer(mc.level);
        player.setItemInHand(InteractionHand.MAIN_HAND, mainHand);
        player.setItemInHand(InteractionHand.OFF_HAND, offHand);
        mc.player = player;
        mc.gameRenderer = new GameRenderer();
        mc.entityModels = new EntityModelSet();
        // Both dispatchers share the one EntityModelSet set on mc.
        mc.entityRenderDispatcher = new EntityRenderDispatcher(mc.entityModels, new EquipmentAssetManager());
        mc.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(mc.entityModels);
        mc.itemModelResolver = new ItemModelResolver();
        mc.resourceManager = resources;
        mc.resourcePackRepository = packs;

        // The ModList entry is added for every fixture, while the construction below happens only
        // once.
        ModList.get().add(PunchyMod.MOD_ID, modRoot());
        if (!modConstructed) {
            new PunchyMod();
            modConstructed = true;
        }

        // Pack finders are posted before packs.reload and reload listeners before createReload, so
        // the mod's pack can be among those opened and its listeners can take part in this first
        // reload; commands are registered last.
        AddPackFindersEvent.BUS.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, packs::addPackFinder));
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent(mc.options));
        RegisterClientReloadListenersEvent.BUS.post(new RegisterClientReloadListenersEvent(resources));
        packs.reload();
        resources.createReload(packs.openAllSelected());
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(commands));
    }

    /** The class path root (directory or jar) holding resourcepacks/punchy, as Forge's mod file gives it. */
    private static Path modRoot() {
        try {
            // The URI of the pack's metadata file on the class path, either a file URI or a jar
            // URI.
            URI packMeta = GameFixture.class.getClassLoader().getResource("resourcepacks/punchy/pack.mcmeta").toURI();
            if (packMeta.getScheme().equals("jar")) {
                try {
                    // Path.of on a jar URI needs its zip file system to exist first; the JDK
                    // throws FileSystemNotFoundException otherwise.
                    FileSystems.newFileSystem(packMeta, Map.of());
                } catch (FileSystemAlreadyExistsException openedByEarlierFixture) {
                }
            }
            // Three parents up from the metadata file: for
            // .../classes/resourcepacks/punchy/pack.mcmeta this gives .../classes.
            return Path.of(packMeta).getParent().getParent().getParent();
        } catch (URISyntaxException | IOException e) {
            // The checked exceptions are wrapped so the constructor needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** One game tick: player and level age, then Forge's client tick end. */
    public void tick() {
        // Counters are advanced before the event is posted, so listeners see the new tick and game
        // time.
        player.tickCount++;
        mc.level.gameTime++;
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    /** The binding with this name in the controls list, or null. */
    public KeyMapping key(String name) {
        for (KeyMapping mapping : mc.options.keyMappings) {
            // The first binding with a matching name wins; the scan is linear over the options
            // list.
            if (mapping.getName().equals(name)) return mapping;
        }
        return null;
    }

    /** One press of the binding's key, as input delivers it. */
    public void press(KeyMapping mapping) {
        KeyMapping.click(mapping.getKey());
    }

    /** A typed client command without the slash. */
    public int runCommand(String command) throws CommandSyntaxException {
        // Returns the matched command's int result; input that matches no registered branch throws
        // CommandSyntaxException.
        return commands.execute(command, commandSource);
    }

    /** One first-person hands pass; returns what was submitted. */
    public SubmitNodeStorage renderFrame(float partialTicks) {
        // Replaced each frame so anything reading the delta tracker sees this frame's
        // partialTicks.
        mc.deltaTracker = new DeltaTracker.DefaultValue(partialTicks);
        PlayerRenderState playerState = new PlayerRenderState();
        // The cast assumes the dispatcher extracts an AvatarRenderState for a player; any other
        // state type throws ClassCastException here.
        playerState.avatarRenderState = (AvatarRenderState) mc.getEntityRenderDispatcher().extractEntity(player, partialTicks);
        SubmitNodeStorage storage = new SubmitNodeStorage();
        // A new renderer each frame, while handsState carries over from earlier frames.
        new FirstPersonHandsAndItemsRenderer(mc.getEntityRenderDispatcher(), mc.getItemModelResolver())
                .submitHandsWithItems(partialTicks, new PoseStack(), storage, playerState, handsState);
        // The storage is new for this call, so it holds only this frame's submissions.
        return storage;
    }
}
