// Stand-in for the game's list of online players: not the game.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            // Names match case-sensitively here, unlike the game, which ignores case.
            if (player.getName().getString().equals(name)) {
                return player;
            }
        }
        return null;
    }
}
