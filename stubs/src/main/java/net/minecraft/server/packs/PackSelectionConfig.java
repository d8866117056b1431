// Stand-in for the game's net.minecraft.server.packs.PackSelectionConfig (how a pack sits in the selected list).
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {}
