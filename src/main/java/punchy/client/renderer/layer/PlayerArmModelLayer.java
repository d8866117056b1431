package punchy.client.renderer.layer;

/**
 * Holds the classification the arm tuning is keyed by; the arm itself is drawn by
 * PunchyArmRenderer.
 */
public final class PlayerArmModelLayer {

    private PlayerArmModelLayer() {}

    /**
     * What the arm holds. The item kinds mirror {@link VanillaFirstPersonItemLayer.ToolKind}
     * (same names) minus INGREDIENT, since unclassified items get the caller's fallback.
     */
    public enum ToolKind {
        /**
         * EMPTY_HAND has no item counterpart. The shared names must stay in step with the item
         * enum whenever a kind is added.
         */
        EMPTY_HAND, SWORD, AXE, PICKAXE, SHOVEL, HOE, SPEAR, BOW, CROSSBOW, SHIELD, BLOCK, FOOD
    }
}
