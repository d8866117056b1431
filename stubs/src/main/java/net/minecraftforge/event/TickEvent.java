// Stand-in for Forge's net.minecraftforge.event.TickEvent (only the client tick end is used).
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public class TickEvent {
    public static class ClientTickEvent extends TickEvent {
        /** Posted after each client tick. */
        public static final class Post extends ClientTickEvent {
            public static final EventBus<Post> BUS = EventBus.create(Post.class);
        }
    }
}
