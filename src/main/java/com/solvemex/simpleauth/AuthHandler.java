/*
 * Keeps players who have not yet authenticated frozen and hidden, and stops non-creative players
 * from building near the world origin. Forge callbacks for join, leave, respawn, interaction,
 * damage, block break and block place record state in static maps keyed by lowercased player name.
 * checkAllPlayers runs once per server tick and acts on that state: it counts join and respawn
 * delays, captures a position, pins unauthenticated players there in spectator mode, and releases
 * them once AuthManager reports them logged in. Almost every game call is found by reflection, by
 * method name, and failed lookups are logged at debug level and otherwise ignored. setServer must
 * be called before teleports can go through the tp command.
 */
package com.solvemex.simpleauth;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Event handler - uses reflection to reach game internals
 */
public class AuthHandler {
    
    // Cache reflection results
    private static Method cachedSendMethod = null;
    /**
     * initReflection sets this field and cachedSendMethod together. While this field is null,
     * sendActionBar repeats the lookup on every call.
     */
    private static Field cachedConnectionField = null;
    /**
     * The static String-to-Component factory that createComponent first found to return non-null.
     * It is reused until a call on it throws.
     */
    private static Method cachedLiteralMethod = null;
    
    // Spawn point (hardcoded)
    public static final double[] SPAWN_POINT = {0.5, 80, 0.5};
    /**
     * The zone is centred on block column 0,0, not on SPAWN_POINT, and ignores height.
     * isInSpawnZone accepts x and z from -48 to 48.
     */
    public static final int SPAWN_PROTECTION_RADIUS = 48;  // 97x97 area (48 blocks from center)
    
    // Track frozen players and their original positions
    private static final Map<String, double[]> originalPositions = new HashMap<>();
    /**
     * Only the presence of a key is checked, never the value. A key means the player is still
     * waiting to authenticate.
     */
    private static final Map<String, Boolean> frozenPlayers = new HashMap<>();
    /**
     * Counts ticks since join. When the count reaches 10, the position is captured and the entry
     * removed.
     */
    private static final Map<String, Integer> joinDelay = new HashMap<>();
    /**
     * Set by onNewRegistration and consumed on the unfreezing tick. It makes that tick choose
     * SPAWN_POINT over the captured position.
     */
    private static final Map<String, Boolean> newRegistrations = new HashMap<>();
    /**
     * onPlayerRespawn sets this to 0. The entry is removed after the teleport or when the player
     * leaves.
     */
    private static final Map<String, Integer> pendingRespawnTeleport = new HashMap<>();  // Player -> ticks waited before teleport
    
    // Server reference for command execution
    private static MinecraftServer serverInstance = null;
    /**
     * The counter is shared by all players. Every frozen player therefore gets the reminder on the
     * same tick, whenever the count is a multiple of 20.
     */
    private static int tickCounter = 0;  // For limiting how often we send action bar
    
    /**
     * Set the server instance for command execution
     */
    public static void setServer(MinecraftServer server) {
        // teleportPlayerByCommand and executeCommand read this. Until it is set, teleports fall
        // back to direct method calls through teleportPlayer.
        serverInstance = server;
    }
    
    /**
     * Called when player joins - freeze them immediately
     */
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        Object playerObj = event.getEntity();
        if (!(playerObj instanceof ServerPlayer)) return;
        
        ServerPlayer player = (ServerPlayer) playerObj;
        // Every map is keyed by the lowercased name, so name case never splits a player's state.
        String playerName = getPlayerName(player);
        String nameLower = playerName.toLowerCase();
        
        // Registration only decides which command hint is shown.
        boolean registered = AuthManager.isRegistered(playerName);
        
        // Start the freeze sequence
        joinDelay.put(nameLower, 0);
        // Both entries exist before the first tick, so checkAllPlayers treats the player as frozen
        // and starts the 10-tick delay. The position is not captured here.
        frozenPlayers.put(nameLower, true);
        
        // Set to SPECTATOR for invisibility
        setGameMode(player, 3);
        
        // Show appropriate message to player
        if (registered) {
            sendActionBar(player, "§cFROZEN! §eUse: §f/login <password>");
        } else {
            sendActionBar(player, "§cFROZEN! §eUse: §f/register <password> <password>");
        }
        
