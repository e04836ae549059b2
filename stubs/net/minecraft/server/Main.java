// Stand-in server console: not the game. It does the loader's and the server's part for simpleauth
// and no more, driven by lines on standard input (see the README).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.solvemex.simpleauth.SimpleAuthMod;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class Main {
    /** Where a player who died comes back, as the world itself places them. */
    private static final double[] WORLD_SPAWN = {8.5, 64, 8.5};

    /**
     * Unlike the game's Main, which parses launch options and starts a dedicated server with
     * worlds and networking, this one constructs the mod, posts the register and started events,
     * then reads console lines until end of input or a line reading stop, printing each
     * RuntimeException's message instead of exiting, and finally posts the stopping event.
     */
    public static void main(String[] args) throws Exception {
        Configurator.setRootLevel(Level.INFO);
        new SimpleAuthMod();
        MinecraftServer server = new MinecraftServer();
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                if (!line.isBlank()) {
                    run(server, line.trim());
                }
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
        }
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent());
    }

    private static void run(MinecraftServer server, String line) throws InterruptedException {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "join" -> {
                ServerPlayer player = new ServerPlayer(w[1], d(w[2]), d(w[3]), d(w[4]));
                server.getPlayerList().getPlayers().add(player);
                PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            }
            case "leave" -> {
                ServerPlayer player = player(server, w[1]);
                PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                server.getPlayerList().getPlayers().remove(player);
            }
            case "gamemode" -> player(server, w[1]).setGameMode(GameType.valueOf(w[2].toUpperCase()));
            case "list" -> {
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    System.out.println(p.getName().getString() + " " + p.getX() + " " + p.getY() + " " + p.getZ() + " " + p.gameMode);
                }
            }
            case "wait" -> Thread.sleep(Long.parseLong(w[1]));
            default -> {
                ServerPlayer player = player(server, w[0]);
                if (w[1].startsWith("/")) {
                    server.getCommands().performPrefixedCommand(new CommandSourceStack(player), line.substring(w[0].length()).trim());
                    return;
                }
                switch (w[1]) {
                    case "move" -> player.teleportTo(d(w[2]), d(w[3]), d(w[4]), player.m_146908_(), player.m_146909_());
                    case "break" -> post(BlockEvent.BreakEvent.BUS, new BlockEvent.BreakEvent(pos(w), player));
                    case "place" -> post(BlockEvent.EntityPlaceEvent.BUS, new BlockEvent.EntityPlaceEvent(pos(w), player));
                    case "rightclick" -> post(PlayerInteractEvent.RightClickBlock.BUS, new PlayerInteractEvent.RightClickBlock(player));
                    case "leftclick" -> post(PlayerInteractEvent.LeftClickBlock.BUS, new PlayerInteractEvent.LeftClickBlock(player));
                    case "use" -> post(PlayerInteractEvent.RightClickItem.BUS, new PlayerInteractEvent.RightClickItem(player));
                    case "attack" -> post(LivingDamageEvent.BUS, new LivingDamageEvent(player(server, w[2]), new DamageSource(player)));
                    case "respawn" -> {
                        // The game gives a respawning player a new entity at the bed or world
                        // spawn; here the same player object is moved to the fixed WORLD_SPAWN
                        // before the event is posted.
                        player.teleportTo(WORLD_SPAWN[0], WORLD_SPAWN[1], WORLD_SPAWN[2], 0, 0);
                        PlayerEvent.PlayerRespawnEvent.BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
                    }
                    default -> throw new IllegalArgumentException("Unknown console line: " + line);
                }
            }
        }
    }

    private static <T extends Event> void post(EventBus<T> bus, T event) {
        bus.post(event);
        System.out.println(event.getClass().getSimpleName() + (event.isCanceled() ? " cancelled" : " went through"));
    }

    private static ServerPlayer player(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    private static BlockPos pos(String[] w) {
        return new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    private static double d(String value) {
        return Double.parseDouble(value);
    }
}
