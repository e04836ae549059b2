// Stand-in for the game's server: not the game. It has the online players, the commands and the
// game's own tp command, which simpleauth uses to move players.
package net.minecraft.server;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();

    public MinecraftServer() {
        // Unlike the game's tp, which takes entity selectors and relative ~ coordinates, this one
        // takes only an online player's exact name and absolute numbers; an unknown name throws
        // IllegalArgumentException.
        commands.getDispatcher().register(Commands.literal("tp")
            .then(Commands.argument("target", StringArgumentType.string())
                .then(Commands.argument("x", StringArgumentType.string())
                    .then(Commands.argument("y", StringArgumentType.string())
                        .then(Commands.argument("z", StringArgumentType.string())
                            .executes(ctx -> {
                                ServerPlayer player = playerList.getPlayerByName(StringArgumentType.getString(ctx, "target"));
                                if (player == null) {
                                    throw new IllegalArgumentException("No player was found");
                                }
                                player.teleportTo(Double.parseDouble(StringArgumentType.getString(ctx, "x")),
                                    Double.parseDouble(StringArgumentType.getString(ctx, "y")),
                                    Double.parseDouble(StringArgumentType.getString(ctx, "z")),
                                    player.m_146908_(), player.m_146909_());
                                return 1;
                            }))))));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(null);
    }
}
