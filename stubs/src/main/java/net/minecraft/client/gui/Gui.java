// Stand-in for the game's net.minecraft.client.gui.Gui; holds the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    /** The open screen, or null during play. */
    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
