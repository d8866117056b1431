// Stand-in for the game's net.minecraft.core.ClientAsset (client texture assets by id).
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    interface Texture extends ClientAsset {
        /** The texture file: textures/<id path>.png. */
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
        public ResourceTexture(Identifier id) {
            this(id, id.withPath("textures/" + id.getPath() + ".png"));
        }
    }
}
