// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent: adds bindings to the controls list.
package net.minecraftforge.client.event;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create(RegisterKeyMappingsEvent.class);

    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping mapping) {
        KeyMapping[] mappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        mappings[mappings.length - 1] = mapping;
        options.keyMappings = mappings;
    }
}
