// Stand-in for the game's net.minecraft.server.packs.KnownPack (identity of a pack shipped with the game).
package net.minecraft.server.packs;

public record KnownPack(String namespace, String id, String version) {}
