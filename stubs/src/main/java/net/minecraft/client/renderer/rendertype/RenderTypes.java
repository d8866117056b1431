// Stand-in for Minecraft's RenderTypes: the factories the mod calls, one cached type per name and texture.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    private RenderTypes() {
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return textured("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return textured("entity_translucent_emissive", texture);
    }

    public static RenderType armorCutoutNoCull(Identifier texture) {
        return textured("armor_cutout_no_cull", texture);
    }

    public static RenderType armorCutoutNoCullGlint(Identifier texture) {
        return textured("armor_cutout_no_cull_glint", texture);
    }

    public static RenderType armorTrim(Identifier texture, boolean decal) {
        return textured(decal ? "armor_trim_decal" : "armor_trim", texture);
    }

    public static RenderType debugFilledBox() {
        return TYPES.computeIfAbsent("debug_filled_box",
                name -> RenderType.create(name, RenderSetup.builder(pipeline(name)).createRenderSetup()));
    }

    /**
     * Every textured factory builds the same setup, with one nearest-filter repeating sampler, the
     * overlay and a pipeline that has only a location, so the types differ only in name and
     * texture, unlike the game's, whose pipelines set their own blending, culling and shaders.
     */
    private static RenderType textured(String name, Identifier texture) {
        return TYPES.computeIfAbsent(name + "|" + texture, key -> RenderType.create(name,
                RenderSetup.builder(pipeline(name))
                        .withTexture("Sampler0", texture, () -> RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST, false))
                        .useOverlay()
                        .createRenderSetup()));
    }

    private static RenderPipeline pipeline(String name) {
        return RenderPipeline.builder().withLocation("pipeline/" + name).build();
    }
}
