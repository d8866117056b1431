// Stand-in for the game's net.minecraft.server.packs.PathPackResources: a pack read from a directory (or a path in a jar).
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    private static IoSupplier<InputStream> fileSupplier(Path file) {
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        return fileSupplier(root.resolve(String.join("/", path)));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        return fileSupplier(root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath()));
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<Identifier, IoSupplier<InputStream>> output) {
        Path nsRoot = root.resolve(type.getDirectory()).resolve(namespace);
        Path dir = nsRoot.resolve(path);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                Identifier id = Identifier.tryParse(namespace + ":" + nsRoot.relativize(file));
                if (id != null) output.accept(id, () -> Files.newInputStream(file));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(dir)) return namespaces;
        try (Stream<Path> entries = Files.list(dir)) {
            // Any folder name is taken as a namespace here; the game's version skips folder names
            // that are not valid namespaces.
            entries.filter(Files::isDirectory).forEach(p -> namespaces.add(p.getFileName().toString().replace("/", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return namespaces;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
    }

    /** Opens the pack at a fixed root. */
    public record PathResourcesSupplier(Path content) implements Pack.ResourcesSupplier {
        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(location, content);
        }
    }
}
