/*
 * Runs the punchy mod without a real game. It builds a Minecraft client with a temporary game
 * directory, a level and a player equipped from command-line options, then constructs the mod by
 * reflection and posts the Forge start-up events in order: pack finders, key mappings, reload
 * listeners, client commands. It then runs client ticks, presses the inspect key, executes the
 * typed commands and draws first-person frames, printing each frame's submissions. The tick helper
 * advances player and level time, then posts the client tick event. It is called between stages so
 * the mod sees each change before the next one.
 */
package example;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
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
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;

/**
 * Plays the host's part for the mod, and no more: a stand-in game in first person, the mod constructed as
 * Forge does, the start-up events, client ticks, inspect key presses, one typed client command, then
 * first-person frames whose submissions are printed. Must run with the Mixin agent (see README).
 */
public final class PunchyExample {

    public static void main(String[] args) throws Exception {
        // Defaults are copied into a HashMap because Map.of is immutable and options from args
        // overwrite them; for example "--frames 5 --main minecraft:bow" changes only those two
        // keys.
        Map<String, String> opts = new HashMap<>(Map.of("--main", "minecraft:iron_sword", "--off", "minecraft:air",
                "--chest", "minecraft:air", "--presses", "1", "--ticks", "10", "--frames", "3",
                "--command", "punchy debug pose on; punchy debug pos 0 2 0", "--state", ""));
        // Arguments are read as key/value pairs, so a trailing key with no value is skipped; with
        // three arguments only the first pair is read.
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);

        // A fresh directory on each run means no config from an earlier run is picked up.
        Path gameDir = Files.createTempDirectory("punchy-game");
        if (opts.containsKey("--settings")) {
            Files.createDirectories(gameDir.resolve("config"));
            // The settings file must be in place before the mod is constructed, since its
            // constructor loads the config.
            Files.copy(Path.of(opts.get("--settings")), gameDir.resolve("config/punchy.json"));
        }

        Minecraft mc = new Minecraft(gameDir.toFile());
        mc.level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(mc.level);
        // An id of minecraft:air leaves the hand empty, because stack returns ItemStack.EMPTY for
        // it.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack(opts.get("--main"), mc.level));
        player.setItemInHand(InteractionHand.OFF_HAND, stack(opts.get("--off"), mc.level));
        player.setItemSlot(EquipmentSlot.CHEST, stack(opts.get("--chest"), mc.level));
        mc.player = player;
        // Player states the mod reads on each tick, separated by ','.
        for (String state : opts.get("--state").split(",")) {
            // Trimming allows "sprinting, in_water"; the default empty --state splits into one
            // empty string, which the first case accepts.
            switch (state.trim()) {
                case "" -> { }
                case "sprinting" -> player.sprinting = true;
                case "in_water" -> player.inWater = true;
                // A living mount, as a horse is.
                case "riding" -> player.vehicle = new LivingEntity(null, mc.level);
                // An unknown state stops the run before any mod code is loaded.
                default -> throw new IllegalArgumentException("unknown state " + state);
            }
        }
        mc.gameRenderer = new GameRenderer();
        mc.entityModels = new EntityModelSet();
        mc.entityRenderDispatcher = new EntityRenderDispatcher(mc.entityModels, new EquipmentAssetManager());
        mc.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(mc.entityModels);
        mc.itemModelResolver = new ItemModelResolver();
        PackRepository packs = new PackRepository();
        // The subclass numbers listeners in registration order and wraps each one, so every reload
        // prints which listener runs before delegating to it.
        ReloadableResourceManager resources = new ReloadableResourceManager(PackType.CLIENT_RESOURCES) {
            private int registered;

            @Override
            public void registerReloadListener(PreparableReloadListener listener) {
                // The number is taken at registration, so the first listener registered prints 1
                // on every reload.
                int number = ++registered;
                super.registerReloadListener(manager -> {
                    System.out.println("  reload listener " + number + " runs with the new resource manager");
                    listener.reload(manager);
                });
            }
        };
        mc.resourceManager = resources;
        mc.resourcePackRepository = packs;
        System.out.println("player holds " + player.getMainHandItem() + " / " + player.getOffhandItem()
                + ", chest " + player.getItemBySlot(EquipmentSlot.CHEST) + "; state: " + opts.get("--state"));

        // Forge finds the mod file and constructs the @Mod class by its annotation.
        ModList.get().add("punchy", modRoot());
        Class<?> modClass = Class.forName("punchy.PunchyMod");
        System.out.println("constructing @Mod(\"" + modClass.getAnnotation(net.minecraftforge.fml.common.Mod.class).value()
                + "\") " + modClass.getName());
        // The constructor's init calls run here; the events posted below are what they respond to.
        modClass.getConstructor().newInstance();

