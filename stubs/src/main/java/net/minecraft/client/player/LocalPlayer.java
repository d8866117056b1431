// Stand-in for the game's net.minecraft.client.player.LocalPlayer (the player this client controls).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level) {
        super(level);
    }
}
