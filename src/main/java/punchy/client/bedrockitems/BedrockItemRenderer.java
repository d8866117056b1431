/*
 * Draws a held item built from Bedrock-style bone geometry in first person and feeds its bone
 * positions to the model-part particle system. render checks its inputs and resets and animates
 * the bones. It builds the hand pose on the PoseStack and mirrors every step into a plain matrix,
 * then renders either the ModelPart tree or the per-bone cubes. renderCubes works out one world
 * matrix per bone and adds axol, puffer and per-bone physics feedback on top. It then submits a
 * base translucent pass and, unless emission is baked into the light, an emissive overlay and an
 * optional enlarged blur copy. The static state is the last definition id per arm, a RenderType
 * cache keyed by texture and sampler flags, and a short-lived cache of the shader pack name.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonElement;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SulfurCubeContent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.render.PendulumPhysics;
import punchy.client.render.RenderPipelinesBridge;
import punchy.client.render.SlimeInHandPhysics;
import punchy.client.render.ToolTuning;
import punchy.client.render.UseAnimationSuppressor;
import punchy.compat.IrisShaderPackCompat;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;
import punchy.mixin.client.accessor.RenderTypeAccessor;

/**
 * Holds only static methods and static caches; the private constructor below keeps it from being
 * instantiated.
 */
final class BedrockItemRenderer {
	/**
	 * Remembers, per arm, which definition id was rendered last. When the id changes, that arm's
	 * particles are reset. The very first render of an arm finds no stored id and resets nothing.
	 */
	private static final EnumMap<HumanoidArm, Identifier> LAST_RENDER_DEF_ID = new EnumMap<>(HumanoidArm.class);
	/**
	 * One model pixel as a fraction of a unit: 1/16. Display translations given in pixels are
	 * multiplied by it, so a transX of 4 becomes 0.25 in the current pose units.
	 */
	private static final float MODEL_UNIT = 0.0625F;
	/**
	 * The blur copy is scaled up by this factor about the bone origin. At an extra glow of 0 it is
	 * 8% larger than the overlay.
	 */
	private static final float EMISSIVE_BLUR_SCALE = 1.08F;
	/**
	 * Starting alpha of the blur copy. renderCubes multiplies it by the glow boost and caps it at
	 * 1.
	 */
	private static final float EMISSIVE_BLUR_ALPHA = 0.4F;
	/**
	 * Starting color factor of the blur copy, before extra glow is added. The result is then
	 * multiplied by the overlay color scale.
	 */
	private static final float EMISSIVE_BLUR_COLOR = 0.6F;
	/**
	 * Multiplies puffer pitch, roll and fin roll. Together with the pitch boost below, pitch is
	 * scaled by 1.19 × 1.3 = 1.547, so 10° of feedback pitch becomes about 15.5°.
	 */
	private static final float PUFFER_INCLINATION_SCALE = 1.19F;
	private static final float PUFFER_PITCH_BOOST = 1.3F;
	/**
	 * Upper bound of the emission scale. The definition's emissive strength is divided by it to
	 * get a 0..1 factor, and bone emission above it is capped before it is turned into a light
	 * level.
	 */
	private static final int MAX_MODEL_EMISSION = 100;
	/**
	 * Half a second in nanoseconds: how long a looked-up shader pack name is reused before Iris is
	 * queried again.
	 */
	private static final long SHADER_NAME_CACHE_NANOS = 500_000_000L;
	/**
	 * Bones that still get their own axol feedback transform when they sit under neither the head
	 * nor the body rig. Bones outside this set and outside both rigs are left unchanged.
	 */
	private static final Set<String> AXOL_PHYSICS_BONES = Set.of(
		"fish",
		"head",
		"top_gills",
		"left_gills",
		"right_gills",
		"body",
		"legs_front",
		"leg1",
		"leg2",
		"leg4",
		"leg5"
	);
	/**
	 * The last non-null shader pack name and the System.nanoTime() stamp when it was read. Both
	 * are written together, and only after a lookup returns a name.
	 */
	private static volatile String cachedShaderPackName;
	private static volatile long cachedShaderPackNameStamp;
	private static final Set<String> PUFFER_PHYSICS_BONES = Set.of(
		"fish",
		"body",
		"right_fin",
		"left_fin",
		"fin_top",
		"tail",
		"eye"
		,
		"fin_left",
		"fin_right",
		"spikes"
	);
	/**
	 * Pipeline for the custom emissive overlay, used when no shader pack is active. It reuses the
	 * core entity shaders with the EMISSIVE, NO_OVERLAY and NO_CARDINAL_LIGHTING defines and
	 * translucent blending. It tests depth but does not write it and draws both sides of each
	 * quad. Its vertex layout is the entity format, drawn as quads.
	 */
	private static final RenderPipeline EMISSIVE_OVERLAY_PIPELINE = RenderPipelinesBridge.register(
		RenderPipeline.builder(RenderPipelinesBridge.getMatricesFogLightDirSnippet())
			.withLocation("pipeline/punchy_emissive_overlay")
			.withVertexShader("core/entity")
			.withFragmentShader("core/entity")
			.withShaderDefine("EMISSIVE")
			.withShaderDefine("NO_OVERLAY")
			.withShaderDefine("NO_CARDINAL_LIGHTING")
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.withCull(false)
			.withVertexBinding(0, DefaultVertexFormat.ENTITY)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build()
		);
	/**
	 * One RenderType per distinct texture, blur and clamp combination, filled lazily by
	 * emissiveOverlay so a render setup is built only once per combination.
	 */
	private static final Map<EmissiveKey, RenderType> EMISSIVE_OVERLAY_TYPES = new HashMap<>();

	/**
	 * Not instantiable; every member is static.
	 */
	private BedrockItemRenderer() {
	}

