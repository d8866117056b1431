// Stand-in for Minecraft's ItemModelResolver: every item resolves to one layer with the display transforms
// of the game's flat "item/generated" model.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.conditional.IsUsingItem;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

public class ItemModelResolver {
    private static final IsUsingItem USING_ITEM = new IsUsingItem();

    /**
     * As in the game: resolves through updateForTopItem with the entity's level and a per-context seed
     * (the stand-in's models do not vary by seed, so the entity id is left out of it).
     */
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                LivingEntity entity) {
        updateForTopItem(state, stack, displayContext, entity.level(), entity, displayContext.ordinal());
    }

    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 Level level, ItemOwner owner, int seed) {
        state.clear();
        if (!stack.isEmpty()) {
            state.displayContext = displayContext;
            state.stack = stack;
            ItemTransform transform = generatedTransform(displayContext);
            // Like the game's "using_item" models (a raised shield, a trident held to throw): while the
            // holder uses the stack, the model is turned up by 90 degrees about X.
            if (USING_ITEM.get(stack, level instanceof ClientLevel client ? client : null,
                    owner instanceof LivingEntity living ? living : null, seed, displayContext)) {
                transform = new ItemTransform(new Vector3f(transform.rotation()).add(-90.0F, 0.0F, 0.0F),
                        transform.translation(), transform.scale());
            }
            // Always one layer here; the game's item models may add several.
            state.newLayer().setItemTransform(transform);
        }
    }

    /** "item/generated" display values (translation given in pixels, as in the model file). */
    private static ItemTransform generatedTransform(ItemDisplayContext context) {
        return switch (context) {
            case THIRD_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND -> transform(0, 0, 0, 0, 3, 1, 0.55F);
            case FIRST_PERSON_RIGHT_HAND, FIRST_PERSON_LEFT_HAND -> transform(0, -90, 25, 1.13F, 3.2F, 1.13F, 0.68F);
            case GROUND -> transform(0, 0, 0, 0, 2, 0, 0.5F);
            case HEAD -> transform(0, 180, 0, 0, 13, 7, 1.0F);
            case FIXED -> transform(0, 180, 0, 0, 0, 0, 1.0F);
            default -> ItemTransform.NO_TRANSFORM;
        };
    }

    private static ItemTransform transform(float xRot, float yRot, float zRot, float x, float y, float z, float scale) {
        return new ItemTransform(new Vector3f(xRot, yRot, zRot), new Vector3f(x, y, z).mul(1.0F / 16.0F),
                new Vector3f(scale, scale, scale));
    }
}
