// Stand-in for the command library's Command: not the real library, just what simpleauth and the
// stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
