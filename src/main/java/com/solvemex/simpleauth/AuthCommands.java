/*
 * Registers five Brigadier commands: /register and /login authenticate a player through
 * AuthManager, and /sethome, /home and /spawn run only for a logged-in player. Each handler gets
 * the ServerPlayer from the command source, reads its name, checks auth state, and replies through
 * sendChatMessage. Player data, teleporting, game mode and chat packets are all reached through
 * reflection. The connection field, send method and Component factory are looked up once and
 * cached in static fields. Handlers return 1 on success and 0 on any rejection or caught
 * Throwable, so a failure inside a handler is logged instead of reaching the dispatcher.
 */
package com.solvemex.simpleauth;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

/**
 * Holds no per-player state; the three static fields below are reflective lookups shared by every
 * command and every player.
 */
public class AuthCommands {
    
    /**
     * Set only together with cachedConnectionField by initReflection; it is the send(Packet)
     * method of the connection object's class.
     */
    private static Method cachedSendMethod = null;
    /**
     * Stays null until initReflection succeeds, so sendChatMessage retries the search on every
     * call until a connection is found.
     */
    private static Field cachedConnectionField = null;
    /**
     * Static String-to-Component factory found by createComponent; once set it is tried before any
     * new search.
     */
    private static Method cachedLiteralMethod = null;
    
