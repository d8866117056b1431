// Stand-in for the game's net.minecraft.world.level.saveddata.maps.MapItemSavedData (a map's data; the mod only
// asks whether the level has it).
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
