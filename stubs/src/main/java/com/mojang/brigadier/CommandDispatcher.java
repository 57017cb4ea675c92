// Stand-in for Brigadier, written from what the Tubes mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Parses the space-separated input against the tree and runs the command of the last node.
     * Literal children are tried before argument children; a child whose requirement fails for
     * the source is skipped. If no path works, the error from the furthest point reached is thrown.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Failure failure = new Failure();
        Match<S> match = walk(root, reader, source, new LinkedHashMap<>(), failure);
        if (match == null) {
            throw new CommandSyntaxException(failure.message + " at position " + failure.cursor + ": " + input);
        }
        return match.node.getCommand().run(new CommandContext<>(source, input, match.arguments));
    }

    private Match<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            Failure failure) {
        if (!reader.canRead()) {
            if (node.getCommand() != null) {
                return new Match<>(node, arguments);
            }
            failure.record(reader.getCursor(), "Unknown or incomplete command");
            return null;
        }
        if (node != root) {
            reader.skip(); // the separating space, checked by the caller
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : candidates(node, reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    childArguments.put(argument.getName(), argument.getType().parse(reader));
                } catch (CommandSyntaxException e) {
                    failure.record(start, "Incorrect argument for command (" + e.getMessage() + ")");
                    continue;
                }
                if (reader.getCursor() == start || reader.canRead() && reader.peek() != ' ') {
                    failure.record(reader.getCursor(), "Incorrect argument for command");
                    continue;
                }
            } else {
                reader.setCursor(start + child.getName().length());
            }
            Match<S> match = walk(child, reader, source, childArguments, failure);
            if (match != null) {
                return match;
            }
        }
        failure.record(start, node == root ? "Unknown command" : "Incorrect argument for command");
        return null;
    }

    /** The literal child named by the next word, if any, followed by all argument children. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader) {
        String remaining = reader.getRemaining();
        int end = remaining.indexOf(' ');
        String word = end < 0 ? remaining : remaining.substring(0, end);
        List<CommandNode<S>> result = new ArrayList<>();
        if (node.getChild(word) instanceof LiteralCommandNode<S> literal) {
            result.add(literal);
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) {
                result.add(child);
            }
        }
        return result;
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** The error from the furthest cursor position reached; the first one wins on ties. */
    private static final class Failure {
        private int cursor = -1;
        private String message = "Unknown command";

        private void record(int cursor, String message) {
            if (cursor > this.cursor) {
                this.cursor = cursor;
                this.message = message;
            }
        }
    }
}
