// Stand-in for the game's net.minecraft.client.multiplayer.ClientLevel (the level the client plays in).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {}
