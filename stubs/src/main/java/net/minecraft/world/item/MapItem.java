// Stand-in for the game's net.minecraft.world.item.MapItem.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public MapItem(Properties properties) {
        super(properties);
    }

    /** The map's data as the level knows it; null for no id or an unknown map. */
    public static MapItemSavedData getSavedData(MapId id, Level level) {
        return id == null ? null : level.getMapData(id);
    }
}
