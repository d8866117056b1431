// Stand-in for the game's net.minecraft.world.level.saveddata.maps.MapId.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {}
