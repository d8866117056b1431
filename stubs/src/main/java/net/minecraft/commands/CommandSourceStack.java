// Stand-in for the game's net.minecraft.commands.CommandSourceStack: who runs a command; keeps the feedback sent.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    /** Every feedback message, in order (the game shows them in chat). */
    public final List<Component> messages = new ArrayList<>();

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored; the game also tells operators.
        messages.add(message.get());
    }
}
