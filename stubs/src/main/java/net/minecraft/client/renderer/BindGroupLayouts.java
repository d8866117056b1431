// Stand-in for Minecraft's BindGroupLayouts: the one-sampler layout the mod's pipeline binds.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout SAMPLER0 = new BindGroupLayout("sampler0");

    private BindGroupLayouts() {
    }
}
