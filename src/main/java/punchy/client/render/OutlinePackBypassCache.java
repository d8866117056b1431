package punchy.client.render;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;

/**
 * Whether an item-outline resource pack is enabled. Such packs draw held items through their own
 * outline models, so the mod leaves item models as the game resolves them while one is on. The
 * answer is worked out again only when the list of enabled packs changes.
 */
public final class OutlinePackBypassCache {
    private static List<String> lastSelected;
    private static boolean active;

    private OutlinePackBypassCache() {
    }

    public static boolean isActive() {
        List<String> selected = Minecraft.getInstance().getResourcePackRepository().getSelectedPacks().stream().map(Pack::getId).toList();
        // lastSelected starts null, so the first call always works the answer out. The lists
        // compare by content and order, so re-ordering the enabled packs also counts as a change.
        if (!selected.equals(lastSelected)) {
            lastSelected = selected;
            // Any pack whose id contains "outline" in any letter case counts, wherever the word
            // sits in the id.
            active = selected.stream().anyMatch(id -> id.toLowerCase(Locale.ROOT).contains("outline"));
        }
        return active;
    }
}
