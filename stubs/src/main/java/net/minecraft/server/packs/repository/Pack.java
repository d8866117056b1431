// Stand-in for the game's net.minecraft.server.packs.repository.Pack: a found pack with its pack.mcmeta description.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final PackSelectionConfig selectionConfig;

    /**
     * The description argument is dropped here, unlike the game's Pack, which keeps it for
     * display.
     */
    public Pack(PackLocationInfo location, ResourcesSupplier resources, Component description, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.selectionConfig = selectionConfig;
    }

    /** Reads the pack's pack.mcmeta; null (pack skipped) when it is missing or has no "pack" section. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selectionConfig) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> meta = pack.getRootResource("pack.mcmeta");
            if (meta == null) return null;
            JsonObject section;
            try (InputStream in = meta.get()) {
                section = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("pack");
            }
            if (section == null) return null;
            // The description is read only as a plain JSON string, so a text-component object
            // throws and the pack is skipped; the game parses it as a component.
            return new Pack(location, resources, Component.literal(section.get("description").getAsString()), selectionConfig);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    public Component getTitle() {
        return location.title();
    }

    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }

    public PackResources open() {
        return resources.openPrimary(location);
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    /** Opens a pack's files. */
    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }
}
