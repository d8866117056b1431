// Stand-in for the game's net.minecraft.world.entity.player.PlayerSkin (skin texture and arm model).
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, PlayerModelType model) {}
