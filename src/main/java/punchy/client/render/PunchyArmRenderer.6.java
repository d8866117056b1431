package punchy.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import org.joml.Matrix4f;
import punchy.client.access.TransformablePart;
import punchy.config.PunchyConfig;

public class PunchyArmRenderer {
    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {
        }
    }

    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();

    /**
     * Draws the freeze shell with fixed defaults: thickness 0.45, full-size pixels, cutout
     * rendering, full alpha, and the band starting at y = 6.
     */
    private static void submitFreezeLayer3d(ModelPart armPart, PoseStack poseStack, SubmitNodeCollector buffer,
                                            int combinedLight, Identifier texture, boolean isLeft, boolean slim) {
        FreezeVoxelMask mask = getFreezeMask(texture, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                0.45f, 1.0f, 1.0f, false, 1.0f);
    }

    private static void submitFreezeLayer3dWithMask(ModelPart armPart, PoseStack poseStack,
                                                    SubmitNodeCollector buffer, int combinedLight, Identifier texture,
                                                    FreezeVoxelMask mask, boolean isLeft, boolean slim,
                                                    float thickness, float pixelScaleX, float pixelScaleY,
                                                    boolean translucent, float alpha) {
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                thickness, pixelScaleX, pixelScaleY, translucent, alpha, 6.0f);
    }

    /**
     * Builds one textured box per opaque mask pixel around the arm, in 1/16-block model units.
     * Mask column x picks a face in blocks of four: 0-3 on +X, 4-7 on -Z, 8-11 on -X, 12-15 on +Z.
     * Row y stacks upward from yBandMin one unit per row. Returns without pushing a pose when the
     * mask is null or empty.
     */
    private static void submitFreezeLayer3dWithMask(ModelPart armPart, PoseStack poseStack,
                                                    SubmitNodeCollector buffer, int combinedLight, Identifier texture,
                                                    FreezeVoxelMask mask, boolean isLeft, boolean slim,
                                                    float thickness, float pixelScaleX, float pixelScaleY,
                                                    boolean translucent, float alpha, float yBandMin) {
        if (mask == null || mask.pixels.isEmpty()) {
            return;
        }

        float width = slim ? 3.0f : 4.0f;
        // The arm box spans x from xMin to xMin + width. For the right arm this is -3..1 (wide) or
        // -2..1 (slim). For the left arm it is -1..3 (wide) or -1..2 (slim). The box always spans
        // -2..2 in z.
        float xMin = isLeft ? -1.0f : (slim ? -2.0f : -3.0f);
        float xMax = xMin + width;
        float zMin = -2.0f;
        float zMax = 2.0f;
        boolean fSlim = slim;

        poseStack.pushPose();
        armPart.translateAndRotate(poseStack);
        // Scales by 1/16 so the voxel coordinates below match model pixel units after the arm's
        // own transform.
        poseStack.scale(0.0625f, 0.0625f, 0.0625f);

        buffer.submitCustomGeometry(poseStack,
                translucent ? RenderTypes.entityTranslucent(texture) : RenderTypes.entityCutout(texture),
                (entry, vc) -> {
                    float yBandMinLocal = yBandMin;
                    float pxH = 1.0f;
                    float slimTopClamp = 10.0f;
                    for (FreezeVoxelMask.Pixel p : mask.pixels) {
                        // Columns 16 and up give seg of 4 or more, which falls into the +Z branch.
                        // The shown masks are at most 16 wide, so seg stays in 0..3.
                        int seg = p.x / 4;
                        int segX = p.x % 4;
                        // Slim arms are one unit narrower, so mask rows 0, 1 and 3 on the -Z and
                        // +Z faces are dropped. Every other pixel still gets a box.
                        if (fSlim && (seg == 1 || seg == 3) && (p.y == 0 || p.y == 3 || p.y == 1)) {
                            continue;
                        }
                        float y0 = yBandMinLocal + p.y * pxH;
                        float y1 = y0 + pxH;

                        float x0;
                        float x1;
                        float z0;
                        float z1;
                        float overlap = thickness;
                        if (seg == 0) { // +X
                            z0 = (-2.0f) + segX;
                            z1 = z0 + 1.0f;
                            x0 = xMax;
                            x1 = xMax + thickness;
                            // The first and last pixel of each face reach out by the shell
                            // thickness so neighbouring faces meet at the corners. With thickness
                            // 0.45, pixel segX 0 on +X starts at z = -2.45 instead of -2.
                            if (segX == 0) z0 -= overlap;
                            if (segX == 3) z1 += overlap;
                        } else if (seg == 1) { // -Z
                            x0 = xMin + segX;
                            x1 = x0 + 1.0f;
                            z0 = (-2.0f) - thickness;
                            z1 = -2.0f;
                            if (segX == 0) x0 -= overlap;
                            if (segX == 3) x1 += overlap;
                        } else if (seg == 2) { // -X
                            z0 = (-2.0f) + segX;
                            z1 = z0 + 1.0f;
                            x0 = xMin - thickness;
                            x1 = xMin;
                            if (segX == 0) z0 -= overlap;
                            if (segX == 3) z1 += overlap;
                        } else { // +Z
                            x0 = xMin + segX;
                            x1 = x0 + 1.0f;
                            z0 = 2.0f;
                            z1 = 2.0f + thickness;
                            if (segX == 0) x0 -= overlap;
                            if (segX == 3) x1 += overlap;
                        }

                        // Shrinks each box inside its one-unit cell, along the face and
                        // vertically, but never in depth. For example, pixelScaleX 0.8 trims 0.1
                        // from each side. Scales of 1 or more skip this, so boxes never grow past
                        // their cell.
                        if (pixelScaleX < 1.0f || pixelScaleY < 1.0f) {
                            float insetX = (1.0f - pixelScaleX) * 0.5f;
                            float insetY = (1.0f - pixelScaleY) * 0.5f;
                            if (seg == 0 || seg == 2) {
                                z0 += insetX;
                                z1 -= insetX;
                                y0 += insetY;
                                y1 -= insetY;
                            } else {
                                x0 += insetX;
                                x1 -= insetX;
                                y0 += insetY;
                                y1 -= insetY;
                            }
                        }

                        renderVoxel(entry, vc, x0, x1, y0, y1, z0, z1,
                                p.u0, p.v0, p.u1, p.v1, combinedLight, alpha);
                    }
                });

        poseStack.popPose();
    }

    /**
     * Emits six quads for the box with constant axis normals and white colour. Each face reuses
     * the same pixel UV rectangle, so the whole voxel shows one texel colour.
     */
    private static void renderVoxel(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1, int packedLight) {
        // Top
        addVertex(pose, vertexConsumer, x0, y1, z0, u0, v0, packedLight, 0f, 1f, 0f);
        addVertex(pose, vertexConsumer, x1, y1, z0, u1, v0, packedLight, 0f, 1f, 0f);
        addVertex(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 0f, 1f, 0f);
        addVertex(pose, vertexConsumer, x0, y1, z1, u0, v1, packedLight, 0f, 1f, 0f);
        // Bottom
        addVertex(pose, vertexConsumer, x0, y0, z1, u0, v1, packedLight, 0f, -1f, 0f);
        addVertex(pose, vertexConsumer, x1, y0, z1, u1, v1, packedLight, 0f, -1f, 0f);
        addVertex(pose, vertexConsumer, x1, y0, z0, u1, v0, packedLight, 0f, -1f, 0f);
        addVertex(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, 0f, -1f, 0f);
        // North (-Z)
        addVertex(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, 0f, 0f, -1f);
        addVertex(pose, vertexConsumer, x1, y0, z0, u1, v0, packedLight, 0f, 0f, -1f);
        addVertex(pose, vertexConsumer, x1, y1, z0, u1, v1, packedLight, 0f, 0f, -1f);
        addVertex(pose, vertexConsumer, x0, y1, z0, u0, v1, packedLight, 0f, 0f, -1f);
        // South (+Z)
        addVertex(pose, vertexConsumer, x0, y1, z1, u0, v1, packedLight, 0f, 0f, 1f);
        addVertex(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 0f, 0f, 1f);
        addVertex(pose, vertexConsumer, x1, y0, z1, u1, v0, packedLight, 0f, 0f, 1f);
        addVertex(pose, vertexConsumer, x0, y0, z1, u0, v0, packedLight, 0f, 0f, 1f);
        // West (-X)
        addVertex(pose, vertexConsumer, x0, y0, z1, u0, v1, packedLight, -1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x0, y1, z1, u1, v1, packedLight, -1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x0, y1, z0, u1, v0, packedLight, -1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, -1f, 0f, 0f);
        // East (+X)
        addVertex(pose, vertexConsumer, x1, y0, z0, u0, v0, packedLight, 1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x1, y1, z0, u1, v0, packedLight, 1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 1f, 0f, 0f);
        addVertex(pose, vertexConsumer, x1, y0, z1, u0, v1, packedLight, 1f, 0f, 0f);
    }

    private static void renderVoxel(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1, int packedLight, float alpha) {
        // Top
        addVertexAlpha(pose, vertexConsumer, x0, y1, z0, u0, v0, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z0, u1, v0, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y1, z1, u0, v1, packedLight, 0f, 1f, 0f, alpha);
        // Bottom
        addVertexAlpha(pose, vertexConsumer, x0, y0, z1, u0, v1, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z1, u1, v1, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z0, u1, v0, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, 0f, -1f, 0f, alpha);
        // North (-Z)
        addVertexAlpha(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z0, u1, v0, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z0, u1, v1, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y1, z0, u0, v1, packedLight, 0f, 0f, -1f, alpha);
        // South (+Z)
        addVertexAlpha(pose, vertexConsumer, x0, y1, z1, u0, v1, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z1, u1, v0, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y0, z1, u0, v0, packedLight, 0f, 0f, 1f, alpha);
        // West (-X)
        addVertexAlpha(pose, vertexConsumer, x0, y0, z1, u0, v1, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y1, z1, u1, v1, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y1, z0, u1, v0, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x0, y0, z0, u0, v0, packedLight, -1f, 0f, 0f, alpha);
        // East (+X)
        addVertexAlpha(pose, vertexConsumer, x1, y0, z0, u0, v0, packedLight, 1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z0, u1, v0, packedLight, 1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y1, z1, u1, v1, packedLight, 1f, 0f, 0f, alpha);
        addVertexAlpha(pose, vertexConsumer, x1, y0, z1, u0, v1, packedLight, 1f, 0f, 0f, alpha);
    }

    private static void addVertex(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                  float x, float y, float z, float u, float v, int packedLight,
                                  float nx, float ny, float nz) {
        vertexConsumer.addVertex(pose.pose(), x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    private static void addVertexAlpha(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                       float x, float y, float z, float u, float v, int packedLight,
                                       float nx, float ny, float nz, float alpha) {
        // Converts alpha to a byte, clamped to 0..255. For example, alpha 0.5 gives 127, because
        // the cast truncates.
        int a = Mth.clamp((int) (alpha * 255.0f), 0, 255);
        vertexConsumer.addVertex(pose.pose(), x, y, z)
                .setColor(255, 255, 255, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(packedLight)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * The left-arm mask is 16x4 at (32,60). The right-arm mask is 16x4 at (40,28).
     */
    private static FreezeVoxelMask getFreezeMask(Identifier texture, boolean isLeft) {
        // Right arm UV: (40,28), Left arm UV: (32,60)
        return getOverlayMask(texture, isLeft, "freeze", 40, 28, 32, 60, 16, 4);
    }

    /**
     * The same 16x16 region at (40,28) is read for both arms.
     */
    private static FreezeVoxelMask getSweatMask(Identifier texture, boolean isLeft) {
        // Right arm UV: (40,28), Left arm UV: (40,28)
        return getOverlayMask(texture, isLeft, "sweat", 40, 28, 40, 28, 16, 16);
    }

    /**
     * Returns the opaque pixels of a width x height texture region as voxels, each with its own UV
     * rectangle. Results are cached by prefix, texture and side. The cache is a plain HashMap, so
     * it is not synchronized, and its entries are never evicted. A texture that is missing or
     * fails to read returns null and is not cached, so the read is attempted again on the next
     * call.
     */
    private static FreezeVoxelMask getOverlayMask(Identifier texture, boolean isLeft, String prefix,
                                                  int rightU0, int rightV0, int leftU0, int leftV0,
                                                  int width, int height) {
        String key = prefix + ":" + texture + ":" + (isLeft ? "L" : "R");
        FreezeVoxelMask cached = FREEZE_MASK_CACHE.get(key);
        if (cached != null) {
            return cached;
        }

        Minecraft mc = Minecraft.getInstance();
        ResourceManager manager = mc.getResourceManager();
        Optional<Resource> res = manager.getResource(texture);
        if (res.isEmpty()) {
            return null;
        }

        try (InputStream stream = res.get().open();
             NativeImage image = NativeImage.read(stream)) {
            int w = image.getWidth();
            int h = image.getHeight();
            List<FreezeVoxelMask.Pixel> pixels = new ArrayList<>();

            int u0 = isLeft ? leftU0 : rightU0;
            int v0 = isLeft ? leftV0 : rightV0;

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The region is read without a bounds check against w and h. The texture must
                    // therefore be at least u0 + width by v0 + height.
                    int argb = image.getPixel(u0 + x, v0 + y);
                    int a = (argb >> 24) & 0xFF;
                    // Only fully transparent pixels are skipped, so any nonzero alpha produces a
                    // voxel.
                    if (a <= 0) continue;
                    // UVs are normalised by the real image size. For example, pixel (40, 28) on a
                    // 64x64 texture spans u 0.625..0.640625 and v 0.4375..0.453125.
                    float uA = (float) (u0 + x) / w;
                    float vA = (float) (v0 + y) / h;
                    float uB = (float) (u0 + x + 1) / w;
                    float vB = (float) (v0 + y + 1) / h;
                    pixels.add(new FreezeVoxelMask.Pixel(x, y, uA, vA, uB, vB));
                }
            }

            FreezeVoxelMask mask = new FreezeVoxelMask(pixels);
            FREEZE_MASK_CACHE.put(key, mask);
            return mask;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Adds a small jitter to the arm that scales with freeze progress and does nothing at zero
     * progress. The sine frequencies differ per axis so the motion does not repeat in step. At
     * progress 1 the offset is at most 0.000765 and each rotation at most 0.1275 degrees.
     */
    private static void applyFreezeShake(PoseStack poseStack, AbstractClientPlayer player, float partialTicks) {
        if (!PunchyConfig.enableFreezeShake()) {
            return;
        }
        float progress = getFreezeProgress(player, partialTicks);
        if (progress <= 0.0f) {
            return;
        }

        float time = player.tickCount + partialTicks;
        float translateAmp = 0.000765f * progress;
        float rotAmp = 0.1275f * progress;

        float offsetX = Mth.sin(time * 3.2f) * translateAmp;
        float offsetY = Mth.sin(time * 4.6f + 1.7f) * translateAmp * 0.6f;
        float offsetZ = Mth.sin(time * 2.4f + 2.1f) * translateAmp;
        poseStack.translate(offsetX, offsetY, offsetZ);

        // The rotations are applied after the translation, so they pivot about the already shifted
        // origin.
        poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(Mth.sin(time * 5.1f) * rotAmp)));
        poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(Mth.sin(time * 4.3f + 0.5f) * rotAmp)));
    }

    /**
     * Draws the arm, then its overlays, inside one pushed pose so the slim centring, mesh offsets
     * and shake apply to everything drawn. The order of the overlays is the order they are
     * submitted in.
     */
    private static void renderArm(PlayerModel playerModel, AbstractClientPlayer player, HumanoidArm arm,
                                  PoseStack poseStack, SubmitNodeCollector buffer, int combinedLight,
                                  Identifier texture, boolean slim, float partialTicks) {
        ModelPart armPart = arm == HumanoidArm.LEFT ? playerModel.leftArm : playerModel.rightArm;
        boolean isLeft = arm == HumanoidArm.LEFT;

        poseStack.pushPose();
        if (slim) {
            // A slim arm is half a pixel narrower on each side. Shifting it 0.5/16 outward keeps
            // it lined up where a wide arm would be.
            float centerOffset = 0.5f / 16.0f;
            poseStack.translate((isLeft ? 1.0f : -1.0f) * centerOffset, 0.0f, 0.0f);
        }
        applyArmMeshOffsets(poseStack, isLeft);
        applyFreezeShake(poseStack, player, partialTicks);

        buffer.submitModelPart(armPart, poseStack, RenderTypes.entityTranslucent(texture), combinedLight, OverlayTexture.NO_OVERLAY, (UvMapping) null);
        renderLavaHandOverlay(armPart, poseStack, buffer, combinedLight, player, isLeft ? HumanoidArm.LEFT : HumanoidArm.RIGHT, partialTicks);

        renderFreezeOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight, player, partialTicks);
        renderMudOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        renderSweatOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);

        if (player.isOnFire()) {
            // The flame is drawn in the arm part's own space. It gets a separate push so that
            // transform does not leak into the outer pose before the final pop.
            poseStack.pushPose();
            armPart.translateAndRotate(poseStack);
            if (!PunchyConfig.disableEnhancedFireArmEffects()) {
                renderFlameOnArm(poseStack, buffer);
            }
            poseStack.popPose();
        }

        poseStack.popPose();
    }

    /**
     * Drops only the explicit transform and leaves the part's pose as it is. Null parts and parts
     * that are not TransformablePart are left untouched.
     */
    private static void clearExplicitTransform(ModelPart part) {
        if (part == null) {
            return;
        }
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
        }
    }

    /**
     * Restores the part's default pose and drops any explicit transform and direct pose base it
     * holds, so the next frame starts from a clean state. Null parts are ignored.
     */
    private static void resetAnimatedPartPose(ModelPart part) {
        if (part == null) {
            return;
        }
        part.resetPose();
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setExplicitTransform(null);
            transformable.punchy$clearDirectPoseBase();
        }
    }
}
