// Stand-in for the game's net.minecraft.server.packs.resources.Resource: one file found in a pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.packs.PackResources;

public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    /**
     * The source pack is dropped here; the game's Resource keeps it and returns it from source().
     */
    public Resource(PackResources source, IoSupplier<InputStream> streamSupplier) {
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}
