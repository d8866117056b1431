// Stand-in for Forge's net.minecraftforge.fml.ModList: loaded mods and their files; a host adds mods with add().
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.locating.IModFile;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, IModFileInfo> files = new HashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Registers a loaded mod whose files are under root (a directory, or a jar's file-system root). */
    public void add(String modId, Path root) {
        files.put(modId, new ModFile(root));
    }

    public boolean isLoaded(String modId) {
        return files.containsKey(modId);
    }

    /** The mod's file info, or null when no such mod is loaded. */
    public static IModFileInfo getModFileById(String modId) {
        return INSTANCE.files.get(modId);
    }

    private record ModFile(Path root) implements IModFile, IModFileInfo {
        @Override
        public Path findResource(String... path) {
            return root.resolve(String.join("/", path));
        }

        @Override
        public IModFile getFile() {
            return this;
        }
    }
}
