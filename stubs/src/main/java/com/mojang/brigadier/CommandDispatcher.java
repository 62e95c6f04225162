// Stand-in (stubs/) for Brigadier's CommandDispatcher: registers command trees and parses and runs command lines.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Parses the whole line (a literal that matches the next word wins over argument siblings) and runs its command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        Command<S> command = parse(root, new StringReader(input), arguments);
        return command.run(new CommandContext<>(source, arguments));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        String input = reader.getString();
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, reader.getCursor());
            }
            return node.getCommand();
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
            }
            reader.skip();
        }
        int start = reader.getCursor();
        int end = input.indexOf(' ', start);
        String word = input.substring(start, end < 0 ? input.length() : end);
        List<CommandNode<S>> candidates = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S>) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (child instanceof ArgumentCommandNode<S, ?>) {
                    candidates.add(child);
                }
            }
        }
        CommandSyntaxException error = new CommandSyntaxException(
                node == root ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", input, start);
        // Here the first candidate that parses the rest of the line wins, whereas Brigadier parses
        // every relevant child and then ranks the results.
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    Object value = argument.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
                    }
                    childArguments.put(argument.getName(), value);
                } else {
                    reader.setCursor(start + word.length());
                }
                Command<S> command = parse(child, reader, childArguments);
                arguments.putAll(childArguments);
                return command;
            } catch (CommandSyntaxException failure) {
                // Keeps the failure that reached furthest, with ties going to the later one.
                // Brigadier instead rethrows a child's error only when exactly one child failed,
                // and otherwise reports a generic error.
                if (failure.getCursor() >= error.getCursor()) {
                    error = failure;
                }
            }
        }
        throw error;
    }
}
