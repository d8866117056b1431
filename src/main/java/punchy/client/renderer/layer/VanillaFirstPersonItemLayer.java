package punchy.client.renderer.layer;

/**
 * Holds the classification the held-item tuning is keyed by; the item itself is drawn by
 * PunchyArmRenderer.
 */
public final class VanillaFirstPersonItemLayer {

    private VanillaFirstPersonItemLayer() {}

    /** What kind of item is held; INGREDIENT is the catch-all for anything unclassified. */
    public enum ToolKind {
        /**
         * Keep in step with PlayerArmModelLayer.ToolKind, which has every name but INGREDIENT.
         */
        SWORD, AXE, PICKAXE, SHOVEL, HOE, SPEAR, BOW, CROSSBOW, SHIELD, BLOCK, FOOD, INGREDIENT
    }
}
