package punchy.mixin.client.accessor;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a part's private cube list and children, so the renderer can copy a part.
 */
@Mixin(ModelPart.class)
public interface ModelPartAccessor {

    /**
     * The part's own cube list.
     */
    @Accessor("cubes")
    List<ModelPart.Cube> punchy$getCubes();

    /**
     * Children keyed by name; the name is how child parts are looked up.
     */
    @Accessor("children")
    Map<String, ModelPart> punchy$getChildren();
}
