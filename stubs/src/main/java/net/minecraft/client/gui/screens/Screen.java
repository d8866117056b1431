// Stand-in for the game's net.minecraft.client.gui.screens.Screen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;

    protected Screen(Component title) {
        this.title = title;
    }
}
