// Stand-in for Minecraft's PlayerRenderState: the local player's extracted avatar state.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerRenderState {
    public AvatarRenderState avatarRenderState;
}
