// Stand-in for brigadier's com.mojang.brigadier.builder.ArgumentBuilder: fluent node construction.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * Unlike brigadier's builder, this has no requires, redirect or fork, so built nodes accept any
 * source.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    /** Collects the children until build(). */
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.addChild(argument.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    /** Adds the collected children to the built node. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> child : arguments.getChildren()) {
            node.addChild(child);
        }
        return node;
    }

    public abstract CommandNode<S> build();
}
