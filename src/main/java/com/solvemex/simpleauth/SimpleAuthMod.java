/*
 * Mod entry point: the constructor loads auth and home data from disk, then wires login, logout,
 * respawn, interaction, damage, block and server lifecycle events to their handlers. Data is
 * loaded before any listener is added, so handlers see it from the first event. After the server
 * starts, one background thread calls AuthHandler.checkAllPlayers every 100 ms until the server
 * begins stopping.
 */
package com.solvemex.simpleauth;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(SimpleAuthMod.MODID)
public class SimpleAuthMod {
    public static final String MODID = "simpleauth";
    public static final Logger LOGGER = LogManager.getLogger();
    /**
     * Null until the server starts, which is why stopping checks it first.
     */
    private static ScheduledExecutorService scheduler;
    
    public SimpleAuthMod() {
        AuthManager.load();
        HomeManager.load();
        
        RegisterCommandsEvent.BUS.addListener(AuthCommands::register);
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(AuthHandler::onPlayerJoin);
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(AuthHandler::onPlayerLeave);
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(AuthHandler::onPlayerRespawn);
        PlayerInteractEvent.RightClickBlock.BUS.addListener(AuthHandler::onInteract);
        PlayerInteractEvent.LeftClickBlock.BUS.addListener(AuthHandler::onInteractLeft);
        PlayerInteractEvent.RightClickItem.BUS.addListener(AuthHandler::onInteractItem);
        LivingDamageEvent.BUS.addListener(AuthHandler::onDamage);
        BlockEvent.BreakEvent.BUS.addListener(AuthHandler::onBlockBreak);
        BlockEvent.EntityPlaceEvent.BUS.addListener(AuthHandler::onBlockPlace);
        ServerStartedEvent.BUS.addListener(this::onServerStarted);
        ServerStoppingEvent.BUS.addListener(this::onServerStopping);
        
        LOGGER.info("SimpleAuth loaded! Commands: /register <pass> <pass>, /login <pass>");
    }
    
    private void onServerStarted(ServerStartedEvent event) {
        // Set before the checker starts, so the handler holds the server from the first periodic
        // call.
        AuthHandler.setServer(event.getServer());
        // A new executor is made on each start, so a later start does not reuse a shut-down one.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // First run comes 100 ms after start, then every 100 ms, on this executor's thread rather
        // than the server thread.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // Everything is swallowed because a task that throws would cancel all later runs
                // of a fixed-rate schedule.
                AuthHandler.checkAllPlayers(event.getServer());
            } catch (Throwable ignored) {}
        }, 100, 100, TimeUnit.MILLISECONDS);
        LOGGER.info("Started auth position checker");
    }
    
    private void onServerStopping(ServerStoppingEvent event) {
        if (scheduler != null) {
            // Lets a running check finish, and with default settings cancels the periodic task so
            // no further checks run.
            scheduler.shutdown();
            LOGGER.info("Stopped auth position checker");
        }
    }
}
