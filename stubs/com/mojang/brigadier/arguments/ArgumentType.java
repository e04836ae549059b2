// Stand-in for the command library's ArgumentType: not the real library.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** The value of one word, or null when the word does not fit this type. */
    T parse(String word);
}
