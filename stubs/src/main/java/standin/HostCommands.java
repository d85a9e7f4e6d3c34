// Stand-in host machinery: the few vanilla commands the host's scenes use, on the server's dispatcher.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * tick step, summon, damage, setblock, fill, time set, weather, give, gamemode and tp. Targets are @s (the
 * player), @n (the nearest other living entity) and @e (every other living entity).
 */
public final class HostCommands {
    /** What a game tick is: the host sets it to tick the server and its client. */
    public static java.util.function.IntConsumer ticks;

    private HostCommands() {
    }

    /** An id such as minecraft:zombie, read up to the next space. */
    private static final ArgumentType<String> ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        if (reader.getCursor() == start) throw new CommandSyntaxException("Expected an id", reader);
        return reader.getString().substring(start, reader.getCursor());
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, MinecraftServer server) {
        dispatcher.register(Commands.literal("tick").requires(s -> s.hasPermission(2))
                .then(Commands.literal("step").then(Commands.argument("time", IntegerArgumentType.integer(1, 72000)).executes(ctx -> {
                    int time = IntegerArgumentType.getInteger(ctx, "time");
                    // Runs every tick before replying, while vanilla's tick step only schedules
                    // steps, and only while the game is frozen.
                    if (ticks != null) ticks.accept(time);
                    else for (int i = 0; i < time; i++) server.tickServer();
                    return reply(ctx, "Stepped " + time + " ticks", time);
                }))));
        dispatcher.register(Commands.literal("summon").requires(s -> s.hasPermission(2))
                .then(Commands.argument("entity", ID).then(xyz(ctx -> {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(ctx.getArgument("entity", String.class)));
                    Entity e = type == null ? null : type.create(ctx.getSource().getLevel());
                    if (e == null) throw new CommandSyntaxException("Unable to summon entity");
                    BlockPos at = pos(ctx);
                    e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
                    ctx.getSource().getLevel().addFreshEntity(e);
                    return reply(ctx, "Summoned new " + e.getName().getString() + " (id " + e.getId() + ")", 1);
                }))));
        dispatcher.register(Commands.literal("damage").requires(s -> s.hasPermission(2))
                .then(Commands.argument("target", ID).then(Commands.argument("amount", FloatArgumentType.floatArg(0))
                        .executes(ctx -> damage(ctx, "minecraft:generic", false))
                        .then(Commands.argument("type", ID).executes(ctx -> damage(ctx, ctx.getArgument("type", String.class), false))
                                .then(Commands.literal("by").then(Commands.literal("@s")
                                        .executes(ctx -> damage(ctx, ctx.getArgument("type", String.class), true))))))));
        dispatcher.register(Commands.literal("setblock").requires(s -> s.hasPermission(2))
                .then(xyzThen(Commands.argument("block", ID).executes(ctx -> {
                    ctx.getSource().getLevel().setBlockAndUpdate(pos(ctx), state(ctx.getArgument("block", String.class)));
                    // Always reports success, while vanilla's setblock fails when the block
                    // already has that state.
                    return reply(ctx, "Changed the block", 1);
                }))));
        dispatcher.register(Commands.literal("fill").requires(s -> s.hasPermission(2))
                .then(xyzThen(Commands.argument("x2", IntegerArgumentType.integer()).then(Commands.argument("y2", IntegerArgumentType.integer())
                        .then(Commands.argument("z2", IntegerArgumentType.integer()).then(Commands.argument("block", ID).executes(ctx -> {
                            BlockState state = state(ctx.getArgument("block", String.class));
                            BlockPos to = new BlockPos(IntegerArgumentType.getInteger(ctx, "x2"), IntegerArgumentType.getInteger(ctx, "y2"),
                                    IntegerArgumentType.getInteger(ctx, "z2"));
                            int n = 0;
                            // Has no volume limit and reports success even at zero blocks, while
                            // vanilla's fill refuses areas above its limit and fails when nothing
                            // changed.
                            for (BlockPos p : BlockPos.betweenClosed(pos(ctx), to)) if (ctx.getSource().getLevel().setBlockAndUpdate(p, state)) n++;
                            return reply(ctx, "Successfully filled " + n + " block(s)", n);
                        })))))));
        dispatcher.register(Commands.literal("time").requires(s -> s.hasPermission(2)).then(Commands.literal("set")
                .then(Commands.literal("day").executes(ctx -> time(ctx, server, 1000)))
                .then(Commands.literal("noon").executes(ctx -> time(ctx, server, 6000)))
                .then(Commands.literal("night").executes(ctx -> time(ctx, server, 13000)))
                .then(Commands.literal("midnight").executes(ctx -> time(ctx, server, 18000)))
                .then(Commands.argument("time", IntegerArgumentType.integer(0)).executes(ctx ->
                        time(ctx, server, IntegerArgumentType.getInteger(ctx, "time"))))));
        dispatcher.register(Commands.literal("weather").requires(s -> s.hasPermission(2))
                .then(Commands.literal("clear").executes(ctx -> weather(ctx, server, false)))
                .then(Commands.literal("rain").executes(ctx -> weather(ctx, server, true))));
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2)).then(Commands.literal("@s")
                .then(Commands.argument("item", ID).executes(ctx -> {
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(ctx.getArgument("item", String.class)));
                    if (item == null) throw new CommandSyntaxException("Unknown item " + ctx.getArgument("item", String.class));
                    // Replaces the main-hand stack, while vanilla's give adds the item to the
                    // inventory instead.
                    ctx.getSource().getPlayerOrException().setItemInHand(InteractionHand.MAIN_HAND, item.getDefaultInstance());
                    return reply(ctx, "Gave 1 [" + BuiltInRegistries.ITEM.getKey(item) + "] to the player's main hand", 1);
                }))));
        dispatcher.register(Commands.literal("gamemode").requires(s -> s.hasPermission(2))
                .then(Commands.argument("mode", StringArgumentType.word()).executes(ctx -> {
                    GameType mode;
                    try {
                        // Any letter case is accepted here, while vanilla takes only the lowercase
                        // mode names.
                        mode = GameType.valueOf(StringArgumentType.getString(ctx, "mode").toUpperCase(java.util.Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        throw new CommandSyntaxException("Unknown game mode");
                    }
                    ctx.getSource().getPlayerOrException().setGameMode(mode);
                    return reply(ctx, "Set own game mode to " + mode.name().toLowerCase(java.util.Locale.ROOT), 1);
                })));
        dispatcher.register(Commands.literal("tp").requires(s -> s.hasPermission(2))
                .then(Commands.argument("x", DoubleArgumentType.doubleArg()).then(Commands.argument("y", DoubleArgumentType.doubleArg())
                        .then(Commands.argument("z", DoubleArgumentType.doubleArg()).then(Commands.argument("yaw", FloatArgumentType.floatArg())
                                .then(Commands.argument("pitch", FloatArgumentType.floatArg()).executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    // Takes only absolute numbers, used as given, while vanilla
                                    // also takes ~ and ^ and centres whole-number x and z on the
                                    // block.
                                    p.moveTo(DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"),
                                            DoubleArgumentType.getDouble(ctx, "z"), FloatArgumentType.getFloat(ctx, "yaw"),
                                            FloatArgumentType.getFloat(ctx, "pitch"));
                                    return reply(ctx, "Teleported to " + p.position(), 1);
                                })))))));
    }

    /** x y z block coordinates, then a command to run. */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> xyz(com.mojang.brigadier.Command<CommandSourceStack> run) {
        return xyz(Commands.argument("z", IntegerArgumentType.integer()).executes(run));
    }

    /** x y z block coordinates, then the arguments that follow. */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> xyzThen(ArgumentBuilder<CommandSourceStack, ?> tail) {
        return xyz(Commands.argument("z", IntegerArgumentType.integer()).then(tail));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, Integer> xyz(RequiredArgumentBuilder<CommandSourceStack, Integer> z) {
        return Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("y", IntegerArgumentType.integer()).then(z));
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> ctx) {
        return new BlockPos(IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "y"),
                IntegerArgumentType.getInteger(ctx, "z"));
    }

    private static int reply(CommandContext<CommandSourceStack> ctx, String text, int result) {
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
        return result;
    }

    private static int time(CommandContext<CommandSourceStack> ctx, MinecraftServer server, int time) {
        for (ServerLevel level : server.getAllLevels()) level.setDayTime(time);
        return reply(ctx, "Set the time to " + time, time);
    }

    private static int weather(CommandContext<CommandSourceStack> ctx, MinecraftServer server, boolean rain) {
        for (ServerLevel level : server.getAllLevels()) level.setRaining(rain);
        return reply(ctx, rain ? "Set the weather to rain" : "Set the weather to clear", 1);
    }

    private static int damage(CommandContext<CommandSourceStack> ctx, String type, boolean byPlayer) throws CommandSyntaxException {
        var key = ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, ResourceLocation.parse(type));
        if (!DamageTypes.REGISTRY.containsKey(key.location())) throw new CommandSyntaxException("Unknown damage type " + type);
        Entity by = byPlayer ? ctx.getSource().getPlayerOrException() : null;
        DamageSource source = new DamageSource(DamageTypes.holder(key), by, by);
        float amount = FloatArgumentType.getFloat(ctx, "amount");
        int n = 0;
        // A target that hurt refuses is just not counted, while vanilla's damage takes one target
        // and fails when it is not hurt.
        for (LivingEntity target : targets(ctx)) if (target.hurt(source, amount) || amount == 0) n++;
        return reply(ctx, "Applied " + amount + " damage to " + n + " entities", n);
    }

    private static List<LivingEntity> targets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String target = ctx.getArgument("target", String.class);
        ServerPlayer self = ctx.getSource().getPlayerOrException();
        if (target.equals("@s")) return List.of(self);
        List<LivingEntity> others = new ArrayList<>();
        // @e here skips the player and non-living entities, which vanilla's @e includes.
        for (Entity e : self.serverLevel().getAllEntities()) if (e instanceof LivingEntity l && e != self && l.isAlive()) others.add(l);
        others.sort(Comparator.comparingDouble(e -> e.distanceToSqr(self)));
        return switch (target) {
            case "@e" -> others;
            case "@n" -> others.isEmpty() ? List.of() : List.of(others.getFirst());
            default -> throw new CommandSyntaxException("Unknown target " + target + " (use @s, @n or @e)");
        };
    }

    /** A block id with optional properties, e.g. minecraft:snow[layers=3]. */
    private static BlockState state(String text) throws CommandSyntaxException {
        int open = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(open < 0 ? text : text.substring(0, open)));
        if (block == null) throw new CommandSyntaxException("Unknown block " + text);
        BlockState state = block.defaultBlockState();
        if (open < 0) return state;
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=", 2);
            Property<?> property = block.getProperties().stream().filter(p -> p.getName().equals(kv[0])).findFirst()
                    .orElseThrow(() -> new CommandSyntaxException("Unknown property " + kv[0]));
            Comparable<?> value = property.getPossibleValues().stream().filter(v -> String.valueOf(v).equalsIgnoreCase(kv[1])).findFirst()
                    .orElseThrow(() -> new CommandSyntaxException("Bad value " + kv[1] + " for " + kv[0]));
            state = block.stateWith(state, property, value);
        }
        return state;
    }
}