    /**
     * Builds each command tree and registers it on the event's dispatcher. An argument command
     * runs only when all of its arguments are given: /register needs two, /login one.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        
        // StringArgumentType.string() takes one unquoted word or a quoted string, so a password
        // containing spaces must be typed in quotes.
        dispatcher.register(Commands.literal("register")
            .then(Commands.argument("password", StringArgumentType.string())
                .then(Commands.argument("confirm", StringArgumentType.string())
                    .executes(ctx -> {
                        try {
                            CommandSourceStack source = ctx.getSource();
                            ServerPlayer player = getPlayerFromSource(source);
                            // A source that yields no ServerPlayer, such as the console, ends the
                            // command with 0 and no reply.
                            if (player == null) return 0;
                            
                            String playerName = getPlayerName(player);
                            String password = StringArgumentType.getString(ctx, "password");
                            String confirm = StringArgumentType.getString(ctx, "confirm");
                            
                            // Checks run in this order: already registered, mismatch, then length.
                            // So ("abc", "abc") fails on length, while ("abcd", "abce") fails on
                            // mismatch.
                            if (AuthManager.isRegistered(playerName)) {
                                sendChatMessage(player, "§cYou are already registered! Use /login <password>");
                                return 0;
                            }
                            
                            if (!password.equals(confirm)) {
                                sendChatMessage(player, "§cPasswords do not match!");
                                return 0;
                            }
                            
                            // Counts UTF-16 chars, so "abcd" is the shortest password accepted.
                            if (password.length() < 4) {
                                sendChatMessage(player, "§cPassword must be at least 4 characters!");
                                return 0;
                            }
                            
                            // When AuthManager.register returns false, the player gets the generic
                            // failure message and the handlers below are not notified.
                            if (AuthManager.register(playerName, password)) {
                                sendChatMessage(player, "§aSuccessfully registered! You are now logged in.");
                                // A new registration notifies AuthHandler twice, as a new
                                // registration and then as an authentication, matching the message
                                // that the player is now logged in.
                                AuthHandler.onNewRegistration(playerName);
                                AuthHandler.onPlayerAuthenticated(playerName);
                                // Mode 0 selects the first constant of the game-mode enum that
                                // setGameMode finds.
                                setGameMode(player, 0);
                                return 1;
                            } else {
                                sendChatMessage(player, "§cRegistration failed!");
                                return 0;
                            }
                        } catch (Throwable e) {
                            // Unlike the other commands, register and login also print the full
                            // stack trace.
                            SimpleAuthMod.LOGGER.error("Register command error: {}", e.toString());
                            e.printStackTrace();
                            return 0;
                        }
                    })
                )
            )
        );
        
        dispatcher.register(Commands.literal("login")
            .then(Commands.argument("password", StringArgumentType.string())
                .executes(ctx -> {
                    try {
                        CommandSourceStack source = ctx.getSource();
                        ServerPlayer player = getPlayerFromSource(source);
                        if (player == null) return 0;
                        
                        String playerName = getPlayerName(player);
                        String password = StringArgumentType.getString(ctx, "password");
                        
                        // Registration is checked first, so an unregistered player gets the
                        // /register hint whatever password is typed.
                        if (!AuthManager.isRegistered(playerName)) {
                            sendChatMessage(player, "§cYou are not registered! Use /register <password> <password>");
                            return 0;
                        }
                        
                        // A repeated login is rejected before AuthManager.login is called, so the
                        // password is not checked again.
                        if (AuthManager.isLoggedIn(playerName)) {
                            sendChatMessage(player, "§cYou are already logged in!");
                            return 0;
                        }
                        
                        // A wrong password only sends a message and returns 0; this handler keeps
                        // no count of failed attempts.
                        if (AuthManager.login(playerName, password)) {
                            sendChatMessage(player, "§aSuccessfully logged in!");
                            AuthHandler.onPlayerAuthenticated(playerName);
                            setGameMode(player, 0);
                            return 1;
                        } else {
                            sendChatMessage(player, "§cWrong password!");
                            return 0;
                        }
                    } catch (Throwable e) {
                        SimpleAuthMod.LOGGER.error("Login command error: {}", e.toString());
                        e.printStackTrace();
                        return 0;
                    }
                })
            )
        );
        
        dispatcher.register(Commands.literal("sethome")
            .executes(ctx -> {
                try {
                    CommandSourceStack source = ctx.getSource();
                    ServerPlayer player = getPlayerFromSource(source);
                    if (player == null) return 0;
                    
                    String playerName = getPlayerName(player);
                    
                    // /sethome, /home and /spawn require only the logged-in state, not a fresh
                    // registration.
                    if (!AuthManager.isLoggedIn(playerName)) {
                        sendChatMessage(player, "§cYou must be logged in to set home!");
                        return 0;
                    }
                    
                    // If reading the position throws, getPlayerPosition returns (0, 64, 0), and
                    // that point is stored as the home.
                    double[] pos = getPlayerPosition(player);
                    HomeManager.setHome(playerName, pos[0], pos[1], pos[2]);
                    // The int casts truncate toward zero, so x = -12.7 is shown as -12, while the
                    // stored home keeps the full double.
                    sendChatMessage(player, "§aHome set at [" + (int)pos[0] + ", " + (int)pos[1] + ", " + (int)pos[2] + "]");
                    return 1;
                } catch (Throwable e) {
                    SimpleAuthMod.LOGGER.error("Sethome command error: {}", e.toString());
                    return 0;
                }
            })
        );
        
        dispatcher.register(Commands.literal("home")
            .executes(ctx -> {
                try {
                    CommandSourceStack source = ctx.getSource();
                    ServerPlayer player = getPlayerFromSource(source);
                    if (player == null) return 0;
                    
                    String playerName = getPlayerName(player);
                    
                    if (!AuthManager.isLoggedIn(playerName)) {
                        sendChatMessage(player, "§cYou must be logged in to teleport home!");
                        return 0;
                    }
                    
                    // hasHome is checked first, so getHome is only asked for a player that has an
                    // entry.
                    if (!HomeManager.hasHome(playerName)) {
                        sendChatMessage(player, "§cYou don't have a home set! Use /sethome first.");
                        return 0;
                    }
                    
                    double[] home = HomeManager.getHome(playerName);
                    // A failed teleport returns 0 without telling the player; teleportPlayer logs
                    // only when an exception occurred.
                    if (!teleportPlayer(player, home[0], home[1], home[2])) return 0;
                    sendChatMessage(player, "§aTeleported to home!");
                    return 1;
                } catch (Throwable e) {
                    SimpleAuthMod.LOGGER.error("Home command error: {}", e.toString());
                    return 0;
                }
            })
        );
        
        dispatcher.register(Commands.literal("spawn")
            .executes(ctx -> {
                try {
                    CommandSourceStack source = ctx.getSource();
                    ServerPlayer player = getPlayerFromSource(source);
                    if (player == null) return 0;
                    
                    String playerName = getPlayerName(player);
                    
                    if (!AuthManager.isLoggedIn(playerName)) {
                        sendChatMessage(player, "§cYou must be logged in to teleport to spawn!");
                        return 0;
                    }
                    
                    // SPAWN_POINT is read as an array with x, y and z at indexes 0 to 2.
                    if (!teleportPlayer(player, AuthHandler.SPAWN_POINT[0], AuthHandler.SPAWN_POINT[1], AuthHandler.SPAWN_POINT[2])) return 0;
                    sendChatMessage(player, "§aTeleported to spawn!");
                    return 1;
                } catch (Throwable e) {
                    SimpleAuthMod.LOGGER.error("Spawn command error: {}", e.toString());
                    return 0;
                }
            })
        );
        
        // Logged once for each call of register, after all five commands are on the dispatcher.
        SimpleAuthMod.LOGGER.info("Registered /register, /login, /sethome, /home, /spawn commands");
    }
    
    // Reads the coordinates via reflection so it works with both mapped and unmapped names
    private static double[] getPlayerPosition(ServerPlayer player) {
        try {
            // These defaults are kept for any axis that has no matching getter, so y falls back to
            // 64.
            double x = 0, y = 64, z = 0;
            // getMethods covers public methods, including inherited ones, and only zero-argument
            // getters returning double are considered.
            for (Method m : player.getClass().getMethods()) {
                if (m.getParameterCount() == 0) {
                    if (m.getReturnType() == double.class) {
                        // The name is lower-cased before comparing, so "getX" and "x" both match.
                        // If several methods match one axis, the last one visited sets the value.
                        String name = m.getName().toLowerCase();
                        if (name.equals("getx") || name.equals("x")) {
                            x = (double) m.invoke(player);
                        } else if (name.equals("gety") || name.equals("y")) {
                            y = (double) m.invoke(player);
                        } else if (name.equals("getz") || name.equals("z")) {
                            z = (double) m.invoke(player);
                        }
                    }
                }
            }
            return new double[]{x, y, z};
        } catch (Exception e) {
            // Any reflective failure discards partly read values and returns the fixed default
            // point.
            return new double[]{0, 64, 0};
        }
    }
    
    // Tries teleportTo, then moveTo, then setPos; false when none of them moved the player
    private static boolean teleportPlayer(ServerPlayer player, double x, double y, double z) {
        try {
            // The first pass looks only at teleportTo; either accepted overload ends the method at
            // once.
            for (Method m : player.getClass().getMethods()) {
                // A five-argument teleportTo whose first three parameters are double is handed the
                // player's current facing; a three-argument one takes the position alone.
                if (m.getName().equals("teleportTo") && m.getParameterCount() == 5) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0] == double.class && params[1] == double.class && params[2] == double.class) {
                        m.invoke(player, x, y, z, player.m_146908_(), player.m_146909_());
                        return true;
                    }
                }
                if (m.getName().equals("teleportTo") && m.getParameterCount() == 3 && m.getParameterTypes()[0] == double.class) {
                    m.invoke(player, x, y, z);
                    return true;
                }
            }
            
            // moveTo is tried only when no teleportTo overload matched.
            for (Method m : player.getClass().getMethods()) {
                if (m.getName().equals("moveTo") && m.getParameterCount() == 3) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0] == double.class) {
                        m.invoke(player, x, y, z);
                        return true;
                    }
                }
            }
            
            // This last fallback checks only the parameter count before invoking.
            for (Method m : player.getClass().getMethods()) {
                if (m.getName().equals("setPos") && m.getParameterCount() == 3) {
                    m.invoke(player, x, y, z);
                    return true;
                }
            }
        } catch (Exception e) {
            // An exception from any invoke skips the remaining fallbacks, and the method returns
            // false.
            SimpleAuthMod.LOGGER.error("teleportPlayer failed: {}", e.getMessage());
        }
        return false;
    }
    
    private static ServerPlayer getPlayerFromSource(CommandSourceStack source) {
        try {
            // First pass: a zero-argument method qualifies by its return type or by a
            // case-sensitive "Entity" or "Player" in its name. Its result is kept only if it is a
            // ServerPlayer. An exception here goes to the outer catch and skips the second pass.
            for (Method m : source.getClass().getMethods()) {
                if (m.getParameterCount() == 0) {
                    if (m.getReturnType() == ServerPlayer.class || 
                        m.getName().contains("Entity") ||
                        m.getName().contains("Player")) {
                        Object result = m.invoke(source);
                        if (result instanceof ServerPlayer) {
                            return (ServerPlayer) result;
                        }
                    }
                }
            }
            
            // Second pass: a case-insensitive "player" match, with a catch around each call so one
            // failing getter does not stop the search.
            for (Method m : source.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && 
                    m.getName().toLowerCase().contains("player")) {
                    try {
                        Object result = m.invoke(source);
                        if (result instanceof ServerPlayer) {
                            return (ServerPlayer) result;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
            
            // Null makes every command handler return 0 without replying.
            return null;
        } catch (Throwable e) {
            SimpleAuthMod.LOGGER.error("getPlayerFromSource failed: {}", e.toString());
            return null;
        }
    }
    
    // Prefers the game profile name, falls back to the display name
    private static String getPlayerName(ServerPlayer player) {
        try {
            for (Method m : player.getClass().getMethods()) {
                // Any zero-argument method whose name contains "GameProfile" is invoked, and the
                // profile's getName result is returned. A null profile throws inside the empty
                // catch, which moves on to the fallback below.
                if (m.getName().contains("GameProfile") && m.getParameterCount() == 0) {
                    Object profile = m.invoke(player);
                    for (Method pm : profile.getClass().getMethods()) {
                        if (pm.getName().equals("getName") && pm.getParameterCount() == 0) {
                            return (String) pm.invoke(profile);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        
        try {
            for (Method m : player.getClass().getMethods()) {
                if (m.getName().equals("getName") && m.getParameterCount() == 0) {
                    Object result = m.invoke(player);
                    // A Component name is flattened with getString; any other result is returned
                    // through toString.
                    if (result instanceof Component) {
                        return ((Component) result).getString();
                    }
                    return result.toString();
                }
            }
            // Also returned when no getName exists or it throws. Callers use this string as the
            // key for AuthManager and HomeManager like any real name.
            return "Unknown";
        } catch (Throwable e) {
            return "Unknown";
        }
    }
    
    // mode is the ordinal of the game type enum
    private static void setGameMode(ServerPlayer player, int mode) {
        try {
            for (Method m : player.getClass().getMethods()) {
                // Matches any one-argument method whose name contains "setGameMode", including
                // overloads whose parameter is not an enum.
                if (m.getName().contains("setGameMode") && m.getParameterCount() == 1) {
                    Class<?> paramType = m.getParameterTypes()[0];
                    if (paramType.isEnum()) {
                        Object[] constants = paramType.getEnumConstants();
                        // An index past the enum's constants skips this method and keeps
                        // searching, for example mode 3 with only three constants.
                        if (constants.length > mode) {
                            m.invoke(player, constants[mode]);
                            SimpleAuthMod.LOGGER.info("Set gamemode to {} for player", mode);
                            return;
                        }
                    }
                }
            }
            // Reached when no method accepted the mode; the player's mode is then left unchanged.
            SimpleAuthMod.LOGGER.warn("Could not find setGameMode method");
        } catch (Throwable e) {
            SimpleAuthMod.LOGGER.error("setGameMode failed: {}", e.toString());
        }
    }
    
    private static void sendChatMessage(ServerPlayer player, String message) {
        try {
            // The connection search uses the first player that receives a message, and the field
            // found is reused for every later player.
            if (cachedConnectionField == null) {
                initReflection(player);
            }
            
            // The component is built before the connection check, so if either is missing the
            // message is dropped with only a warning.
            Object component = createComponent(message);
            if (component == null) {
                SimpleAuthMod.LOGGER.warn("Could not create component");
                return;
            }
            
            if (cachedConnectionField == null || cachedSendMethod == null) {
                SimpleAuthMod.LOGGER.warn("Connection not initialized");
                return;
            }
            
            // Reads the cached field from this player, so each message goes to this player's own
            // connection.
            Object connection = cachedConnectionField.get(player);
            if (connection == null) {
                SimpleAuthMod.LOGGER.warn("Connection is null");
                return;
            }
            
            try {
                Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundSystemChatPacket");
                for (Constructor<?> ctor : packetClass.getConstructors()) {
                    // The first public two-argument constructor is called with (component, false).
                    // If its parameter types differ, newInstance throws and the message is lost.
                    if (ctor.getParameterCount() == 2) {
                        Object packet = ctor.newInstance(component, false);
                        cachedSendMethod.invoke(connection, packet);
                        return;
                    }
                }
            } catch (Throwable e) {
                // A packet or send failure is logged only at debug level, and the method then
                // returns without sending.
                SimpleAuthMod.LOGGER.debug("SystemChat packet failed: {}", e.getMessage());
            }
            
        } catch (Throwable e) {
            SimpleAuthMod.LOGGER.error("sendChatMessage failed: {}", e.toString());
        }
    }
    
    // Finds the player's connection field: the first field whose value has a send(Packet) method
    private static void initReflection(ServerPlayer player) {
        try {
            // Only fields declared on ServerPlayer itself are searched, not fields inherited from
            // its superclasses.
            for (Field f : ServerPlayer.class.getDeclaredFields()) {
                // Needed to read private fields. If it throws, the outer catch ends the whole
                // search, and the caches stay null.
                f.setAccessible(true);
                Object obj = f.get(player);
                if (obj != null) {
                    for (Method m : obj.getClass().getMethods()) {
                        // The first field visited whose value has a public one-argument send
                        // method taking a Packet type is taken as the connection.
                        if (m.getName().equals("send") && m.getParameterCount() == 1) {
                            Class<?> paramType = m.getParameterTypes()[0];
                            if (Packet.class.isAssignableFrom(paramType)) {
                                cachedConnectionField = f;
                                cachedSendMethod = m;
                                SimpleAuthMod.LOGGER.info("Found connection: {} with send method", f.getName());
                                return;
                            }
                        }
                    }
                }
            }
            SimpleAuthMod.LOGGER.warn("Could not find connection.send method");
        } catch (Throwable e) {
            SimpleAuthMod.LOGGER.error("Reflection init failed: {}", e.toString());
        }
    }
    
    // Looks up a static Component factory taking a single String and caches it
    private static Object createComponent(String text) {
        // If the cached factory throws, the code falls through to a fresh search instead of
        // returning null.
        if (cachedLiteralMethod != null) {
            try {
                return cachedLiteralMethod.invoke(null, text);
            } catch (Throwable e) {
            }
        }
        
        try {
            // Only methods declared on Component itself are searched. Each static
            // String-to-Component candidate is invoked with the real text.
            for (Method m : Component.class.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && 
                    m.getParameterCount() == 1 &&
                    m.getParameterTypes()[0] == String.class &&
                    Component.class.isAssignableFrom(m.getReturnType())) {
                    m.setAccessible(true);
                    Object result = m.invoke(null, text);
                    if (result != null) {
                        // The first candidate returning non-null is cached. A null result moves on
                        // to the next method.
                        cachedLiteralMethod = m;
                        return result;
                    }
                }
            }
        } catch (Throwable e) {
        }
        
        // Null tells sendChatMessage to warn and drop the message; an exception during the search
        // also ends here.
        return null;
    }
}
