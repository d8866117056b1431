package punchy.client.input;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * The mod's section in the controls screen; its label is the lang key
 * {@code key.category.punchy.punchy}.
 */
public final class PunchyKeybinds {

    /**
     * Registered when the class loads; the id punchy:punchy yields the lang key named above.
     */
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("punchy", "punchy"));

    private PunchyKeybinds() {}
}
