package punchy.client.tuning;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The in-game tuning workbench. While it is the open screen the held-item pivot is marked in the
 * first-person view, so a pivot being tuned can be seen.
 */
public class TuningWorkbenchScreen extends Screen {

    public TuningWorkbenchScreen() {
        // The title is a translation key, resolved through the language files.
        super(Component.translatable("screen.punchy.tuning_workbench"));
    }

    /** True while the workbench is the open screen. */
    public static boolean shouldRenderPivotMarker() {
        // Any other screen, or no screen at all, gives false, so the marker only shows while the
        // workbench is open.
        return Minecraft.getInstance().gui.screen() instanceof TuningWorkbenchScreen;
    }
}
