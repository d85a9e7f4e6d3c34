// Stand-in host machinery: the few vanilla commands the host's scenes use, on the server's dispatcher.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class HostCommands {
    private HostCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, MinecraftServer server) {
        dispatcher.register(Commands.literal("tick").requires(s -> s.hasPermission(2))
                .then(Commands.literal("step").then(Commands.argument("time", IntegerArgumentType.integer(1, 72000)).executes(ctx -> {
                    int ticks = IntegerArgumentType.getInteger(ctx, "time");
                    for (int i = 0; i < ticks; i++) server.tickServer();
                    ctx.getSource().sendSuccess(() -> Component.literal("Stepped " + ticks + " ticks"), false);
                    return ticks;
                }))));
    }
}
