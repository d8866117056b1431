// Stand-in for brigadier's com.mojang.brigadier.tree.CommandNode: one word of a command tree.
package com.mojang.brigadier.tree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected CommandNode(Command<S> command) {
        this.command = command;
    }

    public abstract String getName();

    /** Consumes this node's word from the reader; returns the argument value (null for a literal). */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public void addChild(CommandNode<S> node) {
        // A child with the same name replaces the old node here, whereas brigadier merges its
        // children.
        children.put(node.getName(), node);
    }
}
