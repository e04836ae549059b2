// Stand-in for the command library's dispatcher: not the real library. It keeps the registered
// command trees and runs a line on them; a literal matches one word, an argument one word or a
// "quoted phrase".
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandDispatcher<S> {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|\\S+");
    private final List<ArgumentBuilder<S, ?>> roots = new CopyOnWriteArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the command the line names; a line that matches no complete path throws with the reason. */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> choices = roots;
        ArgumentBuilder<S, ?> node = null;
        Matcher words = WORD.matcher(input);
        while (words.find()) {
            String word = words.group(1) != null ? words.group(1) : words.group();
            node = null;
            for (ArgumentBuilder<S, ?> choice : choices) {
                Object value = choice.parse(word);
                if (value != null) {
                    node = choice;
                    arguments.put(choice.name, value);
                    break;
                }
            }
            if (node == null) {
                throw new IllegalArgumentException("Unknown or incorrect argument '" + word + "' in: " + input);
            }
            choices = node.children;
        }
        if (node == null || node.command == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
