// Stand-in for Minecraft's RenderType: a named render setup; records its name and first texture for printing.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    /** The game's factory (RenderTypeAccessor invokes it). */
    static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return name;
    }

    /** The first bound texture, or null for an untextured type. */
    public Identifier texture() {
        return setup.textures.values().stream().findFirst().orElse(null);
    }

    @Override
    public String toString() {
        Identifier texture = texture();
        return texture == null ? name : name + "[" + texture + "]";
    }
}
