// Stand-in for the command library's ArgumentBuilder: not the real library. Each builder is itself
// a node of the command tree the dispatcher walks.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    public final String name;
    public final List<ArgumentBuilder<S, ?>> children = new CopyOnWriteArrayList<>();
    public Command<S> command;

    protected ArgumentBuilder(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T executes(Command<S> command) {
        this.command = command;
        return (T) this;
    }

    /** The value one word gives this node, or null when the word does not fit it. */
    public abstract Object parse(String word);
}
