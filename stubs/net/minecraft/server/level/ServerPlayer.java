// Stand-in for the game's server-side player: not the game. It has a name, a game mode and a
// connection that prints and keeps what the player is sent.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Entity {
    public final Connection connection = new Connection();
    public volatile GameType gameMode = GameType.SURVIVAL;
    private final String name;

    public ServerPlayer(String name, double x, double y, double z) {
        super(x, y, z);
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    /** The player's client: each chat or action-bar text, without its colour codes. */
    public class Connection {
        public final List<String> received = new CopyOnWriteArrayList<>();

        public void send(Packet packet) {
            ClientboundSystemChatPacket chat = (ClientboundSystemChatPacket) packet;
            String line = (chat.overlay() ? "[action bar] " : "[chat] ") + chat.content().getString().replaceAll("§.", "");
            received.add(line);
            System.out.println(name + " " + line);
        }
    }
}
