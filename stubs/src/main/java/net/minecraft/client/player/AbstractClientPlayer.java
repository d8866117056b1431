// Stand-in for the game's net.minecraft.client.player.AbstractClientPlayer (a player on the client, with a skin).
package net.minecraft.client.player;

import net.minecraft.client.entity.ClientAvatarState;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class AbstractClientPlayer extends Player {
    /** Starts as the default wide Steve skin; a host may set another. */
    public PlayerSkin skin = new PlayerSkin(
            new ClientAsset.ResourceTexture(Identifier.withDefaultNamespace("entity/player/wide/steve")), PlayerModelType.WIDE);

    private final ClientAvatarState avatarState = new ClientAvatarState(this);

    public AbstractClientPlayer(ClientLevel level) {
        super(null, level);
    }

    public ClientAvatarState avatarState() {
        return avatarState;
    }

    /**
     * This stub returns a plain field; the game resolves the skin from the player's profile.
     */
    public PlayerSkin getSkin() {
        return skin;
    }
}
