package punchy.client.render;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.model.EquipmentAssetManager;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.item.equipment.trim.TrimPattern;
import org.joml.Matrix4f;
import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.debug.PunchyDebug;
import punchy.client.state.ClimbStateMachine;
import punchy.compat.SkinLayersCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.EquipmentLayerRendererAccessor;

/**
 * Draws one first-person arm, its armor sleeve and trim from the player's own model. The static
 * fields cache armor models and a trim lookup found once by reflection.
 */
public class PunchyArmRenderer {
	private static ArmorModelSet<?> ARMOR_MODEL_SET;
	private static ArmorModelSet<?> ARMOR_BABY_MODEL_SET;
	private static EquipmentLayerRenderer ARMOR_EQUIPMENT_RENDERER;
	private static EquipmentAssetManager ARMOR_EQUIPMENT_ASSETS;
	private static Object ARMOR_TRIM_TEXTURE_LOOKUP;
	private static Constructor<?> ARMOR_TRIM_TEXTURE_KEY_CONSTRUCTOR;
	private static boolean ARMOR_TRIM_LOOKUP_READY;
	public static void render(AbstractClientPlayer player, float partialTicks,
			PoseStack poseStack, SubmitNodeCollector buffer,
			int combinedLight, HumanoidArm arm) {
	}

	public static void renderPlayerArm(AbstractClientPlayer player, float partialTicks, PoseStack poseStack,
			SubmitNodeCollector buffer, int combinedLight, HumanoidArm arm) {
		Minecraft mc = Minecraft.getInstance();
		var renderer = mc.getEntityRenderDispatcher().getRenderer(player);
		if (!((Object) renderer instanceof LivingEntityRenderer<?, ?, ?> livingRenderer)) {
			return;
		}

		Object modelObj = livingRenderer.getModel();
		if (!(modelObj instanceof PlayerModel playerModel)) {
			return;
		}

		// Every pose change below is undone by the matching popPose, so the caller's stack is
		// unchanged.
		poseStack.pushPose();
		if (PunchyDebug.DEBUG_POSITION_ENABLED) {
			// Debug offsets are in model pixels: one unit is 1/16 block (0.0625). POS_X = 2, for
			// example, moves 0.125.
			poseStack.translate(PunchyDebug.POS_X * 0.0625F, PunchyDebug.POS_Y * 0.0625F, PunchyDebug.POS_Z * 0.0625F);
		}

		// The shared model parts keep their pose between frames. Resetting first stops rotations
		// from the last entity or frame from adding up.
		playerModel.rightArm.resetPose();
		playerModel.leftArm.resetPose();
		playerModel.rightSleeve.resetPose();
		playerModel.leftSleeve.resetPose();

		// Only the requested side is shown, so the other arm submitted from the same model stays
		// hidden.
		playerModel.rightArm.visible = arm == HumanoidArm.RIGHT;
		playerModel.leftArm.visible = arm == HumanoidArm.LEFT;
		playerModel.rightSleeve.visible = arm == HumanoidArm.RIGHT;
		playerModel.leftSleeve.visible = arm == HumanoidArm.LEFT;

		// Only the arms are passed, so the handlers can pose nothing but them.
		Map<String, ModelPart> partsMap = new HashMap<>();
		partsMap.put("right_arm", playerModel.rightArm);
		partsMap.put("left_arm", playerModel.leftArm);

		PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
		if (shouldApplySwimTransforms()) {
			PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);
		}

		// Sleeves are not in partsMap, so they copy the arm's explicit matrix to follow it. A null
		// matrix is copied as null so a sleeve never keeps an old transform.
		copyMatrixToSleeve(playerModel.rightArm, playerModel.rightSleeve);
		copyMatrixToSleeve(playerModel.leftArm, playerModel.leftSleeve);

		boolean slim = player.getSkin().model() == PlayerModelType.SLIM;
		SkinLayersCompat.applyFirstPersonSleeves(player, playerModel, slim,
				arm == HumanoidArm.LEFT,
				arm == HumanoidArm.RIGHT);