        System.out.println("post AddPackFindersEvent(CLIENT_RESOURCES)");
        AddPackFindersEvent.BUS.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, packs::addPackFinder));
        // The repository is reloaded after the finders are added, so the packs they supply show up
        // as available.
        packs.reload();
        packs.getAvailablePacks().values().forEach(p ->
                System.out.println("  pack found: " + p.getId() + " \"" + p.getTitle().getString() + "\""));
        System.out.println("post RegisterKeyMappingsEvent");
        RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent(mc.options));
        for (KeyMapping mapping : mc.options.keyMappings) {
            System.out.println("  key in controls list: " + mapping.getName() + " -> " + mapping.getKey());
        }
        System.out.println("post RegisterClientReloadListenersEvent, then reload");
        RegisterClientReloadListenersEvent.BUS.post(new RegisterClientReloadListenersEvent(resources));
        // This runs every registered listener against the selected packs; the check below shows
        // whether the mod's pack supplied its geo file.
        resources.createReload(packs.openAllSelected());
        System.out.println("  geo read from pack: "
                + resources.getResource(Identifier.fromNamespaceAndPath("punchy", "geo/player.geo.json")).isPresent());
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        CommandSourceStack source = new CommandSourceStack();
        System.out.println("post RegisterClientCommandsEvent");
        RegisterClientCommandsEvent.BUS.post(new RegisterClientCommandsEvent(commands));

        // Integer.parseInt throws NumberFormatException if a count option is not a number.
        int ticks = Integer.parseInt(opts.get("--ticks"));
        for (int t = 0; t < ticks; t++) tick(mc, player);
        System.out.println("ran " + ticks + " client ticks");

        // The key is found by name among the registered mappings; if none matches, inspect stays
        // null and no clicks are sent, though the requested count is still printed.
        KeyMapping inspect = null;
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (mapping.getName().equals("key.punchy.inspect")) inspect = mapping;
        }
        int presses = Integer.parseInt(opts.get("--presses"));
        for (int p = 0; p < presses && inspect != null; p++) KeyMapping.click(inspect.getKey());
        System.out.println("pressed the inspect key " + presses + " time(s)");
        // The ticks after the clicks let the mod consume the presses before commands and frames
        // run.
        tick(mc, player);

        // Several commands may be given, separated by ';'.
        for (String command : opts.get("--command").split(";")) {
            // The message list is cleared, so each printed line shows only what that command sent.
            source.messages.clear();
            try {
                // A syntax error is caught and printed, and the loop goes on to the next command.
                int result = commands.execute(command.trim(), source);
                System.out.println("/" + command.trim() + " -> " + result + " " + source.messages);
            } catch (CommandSyntaxException e) {
                System.out.println("/" + command.trim() + " refused: " + e.getMessage());
            }
        }

        // One hands state is shared by every frame, so whatever the renderer keeps in it carries
        // over between frames.
        FirstPersonHandsAndItemsRenderState handsState = new FirstPersonHandsAndItemsRenderState();
        int frames = Integer.parseInt(opts.get("--frames"));
        for (int f = 0; f < frames; f++) {
            // A fixed 0.5 samples every frame halfway between the last two ticks.
            float partialTicks = 0.5F;
            mc.deltaTracker = new DeltaTracker.DefaultValue(partialTicks);
            PlayerRenderState playerState = new PlayerRenderState();
            playerState.avatarRenderState = (AvatarRenderState) mc.getEntityRenderDispatcher().extractEntity(player, partialTicks);
            // A new storage per frame makes the printed count cover that frame alone.
            SubmitNodeStorage storage = new SubmitNodeStorage();
            new FirstPersonHandsAndItemsRenderer(mc.getEntityRenderDispatcher(), mc.getItemModelResolver())
                    .submitHandsWithItems(partialTicks, new PoseStack(), storage, playerState, handsState);
            System.out.println("frame " + f + ": " + storage.submissions().size() + " submissions");
            storage.submissions().forEach(s -> System.out.println("  " + s));
            // A tick between frames lets each frame show the state one tick later.
            tick(mc, player);
        }
    }

    private static void tick(Minecraft mc, LocalPlayer player) {
        player.tickCount++;
        mc.level.gameTime++;
        // The event is posted after the counters move, so listeners see the new tick count and
        // game time.
        TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
    }

    private static ItemStack stack(String id, ClientLevel level) {
        // Reading Items first registers every item, as the game's bootstrap does.
        Item air = Items.AIR;
        // Identifier.parse reads "namespace:path", for example "minecraft:iron_sword".
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        // Air becomes the shared empty stack rather than a stack holding air.
        if (item == air) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        if (item == Items.FILLED_MAP) {
            // A filled map shows the level's map data with its id, as an explored map would.
            MapId mapId = new MapId(level.maps.size());
            level.maps.put(mapId, new MapItemSavedData());
            stack.set(DataComponents.MAP_ID, mapId);
        }
        return stack;
    }

    /** The class path root holding resourcepacks/punchy (the mod's jar or classes directory). */
    private static Path modRoot() throws Exception {
        URI packMeta = PunchyExample.class.getClassLoader().getResource("resourcepacks/punchy/pack.mcmeta").toURI();
        // Path.of on a jar URI needs its zip file system opened first; a plain file URI needs
        // nothing.
        if (packMeta.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(packMeta, Map.of());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Three parents step from pack.mcmeta to punchy, to resourcepacks, to the class path root.
        return Path.of(packMeta).getParent().getParent().getParent();
    }
}
