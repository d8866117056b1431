// Stand-in for the game's net.minecraft.server.packs.PackResources: the files of one pack.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** A file at the pack root (e.g. pack.mcmeta), or null when absent. */
    IoSupplier<InputStream> getRootResource(String... path);

    /** The file <type dir>/<namespace>/<path>, or null when absent. */
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** Every file under <type dir>/<namespace>/<path>. */
    void listResources(PackType type, String namespace, String path, BiConsumer<Identifier, IoSupplier<InputStream>> output);

    Set<String> getNamespaces(PackType type);

    PackLocationInfo location();

    @Override
    void close();
}