		Identifier texture = PunchyArmRenderer.getPlayerTexture(player);

		if (arm == HumanoidArm.RIGHT) {
			buffer.submitModelPart(playerModel.rightArm, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
			buffer.submitModelPart(playerModel.rightSleeve, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
		} else {
			buffer.submitModelPart(playerModel.leftArm, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
			buffer.submitModelPart(playerModel.leftSleeve, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
		}

		poseStack.popPose();
	}

	private static void copyMatrixToSleeve(ModelPart arm, ModelPart sleeve) {
		if (!(arm instanceof TransformablePart tArm) || !(sleeve instanceof TransformablePart tSleeve)) {
			return;
		}

		Matrix4f armMatrix = tArm.punchy$getExplicitTransform();
		if (armMatrix == null) {
			tSleeve.punchy$setExplicitTransform(null);
		} else {
			// Copied so that later changes to the arm's matrix don't move the sleeve.
			tSleeve.punchy$setExplicitTransform(new Matrix4f(armMatrix));
		}
	}

	private static void clearBoatPaddleProxyItemSide(AbstractClientPlayer player, ModelPart itemPart,
			ModelPart gripPart, HumanoidArm arm) {
		if (player == null || arm == null) {
			return;
		}

		// The config can turn off the boat first-person handling.
		if (PunchyConfig.disableBoatFirstPersonAnimations()) {
			return;
		}

		// The item and grip parts are reset only while riding a boat with the paddle renderer
		// active for this arm.
		if (player.getVehicle() instanceof AbstractBoat && BoatPaddleInHandRenderer.isActive(arm)) {
			resetPartPose(itemPart);
			resetPartPose(gripPart);
		}
	}

	private static void resetPartPose(ModelPart part) {
		if (part == null) {
			return;
		}
		part.resetPose();
		// resetPose alone leaves the explicit matrix in place, so it is cleared too.
		clearExplicitTransform(part);
	}

	private static void cancelBoatPaddleLeftHandRotation(PlayerModel playerModel, PoseStack poseStack) {
		if (playerModel == null || poseStack == null) {
			return;
		}

		ModelPart armPart = playerModel.leftArm;
		if (armPart == null) {
			return;
		}

		// Cancel any accumulated rotations on the left arm part
		if (armPart.xRot != 0.0f) {
			poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotation(-armPart.xRot)));
		}
		if (armPart.yRot != 0.0f) {
			poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotation(-armPart.yRot)));
		}
		if (armPart.zRot != 0.0f) {
			poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotation(-armPart.zRot)));
		}
	}

	private static boolean shouldApplySwimTransforms() {
		// Suppression for a climb swap wins over every other rule, including an overlay arm mask.
		if (ClimbStateMachine.shouldSuppressSwimForSwap()) {
			return false;
		}
		if (PunchyAnimationManager.SWIM_HANDLER.hasOverlayArmMask()) {
			// An overlay arm mask always takes the swim transforms.
			return true;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		// With no clip playing, swimming is always applied.
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return true;
		}
		// Dual-handed hand_in/hand_out poses skip the swim transforms.
		if (isDualHandedEquipPoseActive(clip)) {
			return false;
		}
		String name = clip.getName();
		if (name == null || name.isBlank()) {
			return true;
		}
		String key = name.toLowerCase(Locale.ROOT);
		// Names are matched case-insensitively. The use_, set_fire and put_out_fire clips keep the
		// arms out of the swim pose.
		if (key.startsWith("use_") || key.startsWith("set_fire") || key.startsWith("put_out_fire")) {
			return false;
		}
		return true;
	}

	private static boolean isDualHandedEquipPoseActive(AnimationClip clip) {
		if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return false;
		}
		String name = clip.getName();
		if (name == null || name.isBlank()) {
			return false;
		}
		String key = name.toLowerCase(Locale.ROOT);
		boolean isHandAnim = key.equals("hand_in") || key.equals("hand_out")
				|| key.startsWith("hand_in_") || key.startsWith("hand_out_");
		if (!isHandAnim) {
			return false;
		}
		// A pose bound to one arm is not dual-handed, even when the clip's name matches.
		if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
			return false;
		}
		return PunchyAnimationManager.isDualHandedActive(clip,
				PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
	}

	private static void renderArmArmor(AvatarRenderer<AbstractClientPlayer> playerRenderer,
			AvatarRenderState renderState, PlayerModel playerModel, AbstractClientPlayer player,
			HumanoidArm arm,
			PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight) {
		if (playerRenderer == null || renderState == null || playerModel == null || arm == null) {
			return;
		}

		if (!ensureArmorLayer(playerRenderer)) {
			return;
		}

		ItemStack chestStack = renderState.chestEquipment;
		if (!HumanoidArmorLayer.shouldRender(chestStack, EquipmentSlot.CHEST)) {
			return;
		}

		Equippable equippable = chestStack.get(DataComponents.EQUIPPABLE);
		if (equippable == null) {
			return;
		}
		ResourceKey<EquipmentAsset> assetKey = equippable.assetId().orElse(null);
		if (assetKey == null) {
			return;
		}

		ArmorModelSet<?> set = renderState.isBaby ? ARMOR_BABY_MODEL_SET : ARMOR_MODEL_SET;
		if (set == null) {
			return;
		}
		Object armorModelObj = set.get(EquipmentSlot.CHEST);
		if (!(armorModelObj instanceof HumanoidModel<?> armorModelRaw)) {
			return;
		}
		@SuppressWarnings("unchecked")
		HumanoidModel<HumanoidRenderState> armorModel = (HumanoidModel<HumanoidRenderState>) armorModelRaw;

		// Get the armor part (right or left) and clone it so we don't affect the original
		ModelPart sourceArm = arm == HumanoidArm.RIGHT
				? armorModel.rightArm
				: armorModel.leftArm;

		ModelPart armPart = cloneModelPart(sourceArm);
		if (armPart == null) {
			return;
		}

		// Ensure the cloned armor part is visible
		armPart.visible = true;

		// The armor copies the player's arm matrix. If the arm has no explicit transform, nothing
		// is drawn, rather than drawing armor that doesn't line up.
		Matrix4f playerMatrix = null;
		ModelPart playerArm = arm == HumanoidArm.RIGHT ? playerModel.rightArm : playerModel.leftArm;
		if (playerArm instanceof TransformablePart tArm) {
			Matrix4f explicit = tArm.punchy$getExplicitTransform();
			if (explicit != null) {
				// Copied so that posing the armor clone can't change the player arm.
				playerMatrix = new Matrix4f(explicit);
			}
		}
		if (playerMatrix == null) {
			return;
		}
		if (armPart instanceof TransformablePart tArm) {
			tArm.punchy$setExplicitTransform(playerMatrix);
		}

		boolean isLeft = arm == HumanoidArm.LEFT;
		boolean slim = player.getSkin().model() == PlayerModelType.SLIM;

		// Render the armor part (matches player arm transforms)
		poseStack.pushPose();
		if (slim) {
			// Slim arms are a pixel narrower. Shifting half a pixel (0.5/16 = 0.03125), outward
			// for the side drawn, keeps the wide armor mesh centred on the thinner arm.
			poseStack.translate((isLeft ? 1.0f : -1.0f) * 0.5f / 16.0f, 0.0f, 0.0f);
		}
		applyArmMeshOffsets(poseStack, isLeft);
		renderArmorLayersOnPart(
				armPart,
				EquipmentClientInfo.LayerType.HUMANOID,
				assetKey,
				chestStack,
				playerRenderer.getTextureLocation(renderState),
				poseStack,
				buffer,
				combinedLight,
				renderState.outlineColor);
		poseStack.popPose();
	}

	private static void renderArmorLayersOnPart(
			ModelPart armPart,
			EquipmentClientInfo.LayerType layerType,
			ResourceKey<EquipmentAsset> assetKey,
			ItemStack chestStack,
			Identifier playerTexture,
			PoseStack poseStack,
			SubmitNodeCollector collector,
			int combinedLight,
			int outlineColor) {
		if (armPart == null || ARMOR_EQUIPMENT_ASSETS == null) {
			return;
		}
		EquipmentClientInfo info = ARMOR_EQUIPMENT_ASSETS.get(assetKey);
		List<EquipmentClientInfo.Layer> layers = info.getLayers(layerType);
		if (layers.isEmpty()) {
			return;
		}

		// A value of 0 means "no dye" to getColorForLayer.
		int dyedColor = DyedItemColor.getOrDefault(chestStack, 0);
		boolean foil = chestStack.hasFoil();
		int order = 0;

		for (EquipmentClientInfo.Layer layer : layers) {
			int color = getColorForLayer(layer, dyedColor);
			// MIN_VALUE is the skip marker from getColorForLayer. It is not a real tint.
			if (color == Integer.MIN_VALUE) {
				continue;
			}

			// A layer that asks for the player texture falls back to its own texture when none is
			// given.
			Identifier texture = layer.usePlayerTexture() && playerTexture != null
					? playerTexture
					: layer.getTextureLocation(layerType);
			RenderType renderType = RenderTypes.armorCutoutNoCull(texture);

			collector.order(order++).submitModelPart(
					armPart,
					poseStack,
					renderType,
					combinedLight,
					OverlayTexture.NO_OVERLAY,
					(UvMapping) null,
					color,
					outlineColor);

			// Glint is drawn only once, on the first layer that is drawn, because foil is cleared
			// after it. Every submit takes the next order value, so layer, glint and trim keep
			// their stacking order.
			if (foil) {
				collector.order(order++).submitModelPart(
						armPart,
						poseStack,
						RenderTypes.armorCutoutNoCullGlint(texture),
						combinedLight,
						OverlayTexture.NO_OVERLAY,
						(UvMapping) null,
						color,
						outlineColor);
				foil = false;
			}
		}

		ArmorTrim trim = chestStack.get(DataComponents.TRIM);
		// Baby layer types never get a trim.
		if (trim != null && layerType != EquipmentClientInfo.LayerType.HUMANOID_BABY) {
			ArmorTrimRenderData trimData = resolveArmorTrimRenderData(trim, layerType, assetKey);
			if (trimData != null) {
				// A tint of -1 leaves the trim texture uncoloured.
				collector.order(order++).submitModelPart(
						armPart,
						poseStack,
						trimData.renderType(),
						combinedLight,
						OverlayTexture.NO_OVERLAY,
						trimData.texture(),
						-1,
						outlineColor);
			}
		}
	}

	private static ArmorTrimRenderData resolveArmorTrimRenderData(ArmorTrim trim,
			EquipmentClientInfo.LayerType layerType,
			ResourceKey<EquipmentAsset> assetKey) {
		if (trim == null || layerType == null || assetKey == null
				|| ARMOR_EQUIPMENT_ASSETS == null || ARMOR_EQUIPMENT_RENDERER == null
				|| !ensureArmorTrimLookup()) {
			return null;
		}

		// Any failure in the reflective call, including a lookup that returns something other than
		// a palette handle, makes this trim render nothing instead of breaking the arm render.
		try {
			EquipmentClientInfo equipmentInfo = ARMOR_EQUIPMENT_ASSETS.get(assetKey);
			Object trimKey = ARMOR_TRIM_TEXTURE_KEY_CONSTRUCTOR.newInstance(trim, layerType, equipmentInfo);
			@SuppressWarnings("unchecked")
			Object handle = ((Function<Object, ?>) ARMOR_TRIM_TEXTURE_LOOKUP).apply(trimKey);
			if (!(handle instanceof PalettedTextureManager.Handle texture)) {
				return null;
			}
			boolean decal = trim.pattern().value().decal();
			return new ArmorTrimRenderData(RenderTypes.armorTrim(texture.textureLocation(), decal), texture);
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Double-checked lazy setup. The volatile-free flag is read outside the lock first, and the
	 * three fields are written inside it with the flag set last, so a true flag means the lookup
	 * and constructor were stored. A failed attempt leaves the flag false, and the search runs
	 * again on the next call.
	 */
	private static boolean ensureArmorTrimLookup() {
		if (ARMOR_TRIM_LOOKUP_READY) {
			return true;
		}
		synchronized (PunchyArmRenderer.class) {
			if (ARMOR_TRIM_LOOKUP_READY) {
				return true;
			}

			try {
				if (!(ARMOR_EQUIPMENT_RENDERER instanceof EquipmentLayerRendererAccessor rendererAccessor)) {
					return false;
				}
				Function<?, ?> lookup = rendererAccessor.punchy$getTrimTextureLookup();
				if (lookup == null) {
					return false;
				}

				// Find the nested key type whose constructor takes (ArmorTrim, LayerType, EquipmentClientInfo)
				Class<?> keyType = null;
				// The key type is found by constructor shape rather than by name: the first nested
				// class with a constructor taking (ArmorTrim, LayerType, EquipmentClientInfo). If
				// none matches, trims are skipped.
				for (Class<?> nestedType : EquipmentLayerRenderer.class.getDeclaredClasses()) {
					for (Constructor<?> candidate : nestedType.getDeclaredConstructors()) {
						Class<?>[] parameterTypes = candidate.getParameterTypes();
						if (parameterTypes.length == 3
								&& parameterTypes[0].isAssignableFrom(ArmorTrim.class)
								&& parameterTypes[1].isAssignableFrom(EquipmentClientInfo.LayerType.class)
								&& parameterTypes[2].isAssignableFrom(EquipmentClientInfo.class)) {
							keyType = nestedType;
							break;
						}
					}
					if (keyType != null) {
						break;
					}
				}
				if (keyType == null) {
					return false;
				}

				// The matching constructor is searched again on the chosen type and made
				// accessible, because it may not be public.
				Constructor<?> keyConstructor = null;
				for (Constructor<?> candidate : keyType.getDeclaredConstructors()) {
					Class<?>[] parameterTypes = candidate.getParameterTypes();
					if (parameterTypes.length == 3
							&& parameterTypes[0].isAssignableFrom(ArmorTrim.class)
							&& parameterTypes[1].isAssignableFrom(EquipmentClientInfo.LayerType.class)
							&& parameterTypes[2].isAssignableFrom(EquipmentClientInfo.class)) {
						candidate.setAccessible(true);
						keyConstructor = candidate;
						break;
					}
				}
				if (keyConstructor == null) {
					return false;
				}

				ARMOR_TRIM_TEXTURE_LOOKUP = lookup;
				ARMOR_TRIM_TEXTURE_KEY_CONSTRUCTOR = keyConstructor;
				ARMOR_TRIM_LOOKUP_READY = true;
				return true;
			} catch (Throwable ignored) {
				return false;
			}
		}
	}

	private record ArmorTrimRenderData(RenderType renderType, UvMapping texture) {
	}

	/**
	 * Gets the color for an armor layer, using a pre-computed dyedColor.
	 * 
	 * @param layer    The armor layer
	 * @param dyedColor The pre-computed dyed color from getOrDefault (or 0 if no
	 *                 dye)
	 * @return The color to use, or MIN_VALUE to skip this layer
	 */
	private static int getColorForLayer(EquipmentClientInfo.Layer layer, int dyedColor) {
		if (layer == null) {
			return Integer.MIN_VALUE;
		}

		Optional<EquipmentClientInfo.Dyeable> dyeable = layer.dyeable();
		if (dyeable.isPresent()) {
			EquipmentClientInfo.Dyeable dye = dyeable.get();
			// Special case: if dyedColor is 0 (no dye) and colorWhenUndyed is not present,
			// skip this layer
			if (dyedColor == 0 && dye.colorWhenUndyed().isEmpty()) {
				return Integer.MIN_VALUE;
			}
			// Otherwise, use colorWhenUndyed as fallback, or dyedColor if it's not 0
			int fallback = dye.colorWhenUndyed().orElse(0);
			return dyedColor != 0 ? dyedColor : fallback;
		}

		// -1 is opaque white, so the texture is drawn untinted.
		return -1; // White tint for non-dyeable layers
	}
}
