// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: registers command trees and runs typed input.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses space-separated input (no leading slash) against the tree and runs the matched command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Found<S> found = parse(root, reader, new HashMap<>());
        return found.command.run(new CommandContext<>(source, input, found.arguments));
    }

    private record Found<S>(Command<S> command, Map<String, Object> arguments) {}

    // Depth first: each child is tried in registration order, backtracking on a mismatch.
    private Found<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
            }
            return new Found<>(node.getCommand(), arguments);
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                        reader.getString(), reader.getCursor());
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            try {
                Object value = child.parse(reader);
                Map<String, Object> childArguments = new HashMap<>(arguments);
                if (child instanceof ArgumentCommandNode) childArguments.put(child.getName(), value);
                // The first child whose remaining parse succeeds is run. Brigadier parses every
                // usable child and keeps the best result, and it skips nodes whose requirement the
                // source fails; this stub does neither.
                return parse(child, reader, childArguments);
            } catch (CommandSyntaxException e) {
                // The error from the branch that parsed furthest says best what was wrong.
                if (error == null || e.getCursor() > error.getCursor()) error = e;
                reader.setCursor(start);
            }
        }
        throw error != null ? error
                : new CommandSyntaxException("Incorrect argument for command", reader.getString(), start);
    }
}
