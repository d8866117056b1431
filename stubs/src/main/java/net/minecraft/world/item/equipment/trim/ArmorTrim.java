// Stand-in for the game's net.minecraft.world.item.equipment.trim.ArmorTrim.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;

public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {}
