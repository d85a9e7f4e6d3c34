// Stand-in for Brigadier's CommandDispatcher: the members the mod and the host call, not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the command tree and runs command lines (without a leading slash) through it for a source. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the command to the tree, merging it into one already registered under the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        // Returns the node in the tree, which after a merge is the earlier one; Brigadier returns
        // the freshly built node.
        return (LiteralCommandNode<S>) root.getChild(command.getLiteral());
    }

    /** Parses the line, then runs the command of the node where it ends and returns that command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        reader.skipWhitespace();
        CommandContext<S> context = parse(root, reader, source, new LinkedHashMap<>());
        return context.getCommand().run(context);
    }

    /**
     * Walks down from the node: each child the source may use and that reads the next part of the line is tried in
     * turn (a literal that matches stands alone); the first path that reaches the end at a node with a command wins.
     * When none does, the fault found furthest along the line is thrown.
     */
    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", reader);
            return new CommandContext<>(source, reader.getString(), arguments, node.getCommand());
        }
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected a space to end the argument", reader);
                }
                // Skips all whitespace, where Brigadier skips one separator, so extra spaces
                // between or after arguments parse here and fail there.
                reader.skipWhitespace();
                return parse(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                if (failure == null || e.getCursor() > failure.getCursor()) failure = e;
                reader.setCursor(start);
            }
        }
        if (failure != null) throw failure;
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", reader);
    }
}
