// Stand-in for Minecraft's EntityRenderDispatcher: the avatar renderers (wide, slim), boats and minecarts.
package net.minecraft.client.renderer.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.entity.vehicle.boat.ChestBoat;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

public class EntityRenderDispatcher {
    private final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> playerRenderers = new EnumMap<>(PlayerModelType.class);
    /** By entity class (the game keys them by entity type). */
    private final Map<Class<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    public Camera camera;
    public Entity crosshairPickEntity;

    public EntityRenderDispatcher(EntityModelSet models, EquipmentAssetManager equipmentAssets) {
        EquipmentLayerRenderer equipmentRenderer = new EquipmentLayerRenderer(equipmentAssets);
        playerRenderers.put(PlayerModelType.WIDE, new AvatarRenderer<>(models, equipmentRenderer, false));
        playerRenderers.put(PlayerModelType.SLIM, new AvatarRenderer<>(models, equipmentRenderer, true));
        // Every boat and chest boat here uses the oak renderer whatever its wood, unlike the game,
        // which has a renderer per boat type, and the chest boat gets the plain boat layer rather
        // than a chest-boat model.
        renderers.put(Boat.class, new BoatRenderer(models, ModelLayers.OAK_BOAT,
                Identifier.withDefaultNamespace("textures/entity/boat/oak.png")));
        renderers.put(ChestBoat.class, new BoatRenderer(models, ModelLayers.OAK_BOAT,
                Identifier.withDefaultNamespace("textures/entity/chest_boat/oak.png")));
        renderers.put(Minecart.class, new MinecartRenderer(models));
    }

    /** Players get the avatar renderer of their skin's model; other entities the renderer of their class. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T, ?>) playerRenderers.get(player.getSkin().model());
        }
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getClass());
    }

    public void prepare(Camera camera, Entity crosshairPickEntity) {
        this.camera = camera;
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }
}
