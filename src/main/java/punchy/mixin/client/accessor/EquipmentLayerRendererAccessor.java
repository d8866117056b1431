package punchy.mixin.client.accessor;

import java.util.function.Function;

import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.resources.model.EquipmentAssetManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The equipment assets and the memoised trim texture lookup used to draw armour on the arms. */
@Mixin(EquipmentLayerRenderer.class)
public interface EquipmentLayerRendererAccessor {
    /**
     * The wildcard types spare the caller naming the lookup's key and value types; it must cast
     * before applying it.
     */
    @Accessor("trimTextureLookup")
    Function<?, ?> punchy$getTrimTextureLookup();

    /**
     * The manager the equipment layers are resolved from.
     */
    @Accessor("equipmentAssets")
    EquipmentAssetManager punchy$getEquipmentAssets();
}
