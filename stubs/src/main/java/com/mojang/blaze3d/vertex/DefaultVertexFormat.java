// Stand-in for Minecraft's DefaultVertexFormat: the entity vertex layout the mod's pipeline binds.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat ENTITY = new VertexFormat("entity");

    private DefaultVertexFormat() {
    }
}
