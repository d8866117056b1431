// Stand-in for Forge's net.minecraftforge.event.AddPackFindersEvent: lets mods add pack sources for one pack type.
package net.minecraftforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class AddPackFindersEvent {
    public static final EventBus<AddPackFindersEvent> BUS = EventBus.create(AddPackFindersEvent.class);

    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.accept(source);
    }
}