        SimpleAuthMod.LOGGER.info("Player {} joined, frozen in SPECTATOR until auth", playerName);
    }
    
    /**
     * Called every server tick - CHECK ALL FROZEN PLAYERS
     */
    public static void checkAllPlayers(MinecraftServer server) {
        // Increments once per call, not once per player, so the first call sees 1.
        tickCounter++;
        // If the lookup fails, the list is empty and the tick does nothing.
        List<ServerPlayer> players = getOnlinePlayers(server);
        for (ServerPlayer player : players) {
            String playerName = getPlayerName(player);
            String nameLower = playerName.toLowerCase();
            
            // Check pending respawn teleport
            if (pendingRespawnTeleport.containsKey(nameLower)) {
                // Trace: onPlayerRespawn stores 0. The next five calls see 0 through 4 and raise
                // the count. The sixth call sees 5 and teleports.
                int delay = pendingRespawnTeleport.get(nameLower);
                if (delay >= 5) {  // Wait 5 ticks (~250ms) for respawn to complete
                    // Teleport to spawn with the tp command
                    teleportPlayerByCommand(player, SPAWN_POINT[0], SPAWN_POINT[1], SPAWN_POINT[2]);
                    pendingRespawnTeleport.remove(nameLower);
                    SimpleAuthMod.LOGGER.info("Respawn teleported {} to spawn [{}, {}, {}]", 
                        playerName, SPAWN_POINT[0], SPAWN_POINT[1], SPAWN_POINT[2]);
                } else {
                    pendingRespawnTeleport.put(nameLower, delay + 1);
                }
            }
            
            // Check if player is now logged in
            if (AuthManager.isLoggedIn(playerName)) {
                // Unfreeze if needed
                if (frozenPlayers.containsKey(nameLower)) {
                    // Check if this is a newly registered player - re-teleport to spawn
                    if (newRegistrations.containsKey(nameLower)) {
                        // Teleport back to spawn now that they've registered
                        teleportPlayerByCommand(player, SPAWN_POINT[0], SPAWN_POINT[1], SPAWN_POINT[2]);
                        // A newly registered player goes to SPAWN_POINT via the tp command,
                        // ignoring the position captured at join.
                        SimpleAuthMod.LOGGER.info("Teleported NEW player {} to spawn [{}, {}, {}]", 
                            playerName, SPAWN_POINT[0], SPAWN_POINT[1], SPAWN_POINT[2]);
                        newRegistrations.remove(nameLower);
                    } else {
                        // Existing player - return to original position
                        double[] origPos = originalPositions.get(nameLower);
                        // origPos is null if the player authenticated within the first 10 ticks,
                        // before capture. In that case the player is not moved.
                        if (origPos != null) {
                            teleportPlayerByCommand(player, origPos[0], origPos[1], origPos[2]);
                            SimpleAuthMod.LOGGER.info("Teleported {} back to original position [{}, {}, {}]", 
                                playerName, origPos[0], origPos[1], origPos[2]);
                        }
                    }
                    
                    // Index 0 of the game-mode enum, which the log below calls SURVIVAL. Removing
                    // all three entries makes later ticks skip this block, so the restore runs
                    // once per login.
                    setGameMode(player, 0);
                    frozenPlayers.remove(nameLower);
                    originalPositions.remove(nameLower);
                    joinDelay.remove(nameLower);
                    SimpleAuthMod.LOGGER.info("Player {} authenticated, switched to SURVIVAL", playerName);
                }
                // Logged-in players never reach the freeze steps below, whether or not they were
                // frozen.
                continue;
            }
            
            // Check join delay for position capture
            if (joinDelay.containsKey(nameLower)) {
                // Trace: join stores 0. Ticks that see 0 through 9 raise the count, force
                // spectator mode and skip the rest of the loop. The eleventh tick sees 10 and
                // captures the position.
                int delay = joinDelay.get(nameLower);
                if (delay < 10) {
                    joinDelay.put(nameLower, delay + 1);
                    setGameMode(player, 3);  // SPECTATOR for invisibility
                    continue;
                } else {
                    // If reflection fails, getPlayerPosition returns 0, 64, 0, and that becomes
                    // the pin point.
                    double[] pos = getPlayerPosition(player);
                    originalPositions.put(nameLower, pos);
                    joinDelay.remove(nameLower);
                    SimpleAuthMod.LOGGER.info("Captured spawn position for {}: [{}, {}, {}]", 
                        playerName, pos[0], pos[1], pos[2]);
                }
            }
            
            // Teleport back to original position
            double[] origPos = originalPositions.get(nameLower);
            // Every tick the frozen player is moved back to the captured spot. This uses a direct
            // method call, not the tp command, so no command is dispatched each tick.
            if (origPos != null) {
                teleportPlayer(player, origPos[0], origPos[1], origPos[2]);
            }
            
            // Keep in SPECTATOR for invisibility
            setGameMode(player, 3);
            
            // Only send action bar every 20 ticks (once per second) to reduce spam
            if (tickCounter % 20 == 0) {
                // Registration status is looked up again each second rather than kept from join
                // time.
                boolean registered = AuthManager.isRegistered(playerName);
                if (registered) {
                    sendActionBar(player, "§cFROZEN! §eUse: §f/login <password>");
                } else {
                    sendActionBar(player, "§cFROZEN! §eUse: §f/register <password> <password>");
                }
            }
        }
    }
    
    /**
     * Get all online players from server
     */
    private static List<ServerPlayer> getOnlinePlayers(MinecraftServer server) {
        // Calls each zero-argument server method whose name contains PlayerList, then calls
        // getPlayers on the result. The first List found supplies the answer, filtered to
        // ServerPlayer instances.
        List<ServerPlayer> result = new ArrayList<>();
        try {
            for (Method m : server.getClass().getMethods()) {
                if (m.getName().contains("PlayerList") && m.getParameterCount() == 0) {
                    Object playerList = m.invoke(server);
                    if (playerList != null) {
                        for (Method pm : playerList.getClass().getMethods()) {
                            if (pm.getName().equals("getPlayers") && pm.getParameterCount() == 0) {
                                Object players = pm.invoke(playerList);
                                if (players instanceof List) {
                                    for (Object p : (List<?>) players) {
                                        if (p instanceof ServerPlayer) {
                                            result.add((ServerPlayer) p);
                                        }
                                    }
                                    // Returns at the first List found, so later matching methods
                                    // are never tried.
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable ends the search, and whatever was collected so far is returned.
            SimpleAuthMod.LOGGER.debug("getOnlinePlayers failed: {}", e.getMessage());
        }
        return result;
    }
    
    /**
     * Called when player leaves - cleanup their data
     */
    public static void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        Object playerObj = event.getEntity();
        if (!(playerObj instanceof ServerPlayer)) return;
        
        ServerPlayer player = (ServerPlayer) playerObj;
        String playerName = getPlayerName(player);
        String nameLower = playerName.toLowerCase();
        
        // Logging out drops the session, so reconnecting requires /login again.
        AuthManager.logout(playerName);
        
        // Cleanup
        frozenPlayers.remove(nameLower);
        // All five maps are cleared, so a rejoin starts the freeze sequence from scratch.
        originalPositions.remove(nameLower);
        joinDelay.remove(nameLower);
        newRegistrations.remove(nameLower);
        pendingRespawnTeleport.remove(nameLower);
    }
    
    /**
     * Called when player logs in successfully
     */
    public static void onPlayerAuthenticated(String playerName) {
        SimpleAuthMod.LOGGER.info("Player {} logged in", playerName);
        // Note: The checkAllPlayers will handle teleport + gamemode change
    }
    
    /**
     * Called when player registers
     */
    public static void onNewRegistration(String playerName) {
        String nameLower = playerName.toLowerCase();
        // This flag must be set before the tick on which isLoggedIn first returns true for this
        // player. Otherwise checkAllPlayers takes the existing-player path and restores the
        // captured position instead of SPAWN_POINT.
        newRegistrations.put(nameLower, true);
        SimpleAuthMod.LOGGER.info("Player {} registered as NEW - will spawn at world spawn", playerName);
    }
    
    /**
     * Called when player respawns (after death) - MUST be at spawn point!
     * The teleport is queued and performed a few ticks later by checkAllPlayers
     */
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Object playerObj = event.getEntity();
        if (!(playerObj instanceof ServerPlayer)) return;
        
        ServerPlayer player = (ServerPlayer) playerObj;
        String playerName = getPlayerName(player);
        String nameLower = playerName.toLowerCase();
        
        // If player is logged in, queue teleport to spawn
        if (AuthManager.isLoggedIn(playerName)) {
            // Queuing again resets the counter to 0. Players who are not logged in are not queued,
            // because the freeze loop keeps them pinned anyway.
            pendingRespawnTeleport.put(nameLower, 0);
            SimpleAuthMod.LOGGER.info("Player {} respawned, queued for spawn teleport", playerName);
        }
    }
    
    /**
     * Block interaction for non-logged-in players
     */
    public static void onInteract(PlayerInteractEvent.RightClickBlock event) {
        Object playerObj = event.getEntity();
        if (!(playerObj instanceof ServerPlayer)) return;
        
        ServerPlayer player = (ServerPlayer) playerObj;
        // Cancelling goes through cancelEvent's reflective setter search. If no setter matches,
        // the interaction proceeds.
        if (!AuthManager.isLoggedIn(getPlayerName(player))) {
            cancelEvent(event);
        }
    }
    
    public static void onInteractLeft(PlayerInteractEvent.LeftClickBlock event) {
        Object playerObj = event.getEntity();
        if (!(playerObj instanceof ServerPlayer)) return;
        
        ServerPlayer player = (ServerPlayer) playerObj;
        // Same rule as onInteract, applied to left-clicks on blocks.
        if (!AuthManager.isLoggedIn(getPlayerName(player))) {
            cancelEvent(event);
        }
    }
    
    public static void onInteractItem(PlayerInteractEvent.RightClickItem event) {
        Object playerObj = event.getEntity();
        if (!(playerObj instanceof ServerPlayer)) return;
        
        ServerPlayer player = (ServerPlayer) playerObj;
        // Same rule as onInteract, applied to item use.
        if (!AuthManager.isLoggedIn(getPlayerName(player))) {
            cancelEvent(event);
        }
    }
    
    public static void onDamage(LivingDamageEvent event) {
        // Block damage TO non-logged-in players
        Object playerObj = event.getEntity();
        // The target is checked first. Once that cancels, the attacker check is skipped.
        if (playerObj instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) playerObj;
            if (!AuthManager.isLoggedIn(getPlayerName(player))) {
                cancelEvent(event);
                return;
            }
        }
        
        try {
            // Block damage FROM non-logged-in players (attacker)
            Object source = event.getSource();
            // getDeclaredField searches only the source's runtime class. If causingEntity is
            // declared elsewhere or absent, it throws, the empty catch swallows it, and the damage
            // stands.
            Field causingField = source.getClass().getDeclaredField("causingEntity");
            causingField.setAccessible(true);
            Object attacker = causingField.get(source);
            // Only player attackers are checked. Damage from other entities passes.
            if (attacker instanceof ServerPlayer) {
                ServerPlayer attackerPlayer = (ServerPlayer) attacker;
                if (!AuthManager.isLoggedIn(getPlayerName(attackerPlayer))) {
                    cancelEvent(event);
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Block breaking in spawn protection zone (unless creative mode)
     */
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Object playerObj = event.getPlayer();
        if (!(playerObj instanceof ServerPlayer)) return;
        
        ServerPlayer player = (ServerPlayer) playerObj;
        
        // Get block position
        BlockPos pos = event.getPos();
        // The two values read from pos are used as the x and z of the zone test. The block's
        // height plays no part.
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        
        // Check if in spawn zone
        if (!isInSpawnZone(x, z)) return;
        
        // Allow if creative mode
        if (isCreativeMode(player)) return;
        
        // Cancel the event
        cancelEvent(event);
        // The message is sent only to non-creative players inside the zone, after the cancel
        // attempt.
        sendActionBar(player, "§cSpawn protected! §eCreative mode required to build here.");
    }
    
    /**
     * Block placing in spawn protection zone (unless creative mode)
     */
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Uses getEntity, unlike onBlockBreak, so the instanceof check skips placements by
        // non-player entities.
        Object playerObj = event.getEntity();
        if (!(playerObj instanceof ServerPlayer)) return;
        
        ServerPlayer player = (ServerPlayer) playerObj;
        
        // Get block position
        BlockPos pos = event.getPos();
        // As in onBlockBreak, only these two values decide zone membership.
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        
        // Check if in spawn zone
        if (!isInSpawnZone(x, z)) return;
        
        // Allow if creative mode
        if (isCreativeMode(player)) return;
        
        // Cancel the event
        cancelEvent(event);
        sendActionBar(player, "§cSpawn protected! §eCreative mode required to build here.");
    }
    
    /**
     * Check if position is within spawn protection zone (97x97 centered on the origin)
     */
    private static boolean isInSpawnZone(int x, int z) {
        // The zone is a square, not a circle. For example, (48, -48) is inside and (49, 0) is
        // outside.
        return Math.abs(x) <= SPAWN_PROTECTION_RADIUS && Math.abs(z) <= SPAWN_PROTECTION_RADIUS;
    }
    
    /**
     * Check if player is in creative mode
     */
    private static boolean isCreativeMode(ServerPlayer player) {
        // Returns on the first non-null GameType, true or false. The isCreative fallback runs only
        // when no accessor pair produces one.
        try {
            // Try a gameMode accessor, then read its GameType
            for (Method m : player.getClass().getMethods()) {
                if (m.getName().contains("gameMode") && m.getParameterCount() == 0) {
                    Object gameModeObj = m.invoke(player);
                    if (gameModeObj != null) {
                        // Now get the GameType from it
                        for (Method gm : gameModeObj.getClass().getMethods()) {
                            if (gm.getName().contains("GameType") && gm.getParameterCount() == 0) {
                                Object gameType = gm.invoke(gameModeObj);
                                if (gameType != null) {
                                    // Matches on the type's text, so any type whose string
                                    // contains CREATIVE counts.
                                    String typeName = gameType.toString().toUpperCase();
                                    return typeName.contains("CREATIVE");
                                }
                            }
                        }
                    }
                }
            }
            // Fallback: try isCreative()
            for (Method m : player.getClass().getMethods()) {
                if (m.getName().equals("isCreative") && m.getParameterCount() == 0) {
                    // The boxed result is cast. A failing call is caught below and yields false.
                    return (Boolean) m.invoke(player);
                }
            }
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.debug("isCreativeMode check failed: {}", e.getMessage());
        }
        // When no lookup succeeds, the player is treated as non-creative, so zone blocks stay
        // protected.
        return false;
    }
    
    private static void cancelEvent(Object event) {
        try {
            // Try setCanceled(true) or setCancelled(true)
            for (Method m : event.getClass().getMethods()) {
                // Matches by substring and takes the first match in getMethods order. With no
                // match the method returns silently and the event is not cancelled.
                if ((m.getName().contains("setCanceled") || m.getName().contains("setCancelled")) 
                    && m.getParameterCount() == 1 && m.getParameterTypes()[0] == boolean.class) {
                    m.invoke(event, true);
                    return;
                }
            }
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.debug("cancelEvent failed: {}", e.getMessage());
        }
    }
    
    // ==================== Helper Methods ====================
    
    private static String getPlayerName(ServerPlayer player) {
        try {
            for (Method m : player.getClass().getMethods()) {
                // First path: a zero-argument method whose name contains GameProfile, then getName
                // on the returned profile.
                if (m.getName().contains("GameProfile") && m.getParameterCount() == 0) {
                    Object profile = m.invoke(player);
                    // A null profile throws NullPointerException here. The catch then falls
                    // through to the second path.
                    for (Method pm : profile.getClass().getMethods()) {
                        if (pm.getName().equals("getName") && pm.getParameterCount() == 0) {
                            return (String) pm.invoke(profile);
                        }
                    }
                }
            }
        } catch (Exception e) {}
        
        try {
            for (Method m : player.getClass().getMethods()) {
                if (m.getName().equals("getName") && m.getParameterCount() == 0) {
                    Object result = m.invoke(player);
                    // A Component is flattened with getString. Any other type falls back to
                    // toString.
                    if (result instanceof Component) {
                        return ((Component) result).getString();
                    }
                    return result.toString();
                }
            }
        } catch (Exception e) {}
        
        return "Unknown";
    }
    
    private static void setGameMode(ServerPlayer player, int mode) {
        try {
            for (Method m : player.getClass().getMethods()) {
                // Takes the first setGameMode overload whose single parameter is an enum with more
                // than mode constants. For example, mode 3 needs at least 4 constants; otherwise
                // the search continues.
                if (!m.getName().contains("setGameMode") || m.getParameterCount() != 1) continue;
                Class<?> paramType = m.getParameterTypes()[0];
                if (paramType.isEnum()) {
                    Object[] constants = paramType.getEnumConstants();
                    if (constants.length > mode) {
                        // The mode number is an index into the enum's declared order, not a
                        // game-mode id looked up by name.
                        m.invoke(player, constants[mode]);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.debug("setGameMode failed: {}", e.getMessage());
        }
    }
    
    private static double[] getPlayerPosition(ServerPlayer player) {
        try {
            // Try to get x, y, z
            double x = 0, y = 64, z = 0;
            
            for (Method m : player.getClass().getMethods()) {
                // Only zero-argument methods returning primitive double are considered. Names are
                // compared lowercased, so getX and x both feed the x coordinate.
                if (m.getParameterCount() != 0) continue;
                if (m.getReturnType() != double.class) continue;
                
                String name = m.getName().toLowerCase();
                if (name.equals("getx") || name.equals("x")) {
                    // When several accessors match one axis, the last in getMethods order wins.
                    x = (Double) m.invoke(player);
                } else if (name.equals("gety") || name.equals("y")) {
                    y = (Double) m.invoke(player);
                } else if (name.equals("getz") || name.equals("z")) {
                    z = (Double) m.invoke(player);
                }
            }
            
            // Axes with no matching accessor keep their default, giving 0, 64, 0 when nothing
            // matched.
            return new double[]{x, y, z};
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.debug("getPlayerPosition failed: {}", e.getMessage());
            // Same fallback as the defaults, so a failing lookup pins the player at that point.
            return new double[]{0, 64, 0};
        }
    }
    
    /**
     * Never throws to the caller. When no candidate method exists, the player is not moved and
     * nothing is logged.
     */
    private static void teleportPlayer(ServerPlayer player, double x, double y, double z) {
        try {
            // Try different teleportation methods
            
            // 1. Try teleportTo(x, y, z, yaw, pitch) or teleportTo(x, y, z)
            for (Method m : player.getClass().getMethods()) {
                // These are tried in order: teleportTo with five parameters, which keeps the
                // current facing, or with three, then moveTo, then setPos. Only the first method
                // in each group that matches is used.
                if (m.getName().equals("teleportTo") && m.getParameterCount() == 5) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0] == double.class && params[1] == double.class && params[2] == double.class) {
                        float yaw = player.m_146908_();   // getYRot
                        float pitch = player.m_146909_(); // getXRot
                        m.invoke(player, x, y, z, yaw, pitch);
                        return;
                    }
                }
                // For the three-argument teleportTo, only the first parameter type is checked.
                if (m.getName().equals("teleportTo") && m.getParameterCount() == 3 && m.getParameterTypes()[0] == double.class) {
                    m.invoke(player, x, y, z);
                    return;
                }
            }
            
            // 2. Try moveTo(x, y, z)
            for (Method m : player.getClass().getMethods()) {
                if (m.getName().equals("moveTo") && m.getParameterCount() == 3) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0] == double.class) {
                        m.invoke(player, x, y, z);
                        return;
                    }
                }
            }
            
            // 3. Try setPos(x, y, z)
            for (Method m : player.getClass().getMethods()) {
                // setPos is taken without checking parameter types. A mismatch throws
                // IllegalArgumentException, which is logged below.
                if (m.getName().equals("setPos") && m.getParameterCount() == 3) {
                    m.invoke(player, x, y, z);
                    return;
                }
            }
            
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.debug("teleportPlayer failed: {}", e.getMessage());
        }
    }
    
    /**
     * Teleport player using the tp command
     */
    private static void teleportPlayerByCommand(ServerPlayer player, double x, double y, double z) {
        if (serverInstance != null) {
            // The name resolved by getPlayerName is placed directly into the command text.
            String playerName = getPlayerName(player);
            // Use Minecraft command to teleport
            String command = String.format(Locale.ROOT, "tp %s %.1f %.1f %.1f", playerName, x, y, z);
            // Locale.ROOT keeps the decimal point a dot in any default locale, and %.1f rounds to
            // one place. For example, (0.5, 80, 0.5) gives "tp <name> 0.5 80.0 0.5", and 12.37
            // becomes 12.4.
            executeCommand(command);
        } else {
            // Fallback to regular teleport
            teleportPlayer(player, x, y, z);
        }
    }
    
    /**
     * Execute a Minecraft command
     */
    private static void executeCommand(String command) {
        // Returns silently without a server, unlike teleportPlayerByCommand, which falls back to a
        // direct teleport.
        if (serverInstance == null) return;
        
        try {
            // Get commands dispatcher
            Object commands = null;
            for (Method m : serverInstance.getClass().getMethods()) {
                if (m.getName().equals("getCommands") && m.getParameterCount() == 0) {
                    commands = m.invoke(serverInstance);
                    break;
                }
            }
            
            if (commands == null) {
                SimpleAuthMod.LOGGER.warn("Could not find getCommands method");
                return;
            }
            
            // Create command source stack
            Object sourceStack = null;
            for (Method m : serverInstance.getClass().getMethods()) {
                // Takes the first zero-argument server method whose name contains
                // CommandSourceStack. The command therefore runs from the server's own source, not
                // the player's.
                if (m.getName().contains("CommandSourceStack") && m.getParameterCount() == 0) {
                    sourceStack = m.invoke(serverInstance);
                    break;
                }
            }
            
            if (sourceStack == null) {
                SimpleAuthMod.LOGGER.warn("Could not find createCommandSourceStack method");
                return;
            }
            
            // Execute command
            for (Method m : commands.getClass().getMethods()) {
                // Argument types are not checked. A signature mismatch throws and is logged at
                // error level below.
                if ((m.getName().equals("performPrefixedCommand") || m.getName().equals("performCommand")) 
                    && m.getParameterCount() == 2) {
                    m.invoke(commands, sourceStack, command);
                    SimpleAuthMod.LOGGER.debug("Executed command: {}", command);
                    return;
                }
            }
            
            SimpleAuthMod.LOGGER.warn("Could not find performCommand method");
            
        } catch (Exception e) {
            // Logged at error level, unlike the debug-level failures in the other helpers.
            SimpleAuthMod.LOGGER.error("executeCommand failed: {}", e.getMessage());
        }
    }
    
    private static void sendActionBar(ServerPlayer player, String message) {
        try {
            // Initialisation is lazy and is retried on every call until a connection field is
            // found.
            if (cachedConnectionField == null) {
                initReflection(player);
            }
            
            Object component = createComponent(message);
            // If any of the three pieces is missing, no message is sent and nothing is logged.
            if (component == null || cachedConnectionField == null || cachedSendMethod == null) return;
            
            Object connection = cachedConnectionField.get(player);
            if (connection == null) return;
            
            // Use ClientboundSystemChatPacket with overlay=true (ActionBar)
            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundSystemChatPacket");
            
            for (Constructor<?> ctor : packetClass.getConstructors()) {
                if (ctor.getParameterCount() == 2) {
                    // The first two-parameter constructor receives (component, true). Mismatched
                    // parameter types make newInstance throw, which is caught below.
                    Object packet = ctor.newInstance(component, true);
                    cachedSendMethod.invoke(connection, packet);
                    return;
                }
            }
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.debug("sendActionBar failed: {}", e.getMessage());
        }
    }
    
    private static void initReflection(ServerPlayer player) {
        try {
            // Find connection field (ServerGamePacketListenerImpl)
            for (Field f : ServerPlayer.class.getDeclaredFields()) {
                f.setAccessible(true);
                // Unset fields are skipped. A setAccessible or get failure ends the whole scan
                // through the catch below.
                Object obj = f.get(player);
                if (obj == null) continue;
                
                // Look for send method with Packet parameter
                for (Method m : obj.getClass().getMethods()) {
                    if (m.getName().equals("send") && m.getParameterCount() == 1) {
                        Class<?> paramType = m.getParameterTypes()[0];
                        if (Packet.class.isAssignableFrom(paramType)) {
                            cachedConnectionField = f;
                            // The method is resolved on this player's connection class and later
                            // invoked on whatever the field holds for other players.
                            cachedSendMethod = m;
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SimpleAuthMod.LOGGER.error("Reflection init failed: {}", e.getMessage());
        }
    }
    
    private static Object createComponent(String text) {
        // Try cached literal method
        if (cachedLiteralMethod != null) {
            try {
                // If the cached method throws, the code falls through and scans again.
                return cachedLiteralMethod.invoke(null, text);
            } catch (Exception ignored) {}
        }
        
        // Find Component.literal method
        try {
            // getDeclaredMethods has no guaranteed order. The first static String-to-Component
            // method that returns non-null is cached, whatever its name.
            for (Method m : Component.class.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && 
                    m.getParameterCount() == 1 &&
                    m.getParameterTypes()[0] == String.class &&
                    Component.class.isAssignableFrom(m.getReturnType())) {
                    
                    m.setAccessible(true);
                    Object result = m.invoke(null, text);
                    if (result != null) {
                        cachedLiteralMethod = m;
                        return result;
                    }
                }
            }
        } catch (Exception ignored) {}
        
        // A null result makes sendActionBar skip the message.
        return null;
    }
}
