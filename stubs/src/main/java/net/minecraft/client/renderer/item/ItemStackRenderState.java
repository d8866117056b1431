// Stand-in for Minecraft's ItemStackRenderState: the resolved layers of one item for one display context.
// The private fields `layers` and `activeLayerCount`, and the layer's `transform`, keep the game's names
// (accessor mixins read them).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    /** Stand-in only: the stack the layers show, so a recorded item submission can name it. */
    ItemStack stack = ItemStack.EMPTY;
    private int activeLayerCount;
    private LayerRenderState[] layers = new LayerRenderState[] {new LayerRenderState()};

    public void clear() {
        displayContext = ItemDisplayContext.NONE;
        stack = ItemStack.EMPTY;
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].clear();
        }
        activeLayerCount = 0;
    }

    public LayerRenderState newLayer() {
        // This one-slot array never grows, so a second layer before clear() throws; the game
        // enlarges its layer array instead.
        return layers[activeLayerCount++];
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].submit(poseStack, collector, light, overlay, outlineColor);
        }
    }

    public class LayerRenderState {
        private ItemTransform transform = ItemTransform.NO_TRANSFORM;

        public void setItemTransform(ItemTransform transform) {
            this.transform = transform;
        }

        void clear() {
            transform = ItemTransform.NO_TRANSFORM;
        }

        /** The game's layer draw: display transform (mirrored for the left hand), then centre the model. */
        void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
            poseStack.pushPose();
            boolean leftHand = displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                    || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
            transform.apply(leftHand, poseStack.last());
            poseStack.translate(-0.5F, -0.5F, -0.5F);
            collector.submitItem(poseStack, displayContext, light, overlay, outlineColor, stack);
            poseStack.popPose();
        }
    }
}
