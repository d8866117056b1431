// Stand-in for Minecraft's AvatarRenderer: the player renderer (wide or slim model) with its armour layer.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;

public class AvatarRenderer<T extends AbstractClientPlayer> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {

    public AvatarRenderer(EntityModelSet models, EquipmentLayerRenderer equipmentRenderer, boolean slim) {
        super(new PlayerModel(models.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim));
        // Only the armour layer is added, unlike the game, which also adds held-item, cape and
        // other player layers.
        layers.add(new HumanoidArmorLayer<>(
                ArmorModelSet.bake(ModelLayers.PLAYER_ARMOR, models, part -> new HumanoidModel<AvatarRenderState>(part)),
                equipmentRenderer));
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(T player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.chestEquipment = player.getItemBySlot(EquipmentSlot.CHEST);
        state.mainArm = player.getMainArm();
        state.skin = player.getSkin();
    }

    /** The skin's texture file. */
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }
}
