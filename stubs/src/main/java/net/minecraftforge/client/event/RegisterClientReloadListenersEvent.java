// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientReloadListenersEvent.
package net.minecraftforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterClientReloadListenersEvent {
    public static final EventBus<RegisterClientReloadListenersEvent> BUS = EventBus.create(RegisterClientReloadListenersEvent.class);

    private final ReloadableResourceManager resourceManager;

    public RegisterClientReloadListenersEvent(ReloadableResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        resourceManager.registerReloadListener(listener);
    }
}