	/**
	 * Returns false and draws nothing when an argument is missing, when no geo model or root
	 * resolves, or when the definition has no texture. Otherwise it submits the geometry and
	 * returns true. The caller's PoseStack is left as it was found because of the push/pop pair.
	 */
	static boolean render(BedrockItemDefinition def, ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector buffer, int packedLight, float partialTicks, boolean applyDisplay) {
		if (def == null || stack == null || stack.isEmpty() || player == null || arm == null) {
			return false;
		}

		// Null unless a geo-type dynamic spec resolves from the stack's components. The result
		// goes to getGeoModel as it is.
		Identifier dynamicGeoId = resolveDynamicGeoId(stack, def);
		BedrockItemGeoModel geo = def.getGeoModel(dynamicGeoId);
		if (geo == null || geo.getRoot() == null) {
			return false;
		}

		Identifier texture = def.getTextureId();
		if (texture == null) {
			return false;
		}

		// Switching to a different definition in the same arm clears that arm's particles, so
		// effects from the previous item do not stay attached to the new bones.
		Identifier currentDefId = def.getId();
		Identifier lastDefId = LAST_RENDER_DEF_ID.get(arm);
		if (arm != null) {
			if (lastDefId != null && currentDefId != null && !lastDefId.equals(currentDefId)) {
				ModelPartsParticleSystem.resetArm(arm);
			}
			LAST_RENDER_DEF_ID.put(arm, currentDefId);
		}

		// The pose is reset before the animation manager writes this frame's bone rotations, so
		// each frame's animation starts again from the model's rest pose.
		geo.resetPose();
		BedrockItemAnimationManager.applyToParts(arm, geo.getParts(), partialTicks);

		poseStack.pushPose();
		// Keep a matching world->item transform outside of PoseStack scaling so we can
		// cancel special features (like idle pendulum motion) in the right coordinate space.
		Matrix4f internalTransform = new Matrix4f();
		poseStack.scale(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
		internalTransform.scale(MODEL_UNIT, MODEL_UNIT, MODEL_UNIT);
		// Moves the origin half a unit on X and Z in model scale before the display transform, so
		// display rotations turn about that point; the translate of -0.5 below undoes this on X
		// and Z and also shifts Y.
		poseStack.translate(0.5F, 0.0F, 0.5F);
		internalTransform.translate(0.5F, 0.0F, 0.5F);
		if (applyDisplay) {
			applyDisplayTransform(def, stack, player, arm, poseStack);
			applyDisplayTransformMatrix(def, stack, player, arm, internalTransform);
		}
		// Worked out once here and passed down for slime deformation sampling.
		InteractionHand interactionHand = resolveInteractionHand(player, arm);
		if (arm == HumanoidArm.LEFT) {
			// Mirroring by a negative X scale flips triangle winding. emitFace swaps two vertices
			// when flipNormalsX is set to restore the winding, and the normal matrix is scaled
			// separately because PoseStack.scale is bypassed for it here.
			poseStack.scale(-1.0F, 1.0F, 1.0F);
			internalTransform.scale(-1.0F, 1.0F, 1.0F);
			// Mirror normals as well so lighting stays aligned with the geometry.
			poseStack.last().normal().scale(-1.0F, 1.0F, 1.0F);
		}
		poseStack.translate(-0.5F, -0.5F, -0.5F);
		internalTransform.translate(-0.5F, -0.5F, -0.5F);

		Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = geo.getCubesByBone();
		boolean flipNormalsX = arm == HumanoidArm.LEFT;
		// With no cube data the ModelPart tree is rendered as one translucent submission. The
		// closure runs later with the collector's pose, so it temporarily loads that pose into the
		// shared PoseStack.
		if (cubesByBone == null || cubesByBone.isEmpty()) {
			// Fallback to model part rendering if no cubes are available.
			ModelPart root = geo.getRoot();
			buffer.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(texture), (poseEntry, consumer) -> {
				poseStack.pushPose();
				poseStack.last().set(poseEntry);
				root.render(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
				poseStack.popPose();
			});
		} else {
			// Animation time in ticks, including the partial tick. It only selects texture
			// animation frames.
			float animTime = player.tickCount + partialTicks;
			renderCubes(
				geo,
				poseStack,
				buffer,
				packedLight,
				texture,
				def.getBoneEmission(),
				def.getBoneTextures(),
				def.getBoneTextureAnim(),
				def.isBoneEmissionBlur(),
				def.isBoneEmissionClamp(),
				def.getBoneEmissionStrength(),
				def.getTextureAnimFrames(),
				def.getTextureAnimFrameTime(),
				def.getTextureAnimFrameHeight(),
				def.getTexturePixelWidth(),
				def.getTexturePixelHeight(),
				animTime,
				partialTicks,
				def,
				arm,
				interactionHand,
				stack,
				ToolTuning.getParticleEmitters(stack),
				internalTransform,
				flipNormalsX
			);
		}

		poseStack.popPose();
		return true;
	}

	/**
	 * Applies the definition's per-arm display transform to the PoseStack, or the vanilla
	 * first-person item transform when the definition gives none. Translation is in pixels and is
	 * multiplied by MODEL_UNIT. Rotation applies about X, then Y, then Z in degrees, then the
	 * scale follows.
	 */
	private static void applyDisplayTransform(BedrockItemDefinition def, ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack) {
		BedrockItemDefinition.DisplayTransform transform = def.getDisplayTransform(arm);
		if (transform == null) {
			applyVanillaDisplayTransform(stack, player, arm, poseStack);
			return;
		}

		float tx = transform.transX * MODEL_UNIT;
		float ty = transform.transY * MODEL_UNIT;
		float tz = transform.transZ * MODEL_UNIT;
		float rx = transform.rotX;
		float ry = transform.rotY;
		float rz = transform.rotZ;

		// For the left hand the transform is reflected across the YZ plane. X translation and the
		// Y and Z rotations change sign, while the X rotation and the scale stay the same.
		if (arm == HumanoidArm.LEFT) {
			// Mirror the transform for left-handed item rendering.
			tx = -tx;
			ry = -ry;
			rz = -rz;
		}

		poseStack.translate(tx, ty, tz);
		poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(rx)));
		poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(ry)));
		poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(rz)));
		poseStack.scale(transform.scaleX, transform.scaleY, transform.scaleZ);
	}

	/**
	 * Matrix copy of applyDisplayTransform for internalTransform, so the two must be changed
	 * together. rotateXYZ multiplies X, then Y, then Z rotations onto the right, which is the same
	 * product as the three mulPose calls. A null matrix is left alone.
	 */
	private static void applyDisplayTransformMatrix(BedrockItemDefinition def, ItemStack stack, LocalPlayer player, HumanoidArm arm, Matrix4f matrix) {
		if (matrix == null) {
			return;
		}
		BedrockItemDefinition.DisplayTransform transform = def.getDisplayTransform(arm);
		if (transform == null) {
			// When the definition has no transform, this takes the vanilla branch, mirrored
			// exactly as applyVanillaDisplayTransform does. Any missing vector leaves the matrix
			// unchanged, as the pose path also does.
			ItemTransform vanilla = resolveVanillaTransform(stack, arm == HumanoidArm.LEFT
				? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				: ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, player);
			if (vanilla == null) {
				return;
			}
			Vector3fc rotation = vanilla.rotation();
			Vector3fc translation = vanilla.translation();
			Vector3fc scale = vanilla.scale();
			if (rotation == null || translation == null || scale == null) {
				return;
			}
			// Mirrored for the left hand, as applyVanillaDisplayTransform does.
			float mirror = arm == HumanoidArm.LEFT ? -1.0F : 1.0F;
			matrix.translate(mirror * translation.x() * MODEL_UNIT, translation.y() * MODEL_UNIT, translation.z() * MODEL_UNIT);
			matrix.rotateXYZ((float) Math.toRadians(rotation.x()), (float) Math.toRadians(mirror * rotation.y()), (float) Math.toRadians(mirror * rotation.z()));
			matrix.scale(scale.x(), scale.y(), scale.z());
			return;
		}

		float tx = transform.transX * MODEL_UNIT;
		float ty = transform.transY * MODEL_UNIT;
		float tz = transform.transZ * MODEL_UNIT;
		float rx = transform.rotX;
		float ry = transform.rotY;
		float rz = transform.rotZ;

		if (arm == HumanoidArm.LEFT) {
			tx = -tx;
			ry = -ry;
			rz = -rz;
		}

		matrix.translate(tx, ty, tz);
		matrix.rotateXYZ((float) Math.toRadians(rx), (float) Math.toRadians(ry), (float) Math.toRadians(rz));
		matrix.scale(transform.scaleX, transform.scaleY, transform.scaleZ);
	}

	/**
	 * Falls back to the transform that the game's item model resolver gives for the stack in the
	 * first-person context of this arm. If anything cannot be resolved, the pose is left untouched
	 * and the model renders without a display transform.
	 */
	private static void applyVanillaDisplayTransform(ItemStack stack, LocalPlayer player, HumanoidArm arm, PoseStack poseStack) {
		if (stack == null || stack.isEmpty() || player == null || arm == null) {
			return;
		}

		ItemDisplayContext context = arm == HumanoidArm.LEFT
			? ItemDisplayContext.FIRST_PERSON_LEFT_HAND
			: ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
		ItemTransform transform = resolveVanillaTransform(stack, context, player);

		if (transform == null) {
			return;
		}

		Vector3fc rotation = transform.rotation();
		Vector3fc translation = transform.translation();
		Vector3fc scale = transform.scale();
		if (rotation == null || translation == null || scale == null) {
			return;
		}

		// The game mirrors a hand transform for the left hand, as applyDisplayTransform does: X
		// translation and the rotations about Y and Z are negated.
		float mirror = arm == HumanoidArm.LEFT ? -1.0F : 1.0F;
		poseStack.translate(mirror * translation.x() * MODEL_UNIT, translation.y() * MODEL_UNIT, translation.z() * MODEL_UNIT);
		poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(rotation.x())));
		poseStack.mulPose(new Matrix4f().rotation(Axis.YP.rotationDegrees(mirror * rotation.y())));
		poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(mirror * rotation.z())));
		poseStack.scale(scale.x(), scale.y(), scale.z());
	}

	/**
	 * Maps a physical arm to a hand through the player's main arm. For example, a player whose
	 * main arm is LEFT who is being rendered in the RIGHT arm gets OFF_HAND. Missing inputs give
	 * MAIN_HAND.
	 */
	private static InteractionHand resolveInteractionHand(LocalPlayer player, HumanoidArm arm) {
		if (player == null || arm == null) {
			return InteractionHand.MAIN_HAND;
		}
		boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
		if (arm == HumanoidArm.RIGHT) {
			return mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
		}
		return mainRight ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
	}

	/**
	 * Runs the item model resolver into a fresh render state and reads the first layer transform
	 * from it. The use-animation suppressor is forced on for the call and then set back to its
	 * previous value in finally, even if the resolver throws. Any Throwable from the resolver
	 * gives null.
	 */
	private static ItemTransform resolveVanillaTransform(ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
		if (stack == null || stack.isEmpty() || context == null || entity == null) {
			return null;
		}

		Minecraft mc = Minecraft.getInstance();
		if (mc == null) {
			return null;
		}
		ItemModelResolver resolver = mc.getItemModelResolver();
		if (resolver == null) {
			return null;
		}

		ItemStackRenderState state = new ItemStackRenderState();
		boolean prevForced = UseAnimationSuppressor.isForced();
		UseAnimationSuppressor.force(true);
		try {
			resolver.updateForLiving(state, stack, context, entity);
		} catch (Throwable ignored) {
			return null;
		} finally {
			UseAnimationSuppressor.force(prevForced);
		}

		return resolveLayerTransform(state);
	}

	/**
	 * Reads the private layer array and active layer count through mixin accessors. Only the first
	 * min(count, length) entries are scanned, null layers are skipped, and the first non-null
	 * ItemTransform is returned. Null means no layer carries one.
	 */
	private static ItemTransform resolveLayerTransform(ItemStackRenderState state) {
		if (state == null) {
			return null;
		}
		ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) state;
		ItemStackRenderState.LayerRenderState[] layers = accessor.punchy$getLayers();
		int count = accessor.punchy$getActiveLayerCount();
		if (layers == null || count <= 0) {
			return null;
		}

		for (int i = 0; i < count && i < layers.length; i++) {
			ItemStackRenderState.LayerRenderState layer = layers[i];
			if (layer == null) {
				continue;
			}
			ItemTransform transform = ((ItemStackRenderStateLayerAccessor) layer).punchy$getItemTransform();
			if (transform != null) {
				return transform;
			}
		}
		return null;
	}

	/**
	 * Works per bone in two phases. First it builds a physics-adjusted world matrix for every
	 * named bone and publishes the render-space bone matrices to the particle system. Then it
	 * submits geometry in up to three passes that reuse those matrices. Bones with no world matrix
	 * or no texture are skipped in every pass.
	 */
	private static void renderCubes(BedrockItemGeoModel geo, PoseStack poseStack, SubmitNodeCollector buffer, int packedLight, Identifier texture, Map<String, Integer> boneEmission, Map<String, Identifier> boneTextures, Map<String, BedrockItemDefinition.TextureAnimSpec> boneTextureAnim, boolean emissiveBlur, boolean emissiveClamp, int emissiveStrength, int textureAnimFrames, int textureAnimFrameTime, int textureAnimFrameHeight, int texturePixelWidth, int texturePixelHeight, float animTime, float partialTicks, BedrockItemDefinition def, HumanoidArm arm, InteractionHand interactionHand, ItemStack stack, List<String> compatParticleEffects, Matrix4f internalTransform, boolean flipNormalsX) {
		Map<String, ModelPart> parts = geo.getParts();
		Map<String, Matrix4f> localBoneTransforms = geo.getLocalBoneTransforms();
		Map<String, String> parentByBone = geo.getParentByBone();
		Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone = geo.getCubesByBone();
		// Puffer detection wins: a model that also matches the axol bone layout is treated only as
		// a puffer.
		boolean pufferModel = isPufferModel(parts);
		boolean axolModel = !pufferModel && isAxolModel(parts, cubesByBone);
		// Memo of unadjusted bone world matrices, shared by every computeWorldMatrix call in this
		// frame, including those inside the custom physics walk. The cached matrices must not be
		// mutated, so callers copy them first.
		Map<String, Matrix4f> matrixCache = new HashMap<>();
		// Anchor matrices for the rig feedback. Each is null unless its model type was detected or
		// its bone resolves.
		Matrix4f headWorld = axolModel ? computeWorldMatrix("head", parts, localBoneTransforms, parentByBone, matrixCache) : null;
		Matrix4f bodyWorld = axolModel ? computeWorldMatrix("body", parts, localBoneTransforms, parentByBone, matrixCache) : null;
		Matrix4f fishWorld = pufferModel ? computeWorldMatrix("fish", parts, localBoneTransforms, parentByBone, matrixCache) : null;
		int texW = geo.getTextureWidth();
		int texH = geo.getTextureHeight();
		Map<String, Integer> emissionByBone = boneEmission == null ? Map.of() : boneEmission;
		// Maps emissive strength onto 0..1. For example, 60 gives 0.6, and 150 is clamped to 1.
		// The factor scales both the overlay intensity and the light level of the fallback.
		float strengthScale = Mth.clamp(emissiveStrength / (float) MAX_MODEL_EMISSION, 0.0F, 1.0F);
		Map<String, Identifier> texturesByBone = mergeDynamicBoneTextures(stack, def, boneTextures);
		// Per-call memo of each bone's resolved texture, filled by resolveBoneTexture and shared
		// by the base and emissive passes.
		Map<String, Identifier> resolvedTextureByBone = new HashMap<>();
		Map<String, BedrockItemDefinition.TextureAnimSpec> animByBone = boneTextureAnim == null ? Map.of() : boneTextureAnim;
		boolean shaderPackInUse = isShaderPackInUse();
		// With the matching shader pack, emission is baked into the base pass's packed light and
		// the emissive overlay and blur passes are skipped entirely.
		boolean useLikeVanillaEmissiveFallback = shaderPackInUse && isIrisLikeVanillaPackActive();
		Set<String> cameraTransparentBones = def != null ? def.getCameraTransparentBones() : Set.of();
		Set<String> noPhysicsBones = null;
		// A list of disabled physics bones on the active animation entry replaces the definition's
		// list instead of merging with it. An entry whose names are all blank yields an empty set
		// and does not fall back to the definition.
		if (arm != null) {
			PunchyTuningConfig.CustomAnimationEntry entry = BedrockItemAnimationManager.getActiveEntry(arm);
			if (entry != null && entry.disable_physics_bones != null) {
				noPhysicsBones = new HashSet<>();
				for (String bone : entry.disable_physics_bones) {
					if (bone == null || bone.isBlank()) {
						continue;
					}
					noPhysicsBones.add(bone.trim());
				}
			}
		}
		if (noPhysicsBones == null) {
			noPhysicsBones = def != null ? def.getDisablePhysicsBones() : Set.of();
		}
		// The removal matrix undoes the arm-level physics for suppressed bones. It prefers the
		// system's current physics delta and otherwise inverts the last applied pendulum matrix.
		// It is only looked up when at least one bone is suppressed.
		Matrix4f physicsRemoval = null;
		if (noPhysicsBones != null && !noPhysicsBones.isEmpty() && arm != null) {
			Matrix4f physicsDelta = BedrockItemSystem.getCurrentPhysicsDelta(arm);
			if (physicsDelta != null) {
				physicsRemoval = new Matrix4f(physicsDelta);
			} else {
				Matrix4f pendulum = PendulumPhysics.get().getLastAppliedMatrix(arm);
				if (pendulum != null) {
					physicsRemoval = new Matrix4f(pendulum).invert();
				}
			}
		}
		// adjustedRemoval = internal⁻¹ · removal · internal moves the removal from the space in
		// front of the item transform into bone space. That is why render keeps internalTransform
		// equal to the PoseStack steps.
		Matrix4f internal = internalTransform != null ? new Matrix4f(internalTransform) : new Matrix4f();
		Matrix4f internalInv = new Matrix4f(internal).invert();
		Matrix4f adjustedRemoval = null;
		if (physicsRemoval != null) {
			adjustedRemoval = new Matrix4f(internalInv).mul(physicsRemoval).mul(internal);
		}
		BedrockAxolPhysicsStateMachine.FeedbackPose axolPose = null;
		BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose = null;
		// Stack-specific bone physics from the tool tuning is layered over the definition's bone
		// physics, merged per bone.
		Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics = mergeBonePhysics(
			def != null ? def.getBonePhysics() : null,
			ToolTuning.getSpecificBonePhysics(stack)
		);
		// Identity feedback poses are dropped to null, so the per-bone adjustment calls below are
		// skipped when nothing is moving.
		if (def != null && def.isPhysicsFeedbackEnabled() && axolModel) {
			axolPose = BedrockItemSystem.get().getAxolPhysicsPose(arm, partialTicks);
			if (axolPose != null && axolPose.isIdentity()) {
				axolPose = null;
			}
		}
		// The puffer pose is also fetched for non-puffer models when any bone spec enables
		// creature physics, since computeCustomBonePhysicsDelta needs it.
		if (def != null && (pufferModel || hasCreatureBonePhysics(bonePhysics))) {
			pufferPose = BedrockItemSystem.get().getPufferPhysicsPose(arm, partialTicks);
			if (pufferPose != null && pufferPose.isIdentity()) {
				pufferPose = null;
			}
		}

		// A snapshot of the bone entries, iterated by both geometry passes.
		List<Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>>> entries = new ArrayList<>(cubesByBone.entrySet());
		// Avoid retaining PoseStack.Pose snapshots for cameraTransparent emitters.
		// Keep the precomputed world matrix in Map<String, Matrix4f>, and resolve Pose inside the solid submit closure.
		Map<String, Matrix4f> adjustedWorldByBone = new HashMap<>();
		Map<String, Boolean> suppressPhysicsByBone = new HashMap<>();

		Map<String, Matrix4f> renderBoneTransforms = new HashMap<>();
		Matrix4f renderRoot = new Matrix4f(poseStack.last().pose());
		// The union of part names and cube bone names, with duplicates removed and part order
		// first. Bones without cubes still get render matrices for particles.
		Set<String> particleBoneNames = new LinkedHashSet<>(parts.keySet());
		particleBoneNames.addAll(cubesByBone.keySet());
		for (String boneName : particleBoneNames) {
			if (boneName == null) {
				continue;
			}
			// A bone with no local matrix is left out of adjustedWorldByBone, so its cubes are
			// skipped later as well.
			Matrix4f world = computeWorldMatrix(boneName, parts, localBoneTransforms, parentByBone, matrixCache);
			if (world == null) {
				continue;
			}
			boolean suppressBonePhysics = noPhysicsBones != null
				? isPendulumSuppressed(boneName, parentByBone, noPhysicsBones)
				: false;
			// The feedback layers apply in a fixed order: axol, then puffer, then custom bone
			// physics. Each works on the previous result.
			Matrix4f adjustedWorld = world;
			if (axolPose != null) {
				adjustedWorld = applyAxolPhysicsIfNeeded(
					adjustedWorld,
					boneName,
					axolPose,
					parentByBone,
					headWorld,
					bodyWorld
				);
			}
			if (pufferPose != null) {
				adjustedWorld = applyPufferPhysicsIfNeeded(
					adjustedWorld,
					boneName,
					pufferPose,
					parentByBone,
					fishWorld
				);
			}
			adjustedWorld = applyCustomBonePhysicsIfNeeded(
				adjustedWorld,
				boneName,
				bonePhysics,
				renderRoot,
				parts,
				localBoneTransforms,
				parentByBone,
				matrixCache,
				pufferPose,
				arm,
				interactionHand,
				partialTicks,
				def != null ? def.getId() : null
			);
			adjustedWorldByBone.put(boneName, adjustedWorld);
			suppressPhysicsByBone.put(boneName, suppressBonePhysics);
			// finalMatrix = renderRoot · [adjustedRemoval] · adjustedWorld. This is the same
			// product the geometry passes build on the PoseStack, so particles line up with the
			// drawn bones.
			Matrix4f finalMatrix = new Matrix4f(renderRoot);
			if (adjustedRemoval != null && suppressBonePhysics) {
				finalMatrix.mul(adjustedRemoval);
			}
			finalMatrix.mul(adjustedWorld);
			renderBoneTransforms.put(boneName, finalMatrix);
		}
		// The particle system gets the current root pose and this frame's bone matrices. New
		// definition and pending emissions happen before the arm's particles are rendered, so
		// particles emitted now can draw in this frame.
		ModelPartsParticleSystem.setRenderRoot(arm, poseStack.last().pose());
		List<String> definitionParticleEffects = mergeParticleEffects(
			def == null ? List.of() : def.getDefinitionParticleEffects(),
			compatParticleEffects
		);
		ModelPartsParticleSystem.emitDefinitionForRenderBones(Minecraft.getInstance(), arm, renderBoneTransforms, definitionParticleEffects);
		ModelPartsParticleSystem.emitPendingForRenderBones(Minecraft.getInstance(), arm, renderBoneTransforms);
		ModelPartsParticleSystem.renderForArm(Minecraft.getInstance(), arm, buffer, poseStack, packedLight);

		// Base pass: every bone with cubes and a texture is drawn with entityTranslucent at order
		// 0. The emissive passes use orders 1 and 2.
		for (Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>> entry : entries) {
			String boneName = entry.getKey();
			List<BedrockItemGeoModel.BedrockCube> cubes = entry.getValue();
			if (boneName == null || cubes == null || cubes.isEmpty()) {
				continue;
			}

			Identifier boneTexture = resolveBoneTexture(boneName, texturesByBone, parentByBone, resolvedTextureByBone, texture);
			if (boneTexture == null) {
				continue;
			}
			RenderType baseRenderType = RenderTypes.entityTranslucent(boneTexture);
			// Texture animation is resolved per bone, because a bone may have its own texture and
			// its own animation spec.
			TextureAnim anim = resolveAnimForBone(
				animByBone.get(boneName),
				textureAnimFrames,
				textureAnimFrameTime,
				textureAnimFrameHeight,
				def,
				boneTexture,
				texW,
				texH,
				animTime
			);

			Matrix4f adjustedWorld = adjustedWorldByBone.get(boneName);
			if (adjustedWorld == null) {
				continue;
			}
			// Used here only for the emission-in-light fallback. The overlay pass reads the level
			// again itself.
			int boneEmissionLevel = getBoneEmission(emissionByBone, boneName);
			boolean suppressBonePhysics = Boolean.TRUE.equals(suppressPhysicsByBone.get(boneName));
			boolean hasBonePhysics = findBonePhysicsSpec(boneName, bonePhysics, parentByBone) != null;

			poseStack.pushPose();
			// The removal is multiplied in before the bone matrix, matching finalMatrix. The
			// normal matrix takes the upper-left 3×3 of each factor.
			if (adjustedRemoval != null && suppressBonePhysics) {
				poseStack.last().pose().mul(adjustedRemoval);
				poseStack.last().normal().mul(new Matrix3f(adjustedRemoval));
			}
			poseStack.last().pose().mul(adjustedWorld);
			poseStack.last().normal().mul(new Matrix3f(adjustedWorld));
			// Bones driven by bone physics never use camera transparency.
			boolean cameraTransparent = !hasBonePhysics && isCameraTransparentBone(boneName, parentByBone, cameraTransparentBones);
			// Only with the shader-pack fallback does emission raise the light. For example,
			// emission 100 at strength 1 gives light level 15, and emission 0 keeps the world
			// light.
			int basePackedLight = useLikeVanillaEmissiveFallback && boneEmissionLevel > 0
				? LightCoordsUtil.lightCoordsWithEmission(packedLight, emissionToLightLevel(boneEmissionLevel, strengthScale))
				: packedLight;
			// Every value the closure reads is fixed per bone before submission. The closure
			// receives the collector's pose, not the live PoseStack.
			buffer.order(0).submitCustomGeometry(poseStack, baseRenderType, (poseEntry, consumer) -> {
				for (BedrockItemGeoModel.BedrockCube cube : cubes) {
					renderCubeFaces(poseEntry, consumer, cube, basePackedLight, texW, texH, 1.0F, 1.0F, anim, flipNormalsX, cameraTransparent);
				}
			});
			poseStack.popPose();
		}

		// Emissive pass. It is skipped entirely when emission was already baked into the base
		// light, and each bone with emission 0 or below is skipped too.
		for (Map.Entry<String, List<BedrockItemGeoModel.BedrockCube>> entry : entries) {
			if (useLikeVanillaEmissiveFallback) {
				continue;
			}
			String boneName = entry.getKey();
			List<BedrockItemGeoModel.BedrockCube> cubes = entry.getValue();
			if (boneName == null || cubes == null || cubes.isEmpty()) {
				continue;
			}

			int emission = getBoneEmission(emissionByBone, boneName);
			if (emission <= 0) {
				continue;
			}
			Identifier boneTexture = resolveBoneTexture(boneName, texturesByBone, parentByBone, resolvedTextureByBone, texture);
			if (boneTexture == null) {
				continue;
			}
			RenderType emissiveRenderType = emissiveOverlay(boneTexture, emissiveBlur, emissiveClamp, shaderPackInUse);
			TextureAnim anim = resolveAnimForBone(
				animByBone.get(boneName),
				textureAnimFrames,
				textureAnimFrameTime,
				textureAnimFrameHeight,
				def,
				boneTexture,
				texW,
				texH,
				animTime
			);

			Matrix4f adjustedWorld = adjustedWorldByBone.get(boneName);
			if (adjustedWorld == null) {
				continue;
			}
			boolean suppressBonePhysics = Boolean.TRUE.equals(suppressPhysicsByBone.get(boneName));
			boolean hasBonePhysics = findBonePhysicsSpec(boneName, bonePhysics, parentByBone) != null;
			// Emission 1..15 ramps base intensity linearly and anything above adds extra glow. For
			// example, emission 57 at strength 1 gives base 1 and glow (57−15)/85 ≈ 0.494. At
			// strength 0.5 these become 0.5 and 0.247.
			float baseIntensity = emissionToBaseIntensity(emission) * strengthScale;
			float extraGlow = emissionToExtraGlow(emission) * strengthScale;
			if (baseIntensity <= 0.0F && extraGlow <= 0.0F) {
				continue;
			}
			float colorScale = Math.min(1.0F, baseIntensity);

			poseStack.pushPose();
			if (adjustedRemoval != null && suppressBonePhysics) {
				poseStack.last().pose().mul(adjustedRemoval);
				poseStack.last().normal().mul(new Matrix3f(adjustedRemoval));
			}
			poseStack.last().pose().mul(adjustedWorld);
			poseStack.last().normal().mul(new Matrix3f(adjustedWorld));
			boolean cameraTransparent = !hasBonePhysics && isCameraTransparentBone(boneName, parentByBone, cameraTransparentBones);
			// The overlay uses a fixed packed light value instead of the world light, and its gray
			// level comes from colorScale.
			buffer.order(1).submitCustomGeometry(poseStack, emissiveRenderType, (poseEntry, consumer) -> {
				for (BedrockItemGeoModel.BedrockCube cube : cubes) {
					renderCubeFaces(poseEntry, consumer, cube, 15728880, texW, texH, colorScale, 1.0F, anim, flipNormalsX, cameraTransparent);
				}
			});
			poseStack.popPose();

			// Blur pass: a scaled-up copy with boosted alpha. For example, with extraGlow 0.494
			// and colorScale 1, glowBoost is 1.741, scale is 1.08 + 0.0395 ≈ 1.12, color is 0.6 +
			// 0.198 ≈ 0.80 and alpha is min(1, 0.4 × 1.741) ≈ 0.70.
			if (emissiveBlur) {
				float glowBoost = 1.0F + extraGlow * 1.5F;
				float blurScale = EMISSIVE_BLUR_SCALE + extraGlow * 0.08F;
				float blurColor = Math.min(1.0F, colorScale * (EMISSIVE_BLUR_COLOR + extraGlow * 0.4F));
				float blurAlpha = Math.min(1.0F, EMISSIVE_BLUR_ALPHA * glowBoost);
				poseStack.pushPose();
				if (adjustedRemoval != null && suppressBonePhysics) {
					poseStack.last().pose().mul(adjustedRemoval);
					poseStack.last().normal().mul(new Matrix3f(adjustedRemoval));
				}
				poseStack.last().pose().mul(adjustedWorld);
				poseStack.last().normal().mul(new Matrix3f(adjustedWorld));
				// Scaling after the bone matrix enlarges the copy about the bone's own origin, not
				// about the item origin.
				poseStack.scale(blurScale, blurScale, blurScale);
				buffer.order(2).submitCustomGeometry(poseStack, emissiveRenderType, (poseEntry, consumer) -> {
					for (BedrockItemGeoModel.BedrockCube cube : cubes) {
						renderCubeFaces(poseEntry, consumer, cube, 15728880, texW, texH, blurColor, blurAlpha, anim, flipNormalsX, cameraTransparent);
					}
				});
				poseStack.popPose();
			}
		}
	}

	/**
	 * Applies axol feedback so that rigs move as a unit. For a head-rig bone it returns headWorld
	 * · F · headWorld⁻¹ · world, which applies the head feedback F about the head's frame. The
	 * body rig works the same way. The fish bone is never changed.
	 */
	private static Matrix4f applyAxolPhysicsIfNeeded(Matrix4f world, String boneName, BedrockAxolPhysicsStateMachine.FeedbackPose axolPose, Map<String, String> parentByBone, Matrix4f headWorld, Matrix4f bodyWorld) {
		if (world == null || axolPose == null || boneName == null) {
			return world;
		}
		if ("fish".equals(boneName)) {
			return world;
		}
		boolean inHeadRig = headWorld != null && ("head".equals(boneName) || isBoneOrDescendantOf(boneName, "head", parentByBone));
		// The head is checked first, so a bone under both rigs takes only the head feedback.
		if (inHeadRig) {
			Matrix4f headFeedback = buildAxolPhysicsTransform("head", axolPose);
			Matrix4f invHead = new Matrix4f(headWorld).invert();
			return new Matrix4f(headWorld).mul(headFeedback).mul(invHead).mul(world);
		}
		boolean inBodyRig = bodyWorld != null && ("body".equals(boneName) || isBoneOrDescendantOf(boneName, "body", parentByBone));
		if (inBodyRig) {
			Matrix4f bodyFeedback = buildAxolPhysicsTransform("body", axolPose);
			Matrix4f invBody = new Matrix4f(bodyWorld).invert();
			Matrix4f adjusted = new Matrix4f(bodyWorld).mul(bodyFeedback).mul(invBody).mul(world);
			// Legs inside the body rig also get their own leg transform, multiplied on the right
			// so it acts in the leg's local frame after the body motion.
			if ("leg1".equals(boneName) || "leg2".equals(boneName) || "leg4".equals(boneName) || "leg5".equals(boneName)) {
				adjusted.mul(buildAxolPhysicsTransform(boneName, axolPose));
			}
			return adjusted;
		}
		// Outside both rigs, only the listed bones get feedback, appended in their local frame.
		if (!AXOL_PHYSICS_BONES.contains(boneName)) {
			return world;
		}
		Matrix4f fallbackFeedback = buildAxolPhysicsTransform(boneName, axolPose);
		return new Matrix4f(world).mul(fallbackFeedback);
	}

	/**
	 * Builds one bone's feedback matrix as translate, then X/Y/Z rotation, then scale. Per-group
	 * multipliers damp the shared pose. Bones outside the named groups, such as the fish, use a
	 * multiplier of 1.
	 */
	private static Matrix4f buildAxolPhysicsTransform(String boneName, BedrockAxolPhysicsStateMachine.FeedbackPose axolPose) {
		float tyMul = 1.0F;
		float tzMul = 1.0F;
		float pitchMul = 1.0F;
		float rollMul = 1.0F;
		float scaleMul = 1.0F;
		float extraPitch = 0.0F;
		float extraYaw = 0.0F;
		float extraRoll = 0.0F;
		float extraTranslateX = 0.0F;
		float extraTranslateZ = 0.0F;
		float impactWave = axolPose.impactWave();
		float armGate = axolPose.armRaiseGate();
		float walkPitch = axolPose.walkPitchDeg();
		float walkRollMul = 0.5F;
		// The head roll follows sideways motion. For example, a translateX of 0.1 adds 3.12° of
		// roll, and the walk pitch rolls it the opposite way to the body.
		if ("head".equals(boneName)) {
			tyMul = 1.0F;
			tzMul = 1.0F;
			pitchMul = 0.975F;
			rollMul = 1.6575F;
			scaleMul = 0.45F;
			walkRollMul = -0.5F;
			extraTranslateX = -walkPitch * 0.035F;
			extraRoll += axolPose.translateXUnits() * 31.2F;
		} else if ("body".equals(boneName) || "legs_front".equals(boneName) || "legs_rear".equals(boneName)) {
			tyMul = 0.65F;
			tzMul = 0.60F;
			pitchMul = 0.40F;
			rollMul = 0.55F;
			scaleMul = 0.35F;
			walkRollMul = 0.3F;
			extraRoll += axolPose.translateXUnits() * 12.0F;
		} else if ("leg1".equals(boneName) || "leg2".equals(boneName) || "leg4".equals(boneName) || "leg5".equals(boneName)) {
			tyMul = 0.25F;
			tzMul = 0.20F;
			pitchMul = 0.25F;
			rollMul = 0.30F;
			scaleMul = 0.20F;
			// leg2 and leg5 take side −1 and mirror the yaw and roll of leg1 and leg4. The
			// arm-raise gate scales every leg extra, so at 0 the legs only get damped shared
			// feedback.
			float side = ("leg2".equals(boneName) || "leg5".equals(boneName)) ? -1.0F : 1.0F;
			extraPitch = 24.0F * armGate;
			extraYaw = 18.0F * armGate * side;
			extraRoll = 12.0F * impactWave * armGate * side;
			extraTranslateZ = 0.08F * armGate;
		} else if ("tail".equals(boneName)) {
			tyMul = 0.35F;
			tzMul = 0.30F;
			pitchMul = 0.45F;
			rollMul = 0.55F;
			scaleMul = 0.25F;
		}

		float tx = axolPose.translateXUnits();
		float ty = axolPose.translateYUnits() * tyMul + axolPose.highFallLiftUnits();
		float tz = axolPose.translateZUnits() * tzMul;
		float pitchBase = axolPose.pitchDeg();
		// Negative pitch on the body group is reduced to 32% before the group multiplier. For
		// example, −10° becomes −3.2° and then −1.28° after ×0.40.
		if (("body".equals(boneName) || "legs_front".equals(boneName) || "legs_rear".equals(boneName)) && pitchBase < 0.0F) {
			pitchBase *= 0.32F;
		}
		float pitch = pitchBase * pitchMul + extraPitch;
		float yaw = extraYaw;
		float roll = axolPose.rollDeg() * rollMul + walkPitch * walkRollMul + extraRoll;
		// The scale moves only part of the way toward the pose scale. For example, a scaleX of 1.2
		// with the head factor 0.45 gives 1.09.
		float sx = 1.0F + (axolPose.scaleX() - 1.0F) * scaleMul;
		float sy = 1.0F + (axolPose.scaleY() - 1.0F) * scaleMul;
		float sz = 1.0F + (axolPose.scaleZ() - 1.0F) * scaleMul;
		return new Matrix4f()
			.translate(extraTranslateX + tx, ty, tz + extraTranslateZ)
			.rotateXYZ((float) Math.toRadians(pitch), (float) Math.toRadians(yaw), (float) Math.toRadians(roll))
			.scale(sx, sy, sz);
	}

	/**
	 * Applies puffer feedback only to the fish bone and its descendants. The base transform is
	 * applied about the fish frame. Fins, and every bone under a fin, then have the body scale
	 * divided back out and the fin lift added in their own frame.
	 */
	private static Matrix4f applyPufferPhysicsIfNeeded(Matrix4f world, String boneName, BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose, Map<String, String> parentByBone, Matrix4f fishWorld) {
		if (world == null || boneName == null || pufferPose == null) {
			return world;
		}

		boolean underFish = isBoneOrDescendantOf(boneName, "fish", parentByBone);
		if (!underFish) {
			return world;
		}

		Matrix4f adjusted = new Matrix4f(world);
		if (fishWorld != null) {
			Matrix4f base = buildPufferBaseTransform(pufferPose);
			Matrix4f invFish = new Matrix4f(fishWorld).invert();
			adjusted = new Matrix4f(fishWorld).mul(base).mul(invFish).mul(adjusted);
		}
		if (isPufferFinBone(boneName)) {
			adjusted.mul(buildPufferInverseScaleTransform(pufferPose));
			adjusted.mul(buildPufferFinTransform(boneName, pufferPose));
			return adjusted;
		}
		// Fin anchors are tried in a fixed order, so a bone under several fin names uses the first
		// match in this chain.
		String finAnchor = null;
		if (isBoneOrDescendantOf(boneName, "right_fin", parentByBone)) {
			finAnchor = "right_fin";
		} else if (isBoneOrDescendantOf(boneName, "fin_right", parentByBone)) {
			finAnchor = "fin_right";
		} else if (isBoneOrDescendantOf(boneName, "left_fin", parentByBone)) {
			finAnchor = "left_fin";
		} else if (isBoneOrDescendantOf(boneName, "fin_left", parentByBone)) {
			finAnchor = "fin_left";
		}
		if (finAnchor != null) {
			adjusted.mul(buildPufferInverseScaleTransform(pufferPose));
			adjusted.mul(buildPufferFinTransform(finAnchor, pufferPose));
		}
		return adjusted;
	}

	/**
	 * Walks the bone's lineage from root to bone. For each ancestor with a spec, it computes a
	 * world-space delta against that ancestor's base matrix and puts it in front of the result. A
	 * bone therefore carries every ancestor's physics plus its own. accumulatedDelta lets each
	 * level solve from its parents' already-moved pose.
	 */
	private static Matrix4f applyCustomBonePhysicsIfNeeded(
		Matrix4f world,
		String boneName,
		Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics,
		Matrix4f renderRoot,
		Map<String, ModelPart> parts,
		Map<String, Matrix4f> localBoneTransforms,
		Map<String, String> parentByBone,
		Map<String, Matrix4f> matrixCache,
		BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
		HumanoidArm arm,
		InteractionHand hand,
		float partialTicks,
		Identifier defId
	) {
		if (world == null || boneName == null || bonePhysics == null || bonePhysics.isEmpty()) {
			return world;
		}

		List<String> lineage = collectBoneLineage(boneName, parentByBone);
		if (lineage.isEmpty()) {
			return world;
		}

		Matrix4f adjusted = new Matrix4f(world);
		Matrix4f accumulatedDelta = new Matrix4f();
		for (String currentBone : lineage) {
			BedrockItemDefinition.BonePhysicsSpec spec = bonePhysics.get(currentBone);
			if (spec == null || spec.isEmpty()) {
				continue;
			}
			Matrix4f baseWorld = computeWorldMatrix(currentBone, parts, localBoneTransforms, parentByBone, matrixCache);
			// The pivot is the bone's local translation, read before the null check. A null base
			// matrix still skips the bone.
			Vector3f pivot = resolveBonePivot(currentBone, localBoneTransforms);
			if (baseWorld == null) {
				continue;
			}
			// inheritedWorld is the ancestor's pose after its parents' deltas. baseWorld is the
			// unmoved pose used by the pendulum solver.
			Matrix4f inheritedWorld = new Matrix4f(accumulatedDelta).mul(baseWorld);
			if (!isFiniteMatrix(baseWorld) || !isFiniteMatrix(inheritedWorld)) {
				continue;
			}
			String channel = bonePhysicsChannel(defId, currentBone);
			Matrix4f delta = computeCustomBonePhysicsDelta(
				inheritedWorld,
				baseWorld,
				renderRoot,
				spec,
				pivot,
				pufferPose,
				arm,
				hand,
				partialTicks,
				channel
			);
			if (delta == null) {
				continue;
			}
			adjusted = new Matrix4f(delta).mul(adjusted);
			accumulatedDelta = new Matrix4f(delta).mul(accumulatedDelta);
		}
		return adjusted;
	}

	/**
	 * Starts from applicationWorld and applies creature, slime and pendulum effects in the bone's
	 * local frame, one after another. It returns the left-multiplied change adjusted ·
	 * applicationWorld⁻¹. Null means there is no spec. A non-finite result, or a non-finite
	 * pendulum reference, gives identity so the bone stays in place.
	 */
	private static Matrix4f computeCustomBonePhysicsDelta(
		Matrix4f applicationWorld,
		Matrix4f solverWorld,
		Matrix4f renderRoot,
		BedrockItemDefinition.BonePhysicsSpec spec,
		Vector3f pivot,
		BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose,
		HumanoidArm arm,
		InteractionHand hand,
		float partialTicks,
		String bonePhysicsChannel
	) {
		if (applicationWorld == null || solverWorld == null || spec == null || spec.isEmpty()) {
			return null;
		}

		Matrix4f adjusted = new Matrix4f(applicationWorld);

		if (spec.enableCreaturePhysics() && pufferPose != null) {
			adjusted.mul(buildPufferBaseTransform(pufferPose, spec));
		}

		// The slime deform sign chooses the factor: positive samples use the fall scale and
		// negative ones the impact scale. Values within 1e-4 of zero leave the bone unscaled.
		if (spec.enableSlimePhysics()) {
			float deform = SlimeInHandPhysics.get().sampleSlimeBlockDeform(hand, partialTicks);
			if (Math.abs(deform) > 0.0001F) {
				if (deform > 0.0F) {
					deform *= spec.slimeFallScale();
				} else if (deform < 0.0F) {
					deform *= spec.slimeImpactScale();
				}
				float horizontal = SlimeInHandPhysics.horizontalScaleForDeform(deform);
				float vertical = SlimeInHandPhysics.verticalScaleForDeform(deform);
				adjusted.scale(horizontal, vertical, horizontal);
			}
		}

		if (spec.pendulumMode() != null
			&& spec.pendulumMode() != ToolTuning.PhysicsMode.NONE
			&& arm != null) {
			// The pendulum solves against the unmoved bone pose in render space (renderRoot ·
			// solverWorld), not against the pose already moved by ancestor physics.
			Matrix4f pendulumSolverBasis = new Matrix4f(solverWorld);
			Matrix4f pendulumReference = renderRoot == null
				? pendulumSolverBasis
				: new Matrix4f(renderRoot).mul(pendulumSolverBasis);
			float inheritedPitchDeg = extractInheritedPitchDeg(applicationWorld, solverWorld);
			if (!Float.isFinite(inheritedPitchDeg)) {
				inheritedPitchDeg = 0.0F;
			}
			ToolTuning.PhysicsSettings effectiveSettings = spec.pendulumSettings();
			if (!isFiniteMatrix(pendulumReference)) {
				return new Matrix4f();
			}
			Matrix4f pendulum = PendulumPhysics.get().computeAppliedMatrix(
				pendulumReference,
				spec.pendulumMode(),
				pivot,
				effectiveSettings,
				arm,
				partialTicks,
				bonePhysicsChannel,
				0.0F
			);
			if (pendulum != null) {
				adjusted.mul(pendulum);
			}
		}

		Matrix4f delta = adjusted.mul(new Matrix4f(applicationWorld).invert());
		if (!isFiniteMatrix(delta)) {
			return new Matrix4f();
		}
		return delta;
	}

	/**
	 * Builds a per-definition, per-bone key of the form "defId|bone", with placeholders for a null
	 * id or a blank bone. For example, a bone named blade gives "…|blade".
	 */
	private static String bonePhysicsChannel(Identifier defId, String boneName) {
		String defKey = defId == null ? "unknown_def" : defId.toString();
		String boneKey = (boneName == null || boneName.isBlank()) ? "unknown_bone" : boneName;
		return defKey + "|" + boneKey;
	}

	/**
	 * True only when all sixteen elements are finite.
	 */
	private static boolean isFiniteMatrix(Matrix4f matrix) {
		return Float.isFinite(matrix.m00()) && Float.isFinite(matrix.m01()) && Float.isFinite(matrix.m02()) && Float.isFinite(matrix.m03())
			&& Float.isFinite(matrix.m10()) && Float.isFinite(matrix.m11()) && Float.isFinite(matrix.m12()) && Float.isFinite(matrix.m13())
			&& Float.isFinite(matrix.m20()) && Float.isFinite(matrix.m21()) && Float.isFinite(matrix.m22()) && Float.isFinite(matrix.m23())
			&& Float.isFinite(matrix.m30()) && Float.isFinite(matrix.m31()) && Float.isFinite(matrix.m32()) && Float.isFinite(matrix.m33());
	}

	/**
	 * Uses the translation column of the bone's local transform as its pivot. A missing bone gives
	 * the origin.
	 */
	private static Vector3f resolveBonePivot(String boneName, Map<String, Matrix4f> localBoneTransforms) {
		if (boneName == null || localBoneTransforms == null) {
			return new Vector3f();
		}
		Matrix4f local = localBoneTransforms.get(boneName);
		if (local == null) {
			return new Vector3f();
		}
		return new Vector3f(local.m30(), local.m31(), local.m32());
	}

	/**
	 * Pitch of the rotation that takes solverWorld to applicationWorld, read from where that
	 * rotation sends +Z. For example, a forward vector of (0, −0.5, 0.866) gives atan2(0.5, 0.866)
	 * = 30°. A near-zero quaternion gives 0.
	 */
	private static float extractInheritedPitchDeg(Matrix4f applicationWorld, Matrix4f solverWorld) {
		if (applicationWorld == null || solverWorld == null) {
			return 0.0F;
		}
		Matrix4f inheritedDelta = new Matrix4f(applicationWorld).mul(new Matrix4f(solverWorld).invert());
		Quaternionf rotation = inheritedDelta.getUnnormalizedRotation(new Quaternionf());
		if (rotation.lengthSquared() < 1.0e-8F) {
			return 0.0F;
		}
		rotation.normalize();
		Vector3f forward = rotation.transform(new Vector3f(0.0F, 0.0F, 1.0F));
		float horizontalLen = (float) Math.sqrt(forward.x * forward.x + forward.z * forward.z);
		return (float) Math.toDegrees(Math.atan2(-forward.y, horizontalLen));
	}

	private static ToolTuning.PhysicsSettings applyRemainingPendulumLimit(
		ToolTuning.PhysicsSettings settings,
		float inheritedPitchDeg
	) {
		if (settings == null) {
			return null;
		}
		boolean hasAnyLimit = settings.limitDeg != null
			|| settings.limitDegUp != null
			|| settings.limitDegDown != null;
		if (!hasAnyLimit) {
			return settings;
		}
		ToolTuning.PhysicsSettings adjusted = settings.copy();
		float consumed = Math.abs(inheritedPitchDeg);
		if (!Float.isFinite(consumed)) {
			consumed = 0.0F;
		}
		if (adjusted.limitDeg != null) {
			adjusted.limitDeg = Float.isFinite(adjusted.limitDeg)
					? Math.max(0.0F, adjusted.limitDeg - consumed)
					: null;
		}
		if (adjusted.limitDegUp != null) {
			adjusted.limitDegUp = Float.isFinite(adjusted.limitDegUp)
					? Math.max(0.0F, adjusted.limitDegUp - consumed)
					: null;
		}
		if (adjusted.limitDegDown != null) {
			adjusted.limitDegDown = Float.isFinite(adjusted.limitDegDown)
					? Math.max(0.0F, adjusted.limitDegDown - consumed)
					: null;
		}
		return adjusted;
	}

	/**
	 * Returns the spec of the nearest bone on the path from this bone up to the root that has one.
	 * The walk stops after 64 steps, so a parent cycle ends with null.
	 */
	private static BedrockItemDefinition.BonePhysicsSpec findBonePhysicsSpec(
		String boneName,
		Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics,
		Map<String, String> parentByBone
	) {
		if (boneName == null || bonePhysics == null || bonePhysics.isEmpty()) {
			return null;
		}
		String current = boneName;
		int guard = 0;
		while (current != null && guard < 64) {
			BedrockItemDefinition.BonePhysicsSpec spec = bonePhysics.get(current);
			if (spec != null) {
				return spec;
			}
			current = parentByBone != null ? parentByBone.get(current) : null;
			guard++;
		}
		return null;
	}

	/**
	 * Parses the stack's JSON and lays it over the definition's specs. A bone present in both gets
	 * previous.merge(spec), and blank bone names from the JSON are dropped. Both sources empty
	 * gives an immutable empty map.
	 */
	private static Map<String, BedrockItemDefinition.BonePhysicsSpec> mergeBonePhysics(
		Map<String, BedrockItemDefinition.BonePhysicsSpec> definitionPhysics,
		JsonElement specificPhysicsJson
	) {
		Map<String, BedrockItemDefinition.BonePhysicsSpec> parsedSpecific = BedrockItemDefinition.parseBonePhysics(specificPhysicsJson);
		if ((definitionPhysics == null || definitionPhysics.isEmpty()) && parsedSpecific.isEmpty()) {
			return Map.of();
		}
		Map<String, BedrockItemDefinition.BonePhysicsSpec> merged = new HashMap<>();
		if (definitionPhysics != null && !definitionPhysics.isEmpty()) {
			merged.putAll(definitionPhysics);
		}
		for (Map.Entry<String, BedrockItemDefinition.BonePhysicsSpec> entry : parsedSpecific.entrySet()) {
			String bone = entry.getKey();
			BedrockItemDefinition.BonePhysicsSpec spec = entry.getValue();
			if (bone == null || bone.isBlank() || spec == null) {
				continue;
			}
			BedrockItemDefinition.BonePhysicsSpec previous = merged.get(bone);
			merged.put(bone, previous == null ? spec : previous.merge(spec));
		}
		return merged;
	}

	/**
	 * True when any spec turns on creature physics. renderCubes uses this to fetch the puffer pose
	 * for non-puffer models.
	 */
	private static boolean hasCreatureBonePhysics(Map<String, BedrockItemDefinition.BonePhysicsSpec> bonePhysics) {
		if (bonePhysics == null || bonePhysics.isEmpty()) {
			return false;
		}
		for (BedrockItemDefinition.BonePhysicsSpec spec : bonePhysics.values()) {
			if (spec != null && spec.enableCreaturePhysics()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds translate, X/Z rotation, then scale from the puffer pose. Positive pitch takes the
	 * spec's impact scales and negative pitch its fall scales. Zero pitch keeps a translation
	 * scale of 1, and X translation is never scaled. For example, a pose pitch of 10 becomes
	 * 15.47° before the spec factor.
	 */
	private static Matrix4f buildPufferBaseTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose, BedrockItemDefinition.BonePhysicsSpec spec) {
		float pitch = pufferPose.pitchDeg() * PUFFER_INCLINATION_SCALE * PUFFER_PITCH_BOOST;
		float translationScale = 1.0F;
		if (spec != null) {
			if (pitch > 0.0F) {
				pitch *= spec.impactInclinationScale();
				translationScale = spec.impactTranslationScale();
			} else if (pitch < 0.0F) {
				pitch *= spec.fallInclinationScale();
				translationScale = spec.fallTranslationScale();
			}
		}
		float tx = pufferPose.translateXUnits();
		float ty = pufferPose.translateYUnits() * translationScale;
		float tz = pufferPose.translateZUnits() * translationScale;
		float roll = pufferPose.rollDeg() * PUFFER_INCLINATION_SCALE;
		float sx = pufferPose.scaleX();
		float sy = pufferPose.scaleY();
		float sz = pufferPose.scaleZ();
		return new Matrix4f()
			.translate(tx, ty, tz)
			.rotateXYZ(
				(float) Math.toRadians(pitch),
				0.0F,
				(float) Math.toRadians(roll)
			)
			.scale(sx, sy, sz);
	}

	/**
	 * Used for whole puffer models: a spec with creature physics on, no pendulum mode, and 100.0
	 * for all six scale values.
	 */
	private static Matrix4f buildPufferBaseTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
		return buildPufferBaseTransform(
			pufferPose,
			new BedrockItemDefinition.BonePhysicsSpec(true, false, ToolTuning.PhysicsMode.NONE, null, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F)
		);
	}

	/**
	 * Cancels the body scale so fins keep their size. For example, a scale of 1.25 gives 0.8. Axes
	 * whose scale is within 1e-4 of zero keep 1 to avoid dividing by zero.
	 */
	private static Matrix4f buildPufferInverseScaleTransform(BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
		float sx = pufferPose.scaleX();
		float sy = pufferPose.scaleY();
		float sz = pufferPose.scaleZ();
		float invX = Math.abs(sx) > 1.0e-4F ? 1.0F / sx : 1.0F;
		float invY = Math.abs(sy) > 1.0e-4F ? 1.0F / sy : 1.0F;
		float invZ = Math.abs(sz) > 1.0e-4F ? 1.0F / sz : 1.0F;
		return new Matrix4f().scale(invX, invY, invZ);
	}

	/**
	 * Fin lift is clamped to 0..1 and then smoothed. At a lift of 0.5 the curve is 0.5, roll is
	 * (32 + 6) × 0.5 × 1.19 ≈ 22.6°, and the offset is (0, 0.03, 0.0425). Right fins roll positive
	 * and left fins negative.
	 */
	private static Matrix4f buildPufferFinTransform(String boneName, BedrockPufferPhysicsStateMachine.FeedbackPose pufferPose) {
		boolean rightFin = "right_fin".equals(boneName) || "fin_right".equals(boneName);
		float side = rightFin ? 1.0F : -1.0F;
		float fin = Mth.clamp(pufferPose.finLift(), 0.0F, 1.0F);
		// Smoothstep eases the fin lift in and out.
		float finCurve = fin * fin * (3.0F - 2.0F * fin);
		float liftRoll = 32.0F * finCurve * PUFFER_INCLINATION_SCALE;
		float sideRoll = 6.0F * finCurve * PUFFER_INCLINATION_SCALE;
		float yaw = 0.0F;
		float pitch = 0.0F;
		float roll = (liftRoll + sideRoll) * side;
		return new Matrix4f()
			.translate(0.0F, 0.060F * finCurve, 0.085F * finCurve)
			.rotateXYZ(
				(float) Math.toRadians(pitch),
				(float) Math.toRadians(yaw),
				(float) Math.toRadians(roll)
			);
	}

	private static boolean isPufferFinBone(String boneName) {
		return "right_fin".equals(boneName) || "fin_right".equals(boneName) || "left_fin".equals(boneName) || "fin_left".equals(boneName);
	}

	/**
	 * A model counts as a puffer when it has a fish part and at least one right and one left fin,
	 * under either naming.
	 */
	private static boolean isPufferModel(Map<String, ModelPart> parts) {
		if (parts == null || parts.isEmpty()) {
			return false;
		}
		return parts.containsKey("fish")
			&& (parts.containsKey("right_fin") || parts.containsKey("fin_right"))
			&& (parts.containsKey("left_fin") || parts.containsKey("fin_left"));
	}

	/**
	 * The part names are checked first. If they do not match, the cube bone names are tested
	 * against the same head, body and leg pattern.
	 */
	private static boolean isAxolModel(Map<String, ModelPart> parts, Map<String, List<BedrockItemGeoModel.BedrockCube>> cubesByBone) {
		boolean hasHeadPart = parts != null && parts.containsKey("head");
		boolean hasBodyPart = parts != null && (parts.containsKey("body") || parts.containsKey("body_root"));
		boolean hasLegPart = parts != null && (parts.containsKey("legs_front") || parts.containsKey("leg1"));
		if (hasHeadPart && hasBodyPart && hasLegPart) {
			return true;
		}
		if (cubesByBone == null || cubesByBone.isEmpty()) {
			return false;
		}
		return cubesByBone.containsKey("head")
			&& (cubesByBone.containsKey("body") || cubesByBone.containsKey("body_root"))
			&& (cubesByBone.containsKey("legs_front") || cubesByBone.containsKey("leg1"));
	}

	/**
	 * True when the bone is the ancestor itself or has it somewhere above. The walk stops after
	 * 128 steps, which ends parent cycles.
	 */
	private static boolean isBoneOrDescendantOf(String boneName, String ancestor, Map<String, String> parentByBone) {
		if (boneName == null || ancestor == null) {
			return false;
		}
		if (ancestor.equals(boneName)) {
			return true;
		}
		String current = boneName;
		for (int guard = 0; current != null && guard < 128; guard++) {
			current = parentByBone != null ? parentByBone.get(current) : null;
			if (ancestor.equals(current)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Memoized parent · local product. A live ModelPart local matrix, which reflects this frame's
	 * animation, is preferred over the stored static transform. A parent that does not resolve is
	 * skipped, and the bone is treated as a root. The cached instance is returned directly, so
	 * callers copy it before mutating.
	 */
	private static Matrix4f computeWorldMatrix(String boneName, Map<String, ModelPart> parts, Map<String, Matrix4f> localBoneTransforms, Map<String, String> parentByBone, Map<String, Matrix4f> cache) {
		Matrix4f cached = cache.get(boneName);
		if (cached != null) {
			return cached;
		}
		ModelPart part = parts.get(boneName);
		Matrix4f local = null;
		if (part != null) {
			local = ModelPartMath.getLocalMatrix(part);
		} else if (localBoneTransforms != null) {
			Matrix4f fallbackLocal = localBoneTransforms.get(boneName);
			if (fallbackLocal != null) {
				local = new Matrix4f(fallbackLocal);
			}
		}
		if (local == null) {
			return null;
		}
		String parent = parentByBone.get(boneName);
		Matrix4f world;
		if (parent != null) {
			Matrix4f parentMatrix = computeWorldMatrix(parent, parts, localBoneTransforms, parentByBone, cache);
			if (parentMatrix != null) {
				world = new Matrix4f(parentMatrix).mul(local);
			} else {
				world = local;
			}
		} else {
			world = local;
		}
		cache.put(boneName, world);
		return world;
	}

	/**
	 * Overlays dynamic texture-type specs on the base bone textures. A spec whose component key
	 * has no map entry uses its fallback, and one with neither is ignored. A later spec for the
	 * same trimmed bone name replaces an earlier one.
	 */
	private static Map<String, Identifier> mergeDynamicBoneTextures(
		ItemStack stack,
		BedrockItemDefinition def,
		Map<String, Identifier> baseTextures
	) {
		Map<String, Identifier> base = baseTextures == null ? Map.of() : baseTextures;
		if (def == null || def.getDynamicBoneTextures().isEmpty()) {
			return base;
		}
		Map<String, Identifier> merged = new HashMap<>(base);
		DynamicValueCache cache = new DynamicValueCache();
		for (BedrockItemDefinition.DynamicBoneTextureSpec spec : def.getDynamicBoneTextures()) {
			if (spec == null || !spec.isTextureType() || spec.bone() == null || spec.bone().isBlank()) {
				continue;
			}
			String dynamicKey = resolveDynamicKey(stack, spec, cache);
			Identifier texture = dynamicKey == null ? null : spec.resourceMap().get(dynamicKey);
			if (texture == null) {
				texture = spec.fallbackResource();
			}
			if (texture == null) {
				continue;
			}
			merged.put(spec.bone().trim(), texture);
		}
		return merged;
	}

	/**
	 * Of the geo-type specs, the last one that yields an id wins. Null means that none did.
	 */
	private static Identifier resolveDynamicGeoId(ItemStack stack, BedrockItemDefinition def) {
		if (def == null || def.getDynamicBoneTextures().isEmpty()) {
			return null;
		}
		Identifier resolved = null;
		DynamicValueCache cache = new DynamicValueCache();
		for (BedrockItemDefinition.DynamicBoneTextureSpec spec : def.getDynamicBoneTextures()) {
			if (spec == null || !spec.isGeoType()) {
				continue;
			}
			String dynamicKey = resolveDynamicKey(stack, spec, cache);
			Identifier geoId = dynamicKey == null ? null : spec.resourceMap().get(dynamicKey);
			if (geoId == null) {
				geoId = spec.fallbackResource();
			}
			if (geoId != null) {
				resolved = geoId;
			}
		}
		return resolved;
	}

	/**
	 * A spec using sulfur cube content is keyed by the absorbed item's id; one using axol variants
	 * is keyed by the variant name. Each is read at most once per cache, and a null result is
	 * cached as well.
	 */
	private static String resolveDynamicKey(ItemStack stack, BedrockItemDefinition.DynamicBoneTextureSpec spec, DynamicValueCache cache) {
		if (spec == null) {
			return null;
		}
		if (spec.usesSulfurCubeContent()) {
			if (!cache.sulfurResolved) {
				cache.sulfurResolved = true;
				cache.sulfurContentId = resolveSulfurCubeContentItemId(stack);
			}
			return cache.sulfurContentId;
		}
		if (spec.usesAxolVariants()) {
			if (!cache.axolResolved) {
				cache.axolResolved = true;
				cache.axolVariant = resolveAxolotlVariant(stack);
			}
			return cache.axolVariant;
		}
		return null;
	}

	/**
	 * The key is the registry id of the absorbed block item, for example "minecraft:stone". A
	 * missing component or an empty absorbed stack gives null.
	 */
	private static String resolveSulfurCubeContentItemId(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		SulfurCubeContent content = stack.get(DataComponents.SULFUR_CUBE_CONTENT);
		if (content == null || content.absorbedBlockItemStack() == null) {
			return null;
		}
		ItemStack absorbed = content.absorbedBlockItemStack().create();
		if (absorbed == null || absorbed.isEmpty()) {
			return null;
		}
		Identifier id = BuiltInRegistries.ITEM.getKey(absorbed.getItem());
		return id == null ? null : id.toString();
	}

	/**
	 * Prefers the serialized name and falls back to getName. Blank names count as missing.
	 */
	private static String resolveAxolotlVariant(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return null;
		}
		Axolotl.Variant variant = stack.get(DataComponents.AXOLOTL_VARIANT);
		if (variant == null) {
			return null;
		}
		String serialized = variant.getSerializedName();
		if (serialized != null && !serialized.isBlank()) {
			return serialized;
		}
		String name = variant.getName();
		return (name == null || name.isBlank()) ? null : name;
	}

	/**
	 * Per-call memo. The resolved flags tell "not looked up yet" apart from "looked up and null".
	 */
	private static final class DynamicValueCache {
		private boolean sulfurResolved;
		private String sulfurContentId;
		private boolean axolResolved;
		private String axolVariant;
	}

	/**
	 * Order of resolution: a direct override, which is also written to the memo, then the memo,
	 * then the nearest ancestor override within 64 steps, then the fallback. Checking the direct
	 * override first means a bone's own entry always beats a memoized inherited one.
	 */
	private static Identifier resolveBoneTexture(String boneName, Map<String, Identifier> texturesByBone, Map<String, String> parentByBone, Map<String, Identifier> resolvedTextureByBone, Identifier fallback) {
		if (boneName == null) {
			return fallback;
		}
		Identifier direct = findTextureOverride(texturesByBone, boneName);
		if (direct != null) {
			resolvedTextureByBone.put(boneName, direct);
			return direct;
		}
		Identifier cached = resolvedTextureByBone.get(boneName);
		if (cached != null) {
			return cached;
		}

		String current = boneName;
		int guard = 0;
		while (current != null && guard < 64) {
			Identifier found = findTextureOverride(texturesByBone, current);
			if (found != null) {
				resolvedTextureByBone.put(boneName, found);
				return found;
			}
			current = parentByBone != null ? parentByBone.get(current) : null;
			guard++;
		}

		if (fallback != null) {
			resolvedTextureByBone.put(boneName, fallback);
		}
		return fallback;
	}

	/**
	 * Matches exactly first, then on the trimmed name, then by a case-insensitive scan of trimmed
	 * keys. For example, a bone named "Blade " finds the key "blade".
	 */
	private static Identifier findTextureOverride(Map<String, Identifier> texturesByBone, String boneName) {
		if (texturesByBone == null || texturesByBone.isEmpty() || boneName == null) {
			return null;
		}
		Identifier direct = texturesByBone.get(boneName);
		if (direct != null) {
			return direct;
		}
		String trimmed = boneName.trim();
		if (!trimmed.equals(boneName)) {
			Identifier trimmedMatch = texturesByBone.get(trimmed);
			if (trimmedMatch != null) {
				return trimmedMatch;
			}
		}
		for (Map.Entry<String, Identifier> entry : texturesByBone.entrySet()) {
			String key = entry.getKey();
			if (key != null && key.trim().equalsIgnoreCase(trimmed)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Emits each face of a cube unless the thin-cube rule below drops it.
	 */
	private static void renderCubeFaces(
		PoseStack.Pose pose,
		VertexConsumer consumer,
		BedrockItemGeoModel.BedrockCube cube,
		int packedLight,
		int texW,
		int texH,
		float colorScale,
		float alphaScale,
		TextureAnim anim,
		boolean flipNormalsX,
		boolean cameraTransparent
	) {
		Map<Direction, BedrockItemGeoModel.BedrockFace> faces = cube.faces;
		if (faces == null || faces.isEmpty()) {
			return;
		}
		Map<Direction, Boolean> skipFaces = computeThinFaceSkips(cube, faces);
		for (Map.Entry<Direction, BedrockItemGeoModel.BedrockFace> entry : faces.entrySet()) {
			Direction direction = entry.getKey();
			BedrockItemGeoModel.BedrockFace face = entry.getValue();
			if (direction == null || face == null) {
				continue;
			}
			if (skipFaces != null && Boolean.TRUE.equals(skipFaces.get(direction))) {
				continue;
			}
			emitFace(pose, consumer, direction, cube, face, packedLight, texW, texH, colorScale, alphaScale, anim, flipNormalsX, cameraTransparent);
		}
	}

	/**
	 * Keeps flat cubes from drawing overlapping faces. If one axis is within 0.001, only the two
	 * faces across that axis remain; for a zero X size, only EAST and WEST are drawn. If two or
	 * more axes are thin, only the face with the largest UV area is kept. Null means nothing is
	 * skipped.
	 */
	private static Map<Direction, Boolean> computeThinFaceSkips(
		BedrockItemGeoModel.BedrockCube cube,
		Map<Direction, BedrockItemGeoModel.BedrockFace> faces
	) {
		if (cube == null || faces == null || faces.isEmpty()) {
			return null;
		}
		float dx = Math.abs(cube.x2 - cube.x1);
		float dy = Math.abs(cube.y2 - cube.y1);
		float dz = Math.abs(cube.z2 - cube.z1);
		float eps = 0.001F;
		if (dx > eps && dy > eps && dz > eps) {
			return null;
		}
		Map<Direction, Boolean> skip = new HashMap<>();
		boolean thinX = dx <= eps;
		boolean thinY = dy <= eps;
		boolean thinZ = dz <= eps;
		int thinCount = (thinX ? 1 : 0) + (thinY ? 1 : 0) + (thinZ ? 1 : 0);
		if (thinCount >= 2) {
			Direction keep = findLargestFace(faces);
			for (Direction dir : faces.keySet()) {
				if (dir == keep) {
					continue;
				}
				skip.put(dir, true);
			}
			return skip;
		}
		if (thinX) {
			skip.put(Direction.NORTH, true);
			skip.put(Direction.SOUTH, true);
			skip.put(Direction.UP, true);
			skip.put(Direction.DOWN, true);
		} else if (thinY) {
			skip.put(Direction.NORTH, true);
			skip.put(Direction.SOUTH, true);
			skip.put(Direction.EAST, true);
			skip.put(Direction.WEST, true);
		} else if (thinZ) {
			skip.put(Direction.EAST, true);
			skip.put(Direction.WEST, true);
			skip.put(Direction.UP, true);
			skip.put(Direction.DOWN, true);
		}
		return skip;
	}

	/**
	 * The area is |uSize × vSize|, and on ties the first face found is kept.
	 */
	private static Direction findLargestFace(Map<Direction, BedrockItemGeoModel.BedrockFace> faces) {
		Direction best = null;
		float bestArea = -1.0F;
		for (Map.Entry<Direction, BedrockItemGeoModel.BedrockFace> entry : faces.entrySet()) {
			BedrockItemGeoModel.BedrockFace face = entry.getValue();
			if (face == null) {
				continue;
			}
			float area = Math.abs(face.uSize * face.vSize);
			if (area > bestArea) {
				bestArea = area;
				best = entry.getKey();
			}
		}
		return best;
	}

	/**
	 * Turns one cube face into four vertices. UVs are divided by the texture size, so u 16 with
	 * size 8 on a 64-wide texture gives 0.25..0.375. The rotation is normalized first, so −90
	 * becomes 270, which is 3 quarter turns. Cube rotation and the camera test come after UV and
	 * winding setup.
	 */
	private static void emitFace(PoseStack.Pose pose, VertexConsumer consumer, Direction direction, BedrockItemGeoModel.BedrockCube cube, BedrockItemGeoModel.BedrockFace face, int packedLight, int texW, int texH, float colorScale, float alphaScale, TextureAnim anim, boolean flipNormalsX, boolean cameraTransparent) {
		if (cube == null) {
			return;
		}
		float x1 = cube.x1;
		float y1 = cube.y1;
		float z1 = cube.z1;
		float x2 = cube.x2;
		float y2 = cube.y2;
		float z2 = cube.z2;

		float uPx = face.u;
		float vPx = face.v;
		float uSize = face.uSize;
		float vSize = face.vSize;

		int rotation = face.rotation % 360;
		if (rotation < 0) {
			rotation += 360;
		}
		int rotSteps = (rotation / 90) % 4;

		float u2 = texW > 0 ? (uPx + uSize) / texW : 0.0F;
		float v2 = texH > 0 ? (vPx + vSize) / texH : 0.0F;
		float u = texW > 0 ? uPx / texW : 0.0F;
		float v = texH > 0 ? vPx / texH : 0.0F;

		Vector3f normal = new Vector3f(direction.getStepX(), direction.getStepY(), direction.getStepZ());
		if (flipNormalsX) {
			normal.x = -normal.x;
		}
		// Unmirrored cubes swap the U ends. Mirrored cubes keep them and reflect the normal's X
		// instead.
		if (!cube.mirror) {
			float tmp = u2;
			u2 = u;
			u = tmp;
		} else {
			normal.mul(-1.0F, 1.0F, 1.0F);
		}

		float[] uvs = rotateUvs(u, v, u2, v2, rotSteps);
		Vector3f[] vertices = getQuadVertices(direction, x1, y1, z1, x2, y2, z2, cube.mirror);
		if (vertices == null) {
			return;
		}
		// Swapping vertices 1 and 3, together with their UV pairs, reverses the quad winding to
		// undo the negative X scale used for the left arm.
		if (flipNormalsX) {
			Vector3f tmpVertex = vertices[1];
			vertices[1] = vertices[3];
			vertices[3] = tmpVertex;
			float tmpU = uvs[2];
			float tmpV = uvs[3];
			uvs[2] = uvs[6];
			uvs[3] = uvs[7];
			uvs[6] = tmpU;
			uvs[7] = tmpV;
		}

		// The matrix applies X, then Y, then Z rotation to each vertex about the cube pivot. The
		// normal gets the same rotations without the pivot shift.
		if (cube.hasRotation) {
			Matrix4f rotationMatrix = new Matrix4f()
				.translate(cube.pivotX, cube.pivotY, cube.pivotZ)
				.rotateZ(cube.rotZ)
				.rotateY(cube.rotY)
				.rotateX(cube.rotX)
				.translate(-cube.pivotX, -cube.pivotY, -cube.pivotZ);
			Matrix3f normalMatrix = new Matrix3f()
				.rotateZ(cube.rotZ)
				.rotateY(cube.rotY)
				.rotateX(cube.rotX);

			for (Vector3f vertex : vertices) {
				rotationMatrix.transformPosition(vertex);
			}
			normalMatrix.transform(normal);
		}

		// Camera-transparent faces are dropped when they face away from the viewer. Every other
		// face is drawn regardless of direction.
		if (cameraTransparent && !isFacingCamera(pose, vertices, normal, flipNormalsX)) {
			return;
		}

		for (int i = 0; i < 4; i++) {
			Vector3f vertex = vertices[i];
			// UVs are clamped to 0..1 before the frame remap. With 4 frames, v 0.5 on frame 2
			// becomes (0.5 + 2) × 0.25 = 0.625.
			float uNorm = Mth.clamp(uvs[i * 2], 0.0F, 1.0F);
			float vNorm = Mth.clamp(uvs[i * 2 + 1], 0.0F, 1.0F);
			if (anim != null) {
				vNorm = (vNorm + anim.frameIndex) * anim.invFrames;
			}
			addVertex(pose, consumer, vertex.x, vertex.y, vertex.z, uNorm, vNorm, packedLight, normal.x, normal.y, normal.z, colorScale, alphaScale);
		}
	}

	/**
	 * Tests against the pose-space origin as the camera position. The geometric normal comes from
	 * (v1 − v0) × (v2 − v0), with the transformed face normal used when that is degenerate. Any
	 * degenerate case, including a face centred on the origin, returns true so the face is drawn.
	 */
	private static boolean isFacingCamera(PoseStack.Pose pose, Vector3f[] vertices, Vector3f normal, boolean flipNormalsX) {
		if (pose == null || vertices == null || vertices.length < 4) {
			return true;
		}
		Vector3f[] transformed = new Vector3f[4];
		Vector3f center = new Vector3f();
		int count = 0;
		for (int i = 0; i < 4; i++) {
			Vector3f vertex = vertices[i];
			if (vertex == null) {
				continue;
			}
			Vector3f tv = new Vector3f(vertex);
			pose.pose().transformPosition(tv);
			transformed[i] = tv;
			center.add(tv);
			count++;
		}
		if (count < 3) {
			return true;
		}
		center.mul(1.0F / count);
		Vector3f worldNormal = null;
		if (transformed[0] != null && transformed[1] != null && transformed[2] != null) {
			Vector3f e1 = new Vector3f(transformed[1]).sub(transformed[0]);
			Vector3f e2 = new Vector3f(transformed[2]).sub(transformed[0]);
			worldNormal = e1.cross(e2, new Vector3f());
		}
		if (worldNormal == null || worldNormal.lengthSquared() <= 1.0e-6F) {
			if (normal == null) {
				return true;
			}
			worldNormal = new Vector3f(normal);
			pose.normal().transform(worldNormal);
		}
		if (worldNormal.lengthSquared() <= 1.0e-6F) {
			return true;
		}
		if (center.lengthSquared() <= 1.0e-6F) {
			return true;
		}
		worldNormal.normalize();
		Vector3f toCamera = new Vector3f(center).negate().normalize();
		float dot = worldNormal.dot(toCamera);
		return dot >= 0.0F;
	}

	/**
	 * Lists the four corners of the requested face in the order that matches the UV list from
	 * rotateUvs. Mirroring only swaps the EAST and WEST corner sets.
	 */
	private static Vector3f[] getQuadVertices(Direction direction, float x1, float y1, float z1, float x2, float y2, float z2, boolean mirror) {
		if (direction == null) {
			return null;
		}
		Vector3f bottomLeftBack = new Vector3f(x1, y1, z1);
		Vector3f bottomRightBack = new Vector3f(x1, y1, z2);
		Vector3f topLeftBack = new Vector3f(x1, y2, z1);
		Vector3f topRightBack = new Vector3f(x1, y2, z2);
		Vector3f topLeftFront = new Vector3f(x2, y2, z1);
		Vector3f topRightFront = new Vector3f(x2, y2, z2);
		Vector3f bottomLeftFront = new Vector3f(x2, y1, z1);
		Vector3f bottomRightFront = new Vector3f(x2, y1, z2);

		return switch (direction) {
			case WEST -> mirror
					? new Vector3f[]{topLeftFront, topRightFront, bottomRightFront, bottomLeftFront}
					: new Vector3f[]{topRightBack, topLeftBack, bottomLeftBack, bottomRightBack};
			case EAST -> mirror
					? new Vector3f[]{topRightBack, topLeftBack, bottomLeftBack, bottomRightBack}
					: new Vector3f[]{topLeftFront, topRightFront, bottomRightFront, bottomLeftFront};
			case NORTH -> new Vector3f[]{topLeftBack, topLeftFront, bottomLeftFront, bottomLeftBack};
			case SOUTH -> new Vector3f[]{topRightFront, topRightBack, bottomRightBack, bottomRightFront};
			// A mirror along X keeps the top and bottom in place; only their U runs the other way.
			case UP -> new Vector3f[]{topRightBack, topRightFront, topLeftFront, topLeftBack};
			case DOWN -> new Vector3f[]{bottomLeftBack, bottomLeftFront, bottomRightFront, bottomRightBack};
		};
	}

	/**
	 * Returns four (u, v) pairs in vertex order. Each step moves the pairs along by one vertex, so
	 * a quarter turn starts the first vertex at (u2, v).
	 */
	private static float[] rotateUvs(float u, float v, float u2, float v2, int rotSteps) {
		return switch (rotSteps & 3) {
			case 0 -> new float[]{u, v, u2, v, u2, v2, u, v2};
			case 1 -> new float[]{u2, v, u2, v2, u, v2, u, v};
			case 2 -> new float[]{u2, v2, u, v2, u, v, u2, v};
			default -> new float[]{u, v2, u, v, u2, v, u2, v2};
		};
	}

	/**
	 * Builds a gray color from the scale. For example, 0.5 gives round(127.5) = 128 on every color
	 * channel, with alpha set from its own scale.
	 */
	private static void addVertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z, float u, float v, int packedLight, float nx, float ny, float nz, float colorScale, float alphaScale) {
		int color = scaleToColor(colorScale);
		int alpha = scaleToColor(alphaScale);
		consumer.addVertex(pose.pose(), x, y, z)
				.setColor(color, color, color, alpha)
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(packedLight)
				.setNormal(pose, nx, ny, nz);
	}

	/**
	 * True when the bone or any ancestor, within 64 steps, is listed as having physics disabled.
	 */
	private static boolean isPendulumSuppressed(String boneName, Map<String, String> parentByBone, Set<String> suppressed) {
		if (boneName == null || suppressed == null || suppressed.isEmpty()) {
			return false;
		}
		String current = boneName;
		int guard = 0;
		while (current != null && guard < 64) {
			if (suppressed.contains(current)) {
				return true;
			}
			current = parentByBone != null ? parentByBone.get(current) : null;
			guard++;
		}
		return false;
	}

	/**
	 * Returns true if the bone or one of its ancestors is listed as camera-transparent.
	 */
	private static boolean isCameraTransparentBone(String boneName, Map<String, String> parentByBone, Set<String> cameraTransparentBones) {
		if (boneName == null || cameraTransparentBones == null || cameraTransparentBones.isEmpty()) {
			return false;
		}
		String current = boneName;
		int guard = 0;
		while (current != null && guard < 64) {
			if (cameraTransparentBones.contains(current)) {
				return true;
			}
			current = parentByBone != null ? parentByBone.get(current) : null;
			guard++;
		}
		return false;
	}

	/**
	 * Emission is looked up by exact bone name only. Unlike textures, it is not inherited from
	 * ancestors.
	 */
	private static int getBoneEmission(Map<String, Integer> emissionByBone, String boneName) {
		if (emissionByBone == null || emissionByBone.isEmpty() || boneName == null) {
			return 0;
		}
		Integer value = emissionByBone.get(boneName);
		return value == null ? 0 : value;
	}

	/**
	 * Zero or below gives 0, and 1..15 ramps linearly, so 5 gives 0.333. Anything above 15 gives
	 * full intensity.
	 */
	private static float emissionToBaseIntensity(int emission) {
		if (emission <= 0) {
			return 0.0F;
		}
		if (emission <= 15) {
			return emission / 15.0F;
		}
		return 1.0F;
	}

	/**
	 * Only emission above 15 adds glow, reaching 1 at 100. For example, 40 gives 25/85 ≈ 0.294.
	 */
	private static float emissionToExtraGlow(int emission) {
		if (emission <= 15) {
			return 0.0F;
		}
		return Math.min(1.0F, (emission - 15) / 85.0F);
	}

	/**
	 * Clamps the scale and maps it to 0..255. Values at or above 1 give 255.
	 */
	private static int scaleToColor(float scale) {
		if (scale <= 0.0F) {
			return 0;
		}
		if (scale >= 1.0F) {
			return 255;
		}
		return Math.max(0, Math.min(255, Math.round(255.0F * scale)));
	}

	/**
	 * With a shader pack active, the built-in emissive translucent type is used, and the blur and
	 * clamp flags have no effect. Otherwise a cached custom type is used: blur picks linear
	 * filtering and clamp picks clamp-to-edge over repeat. The sampler supplier is only called
	 * when the setup needs it.
	 */
	private static RenderType emissiveOverlay(Identifier texture, boolean blur, boolean clamp, boolean shaderPackInUse) {
		if (shaderPackInUse) {
			return RenderTypes.entityTranslucentEmissive(texture);
		}
		EmissiveKey key = new EmissiveKey(texture, blur, clamp);
		RenderType cached = EMISSIVE_OVERLAY_TYPES.get(key);
		if (cached != null) {
			return cached;
		}
		FilterMode filter = blur ? FilterMode.LINEAR : FilterMode.NEAREST;
		RenderSetup setup = RenderSetup.builder(EMISSIVE_OVERLAY_PIPELINE)
			.withTexture(
				"Sampler0",
				texture,
				() -> {
					if (clamp) {
						return RenderSystem.getSamplerCache().getClampToEdge(filter, blur);
					}
					return RenderSystem.getSamplerCache().getRepeat(filter, blur);
				}
			)
			.useOverlay()
			.affectsCrumbling()
			.createRenderSetup();
		RenderType created = RenderTypeAccessor.punchy$create("punchy_emissive_overlay", setup);
		EMISSIVE_OVERLAY_TYPES.put(key, created);
		return created;
	}

	/**
	 * Only an explicit TRUE counts. A null reply, meaning the state is unknown, is treated as no
	 * pack.
	 */
	private static boolean isShaderPackInUse() {
		Boolean irisState = queryIrisShaderPackInUse();
		return Boolean.TRUE.equals(irisState);
	}

	private static Boolean queryIrisShaderPackInUse() {
		return IrisShaderPackCompat.queryShaderPackInUse();
	}

	/**
	 * Case-insensitive substring match on the current pack name. A missing or blank name gives
	 * false.
	 */
	private static boolean isIrisLikeVanillaPackActive() {
		String packName = queryIrisShaderPackNameCached();
		if (packName == null || packName.isBlank()) {
			return false;
		}
		String normalized = packName.toLowerCase(Locale.ROOT);
		return normalized.contains("i like vanilla");
	}

	/**
	 * Reuses a name for half a second. Null replies are not stored, so with no pack name every
	 * call queries again.
	 */
	private static String queryIrisShaderPackNameCached() {
		long now = System.nanoTime();
		String cached = cachedShaderPackName;
		if (cached != null && now - cachedShaderPackNameStamp < SHADER_NAME_CACHE_NANOS) {
			return cached;
		}
		String resolved = queryIrisShaderPackName();
		if (resolved != null) {
			cachedShaderPackName = resolved;
			cachedShaderPackNameStamp = now;
		}
		return resolved;
	}

	/**
	 * Tries the two Iris entry class names in turn by reflection. Any failure moves on, and null
	 * means neither returned a String.
	 */
	private static String queryIrisShaderPackName() {
		try {
			Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
			Object value = irisClass.getMethod("getCurrentPackName").invoke(null);
			if (value instanceof String name) {
				return name;
			}
		} catch (Throwable ignored) {
		}
		try {
			Class<?> irisClass = Class.forName("net.coderbot.iris.Iris");
			Object value = irisClass.getMethod("getCurrentPackName").invoke(null);
			if (value instanceof String name) {
				return name;
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Emission is capped at 100 and scaled by strength into a 0..15 light level. For example,
	 * emission 40 at strength 0.6 gives 0.24 × 15 = 3.6, which rounds to 4.
	 */
	private static int emissionToLightLevel(int emission, float strengthScale) {
		if (emission <= 0 || strengthScale <= 0.0F) {
			return 0;
		}
		float clampedEmission = Math.min(emission, MAX_MODEL_EMISSION);
		float normalized = (clampedEmission / MAX_MODEL_EMISSION) * Mth.clamp(strengthScale, 0.0F, 1.0F);
		return Mth.clamp(Math.round(normalized * 15.0F), 0, 15);
	}

	/**
	 * The record supplies equals and hashCode, so equal texture, blur and clamp values share one
	 * cached RenderType.
	 */
	private record EmissiveKey(
		Identifier texture,
		boolean blur,
		boolean clamp
	) {
	}

	/**
	 * Animates only when there is more than one frame, a positive frame time and known sizes, and
	 * the pixel height equals frameHeight × frames. frameHeight defaults to the model texture
	 * height. For example, texH 32, 4 frames and a pixel height of 128 qualify; animTime 25 with
	 * frameTime 5 gives frame 5 % 4 = 1.
	 */
	private static TextureAnim resolveTextureAnim(int frames, int frameTime, int frameHeightOverride, int texturePixelWidth, int texturePixelHeight, int texW, int texH, float animTime) {
		if (frames <= 1 || frameTime <= 0 || texturePixelWidth <= 0 || texturePixelHeight <= 0 || texW <= 0 || texH <= 0) {
			return null;
		}
		int frameHeight = frameHeightOverride > 0 ? frameHeightOverride : texH;
		int expectedHeight = frameHeight * frames;
		if (texturePixelHeight != expectedHeight) {
			return null;
		}
		int frameIndex = (int) (animTime / frameTime) % frames;
		float invFrames = 1.0F / frames;
		return new TextureAnim(frameIndex, invFrames);
	}

	/**
	 * frameIndex is the current frame, and invFrames is 1 / frames, used to squeeze V into one
	 * frame's strip.
	 */
	private record TextureAnim(int frameIndex, float invFrames) {
	}

	/**
	 * A bone's spec replaces all three values together, zeros included, so a zero frame count in a
	 * spec turns animation off for that bone. The pixel size is looked up for the bone's own
	 * texture.
	 */
	private static TextureAnim resolveAnimForBone(BedrockItemDefinition.TextureAnimSpec spec, int defaultFrames, int defaultFrameTime, int defaultFrameHeight, BedrockItemDefinition def, Identifier textureId, int texW, int texH, float animTime) {
		int frames = defaultFrames;
		int frameTime = defaultFrameTime;
		int frameHeight = defaultFrameHeight;
		if (spec != null) {
			frames = spec.frames;
			frameTime = spec.frameTime;
			frameHeight = spec.frameHeight;
		}
		int[] size = def == null ? null : def.getTexturePixelSize(textureId);
		int pixelW = size == null ? 0 : size[0];
		int pixelH = size == null ? 0 : size[1];
		return resolveTextureAnim(frames, frameTime, frameHeight, pixelW, pixelH, texW, texH, animTime);
	}

	/**
	 * Joins definition effects and then compat effects, keeping duplicates. With both lists empty
	 * it returns an immutable empty list.
	 */
	private static List<String> mergeParticleEffects(List<String> primary, List<String> secondary) {
		if ((primary == null || primary.isEmpty()) && (secondary == null || secondary.isEmpty())) {
			return List.of();
		}
		List<String> out = new ArrayList<>();
		if (primary != null && !primary.isEmpty()) {
			out.addAll(primary);
		}
		if (secondary != null && !secondary.isEmpty()) {
			out.addAll(secondary);
		}
		return out;
	}

	/**
	 * Returns the path from the root down to this bone, at most 64 names, including the bone
	 * itself last.
	 */
	private static List<String> collectBoneLineage(String boneName, Map<String, String> parentByBone) {
		if (boneName == null) {
			return List.of();
		}
		List<String> reversed = new ArrayList<>();
		String current = boneName;
		int guard = 0;
		while (current != null && guard < 64) {
			reversed.add(current);
			current = parentByBone != null ? parentByBone.get(current) : null;
			guard++;
		}
		Collections.reverse(reversed);
		return reversed;
	}

}
