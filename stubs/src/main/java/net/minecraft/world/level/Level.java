// Stand-in for the game's net.minecraft.world.level.Level: game time and map data.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class Level {
    /** Ticks since the world began; the host advances it. */
    public long gameTime;
    /** Maps the level knows, by id. */
    public final Map<MapId, MapItemSavedData> maps = new HashMap<>();

    public long getGameTime() {
        return gameTime;
    }

    public MapItemSavedData getMapData(MapId id) {
        return maps.get(id);
    }
}
