// Stand-in for the command library's RequiredArgumentBuilder: not the real library. Its argument
// type parses the word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final ArgumentType<T> type;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        super(name);
        this.type = type;
    }

    @Override
    public Object parse(String word) {
        return type.parse(word);
    }
}
