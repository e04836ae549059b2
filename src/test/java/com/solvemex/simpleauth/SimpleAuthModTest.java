/*
 * Tests the auth mod end to end against one shared server. startServer seeds the two JSON files,
 * constructs the mod and posts the command-registration, started and stopping events; each test
 * then joins players with names of its own, types commands through the server's dispatcher and
 * asserts on chat lines, positions, game modes and stored JSON. The helpers keep the server's
 * order of steps: a player is listed before the login event and unlisted after the logout event.
 * Checker passes are counted out with checks, so delays are measured in passes rather than time,
 * except in the last test, which restarts the scheduler and sleeps.
 */
package com.solvemex.simpleauth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Drives the mod as the server does: constructed once, events posted on the buses, commands run on
 * the dispatcher the mod registered on, and the checker run by hand while its scheduler is stopped.
 * The mod keeps its state in static maps, so each test has players of its own.
 */
class SimpleAuthModTest {
    /**
     * Both paths are relative to the working directory, so the test reads and overwrites the same
     * files the mod loads; startServer writes both before the mod is constructed.
     */
    private static final Path PASSWORDS = Path.of("config/simpleauth_passwords.json");
    private static final Path HOMES = Path.of("config/simpleauth_homes.json");
    /**
     * Shared by every test, so players added by one test stay in its player list for all later
     * ones.
     */
    private static final MinecraftServer server = new MinecraftServer();

    @BeforeAll
    static void startServer() throws Exception {
        Files.createDirectories(PASSWORDS.getParent());
        // The legacy entry is the bare SHA-256 hex of "oldpass", which
        // loginRefusalsAndTheUpgradeOfAnOldEntry expects to be accepted and rewritten as a pbkdf2$
        // entry; the broken entry is a pbkdf2-prefixed value that the same test expects to answer
        // "x" with Wrong password.
        String legacy = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("oldpass".getBytes(StandardCharsets.UTF_8)));
        Files.writeString(PASSWORDS, "{\"legacy\": \"" + legacy + "\", \"broken\": \"pbkdf2$1$x\"}");
        // loadsStoredDataAtConstruction reads this back as {1, 2, 3}, which shows homes are loaded
        // when the mod is constructed.
        Files.writeString(HOMES, "{\"homer\": [1.0, 2.0, 3.0]}");
        // The instance is dropped; the tests reach the mod only through the buses and the static
        // AuthManager, HomeManager and AuthHandler calls.
        new SimpleAuthMod();
        // Must come before any type() call: it hands the mod the same dispatcher that
        // performPrefixedCommand runs lines on, beside the server's own tp command.
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        // Posted straight after the started event so no timed pass interferes with the counted
        // checks() calls; checkerRunsWhileTheServerRunsAndStopsWithIt posts the pair again.
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent());
    }

    private static ServerPlayer join(String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(name, x, y, z);
        // Listed before the login event, as the server does, so a lookup by name during the event
        // or a later pass finds the player.
        server.getPlayerList().getPlayers().add(player);
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    private static void leave(ServerPlayer player) {
        // The logout event is posted while the player is still listed; removal follows it.
        PlayerEvent.PlayerLoggedOutEvent.BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().getPlayers().remove(player);
    }

    /** A player who joined, registered with "secret" and was moved to the spawn by the checker. */
    private static ServerPlayer registered(String name) {
        // Joins away from spawn at 200, 70, 200 so that the single pass below visibly moves the
        // player to 0.5, 80, 0.5.
        ServerPlayer player = join(name, 200, 70, 200);
        type(player, "/register secret secret");
        checks(1);
        return player;
    }

    private static void type(ServerPlayer player, String line) {
        // The line keeps its slash, which performPrefixedCommand strips; a line the dispatcher
        // cannot match throws IllegalArgumentException and fails the test.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(player), line);
    }

    private static void told(ServerPlayer player, String text) {
        // Only the newest line is checked, so a test must assert right after the step that sends
        // it; a player who was sent nothing throws IndexOutOfBoundsException. The line itself is
        // the failure message.
        String last = player.connection.received.get(player.connection.received.size() - 1);
        assertTrue(last.contains(text), last);
    }

    private static void checks(int count) {
        for (int i = 0; i < count; i++) {
            // One call is one checker pass, so the counts in the tests are delays in passes: in
            // joinFreezes the position is captured after pass 5 and by pass 11.
            AuthHandler.checkAllPlayers(server);
        }
    }

    private static void assertAt(ServerPlayer player, double... expected) {
        // Exact double comparison, so expected values must match to the bit, such as 0.5 rather
        // than a rounded 1.
        assertArrayEquals(expected, new double[]{player.getX(), player.getY(), player.getZ()});
    }

    private static <T extends Event> boolean cancelled(EventBus<T> bus, T event) {
        bus.post(event);
        // Read after posting, so it reports whether any listener cancelled the event.
        return event.isCanceled();
    }

    private static String stored(Path file, String name) throws Exception {
        // toString gives the member's JSON text, so a string keeps its quotes ("\"pbkdf2$...") and
        // an array prints as [12.5,65.0,-7.25]; a name that is absent throws NullPointerException.
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().get(name).toString();
    }

    @Test
    void loadsStoredDataAtConstruction() {
        // The file key is "legacy" while the lookup uses "Legacy", so names are expected to match
        // regardless of case.
        assertTrue(AuthManager.isRegistered("Legacy"));
        assertArrayEquals(new double[]{1, 2, 3}, HomeManager.getHome("homer"));
    }

    @Test
    void storedDataSurvivesANewLoadAndAnEmptyOrBrokenFileKeepsIt() throws Exception {
        ServerPlayer dora = registered("Dora");
        type(dora, "/sethome");
        // Copies left by earlier runs are removed so that the final assertions see the copies made
        // by this run.
        Files.deleteIfExists(Path.of(PASSWORDS + ".broken"));
        Files.deleteIfExists(Path.of(HOMES + ".broken"));
        // null reloads the files as last saved; "" and "{broken" must each leave the entries
        // already loaded in place, and the malformed text is expected in a .broken copy beside
        // each file.
        for (String content : new String[]{null, "", "{broken"}) {
            if (content != null) {
                Files.writeString(PASSWORDS, content);
                Files.writeString(HOMES, content);
            }
            AuthManager.load();
            HomeManager.load();
            assertTrue(AuthManager.isRegistered("dora"), "after " + content);
            // Dora's home is the spawn point because registered() moved her there before /sethome.
            assertArrayEquals(new double[]{0.5, 80, 0.5}, HomeManager.getHome("dora"), "after " + content);
        }
        assertEquals("{broken", Files.readString(Path.of(PASSWORDS + ".broken")));
        assertEquals("{broken", Files.readString(Path.of(HOMES + ".broken")));
    }

    @Test
    void joinFreezesCapturesThePositionAfterTheDelayAndPinsThePlayer() {
        ServerPlayer erin = join("Erin", 100, 70, 100);
        // Erin has no stored password, so joining puts her in spectator mode and sends the
        // register hint.
        assertEquals(GameType.SPECTATOR, erin.gameMode);
        told(erin, "/register <password> <password>");
        // Five passes are too early for a capture, so the spot captured by pass 11 is the one
        // after the move to 110.
        checks(5);
        erin.teleportTo(110, 70, 110, 0, 0);
        checks(6);
        assertAt(erin, 110, 70, 110);
        erin.teleportTo(120, 70, 120, 0, 0);
        int hints = erin.connection.received.size();
        // Over 20 pinned passes the move to 120 is undone and exactly one new message, the FROZEN
        // notice, arrives.
        checks(20);
        assertAt(erin, 110, 70, 110);
        assertEquals(hints + 1, erin.connection.received.size());
        told(erin, "FROZEN");
    }

    @Test
    void registerLogsInAndTheCheckerMovesTheNewPlayerToSpawn() throws Exception {
        ServerPlayer finn = join("Finn", 100, 70, 100);
        // Eleven passes let the position be captured before registering, yet the pass after
        // /register still sends the new player to spawn, not to the captured spot.
        checks(11);
        type(finn, "/register abcd abcd");
        told(finn, "Successfully registered");
        assertEquals(GameType.SURVIVAL, finn.gameMode);
        assertTrue(stored(PASSWORDS, "finn").startsWith("\"pbkdf2$"));
        Locale locale = Locale.getDefault();
        // Under Locale.GERMANY a locale-aware format would write 0.5 as 0,5, which
        // Double.parseDouble in the tp command rejects; the finally block keeps the change from
        // leaking into other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            checks(1);
        } finally {
            Locale.setDefault(locale);
        }
        assertAt(finn, 0.5, 80, 0.5);
    }

    @Test
    void registerRefusals() {
        ServerPlayer gail = join("Gail", 100, 70, 100);
        // For an unregistered player, a mismatch and a short password are refused; once she is
        // registered, even mismatched passwords get already registered, so that check comes first.
        type(gail, "/register abcd abce");
        told(gail, "Passwords do not match");
        type(gail, "/register abc abc");
        told(gail, "at least 4 characters");
        assertFalse(AuthManager.isRegistered("gail"));
        type(gail, "/register abcd abcd");
        type(gail, "/register other different");
        told(gail, "already registered");
    }

    @Test
    void loginReturnsThePlayerToTheCapturedPosition() {
        // Registers Hana, then logs her out so that the next join needs /login.
        leave(registered("Hana"));
        ServerPlayer hana = join("Hana", 30, 70, 30);
        told(hana, "/login <password>");
        // By pass 11 the join position 30, 70, 30 is captured; after login one pass pulls her back
        // to it from 99, 99, 99, where a new registration would go to spawn.
        checks(11);
        type(hana, "/login secret");
        told(hana, "Successfully logged in");
        assertEquals(GameType.SURVIVAL, hana.gameMode);
        hana.teleportTo(99, 99, 99, 0, 0);
        checks(1);
        assertAt(hana, 30, 70, 30);
    }

    @Test
    void loginRefusalsAndTheUpgradeOfAnOldEntry() throws Exception {
        ServerPlayer ivan = join("Ivan", 100, 70, 100);
        // Ivan has no entry, so /login is refused before any password check.
        type(ivan, "/login secret");
        told(ivan, "not registered");
        ServerPlayer legacy = join("Legacy", 100, 70, 100);
        type(legacy, "/login wrong");
        told(legacy, "Wrong password");
        type(legacy, "/login oldpass");
        told(legacy, "Successfully logged in");
        // A correct login against the bare SHA-256 entry rewrites it as pbkdf2$.
        assertTrue(stored(PASSWORDS, "legacy").startsWith("\"pbkdf2$"));
        type(legacy, "/login oldpass");
        told(legacy, "already logged in");
        leave(legacy);
        // After the rewrite the same password still works and a wrong one still fails.
        legacy = join("Legacy", 100, 70, 100);
        type(legacy, "/login wrong");
        told(legacy, "Wrong password");
        type(legacy, "/login oldpass");
        told(legacy, "Successfully logged in");
        ServerPlayer broken = join("Broken", 100, 70, 100);
        // A malformed entry must give Wrong password, not an exception, which would escape type()
        // and fail the test.
        type(broken, "/login x");
        told(broken, "Wrong password");
    }

    @Test
    void sethomeStoresThePosition() throws Exception {
        ServerPlayer jack = registered("Jack");
        jack.teleportTo(12.5, 65, -7.25, 0, 0);
        type(jack, "/sethome");
        // The message cuts the coordinates toward zero, so 12.5 gives 12 and -7.25 gives -7, not
        // -8, while the file keeps the exact doubles.
        told(jack, "Home set at [12, 65, -7]");
        assertEquals("[12.5,65.0,-7.25]", stored(HOMES, "jack"));
    }

    @Test
    void homeTeleportsToTheStoredHome() {
        ServerPlayer kate = registered("Kate");
        type(kate, "/home");
        told(kate, "don't have a home set");
        kate.teleportTo(300, 70, 300, 0, 0);
        type(kate, "/sethome");
        kate.teleportTo(5, 5, 5, 0, 0);
        type(kate, "/home");
        assertAt(kate, 300, 70, 300);
    }

    @Test
    void spawnTeleportsToTheSpawnPoint() {
        ServerPlayer liam = registered("Liam");
        liam.teleportTo(300, 70, 300, 0, 0);
        type(liam, "/spawn");
        told(liam, "Teleported to spawn");
        assertAt(liam, 0.5, 80, 0.5);
    }

    @Test
    void homeCommandsRefuseAPlayerWhoIsNotLoggedIn() {
        leave(registered("Mia"));
        ServerPlayer mia = join("Mia", 300, 70, 300);
        // Mia is registered but not logged in after rejoining, so each command is refused and she
        // stays at 300, 70, 300.
        type(mia, "/sethome");
        told(mia, "must be logged in to set home");
        type(mia, "/home");
        told(mia, "must be logged in to teleport home");
        type(mia, "/spawn");
        told(mia, "must be logged in to teleport to spawn");
        assertAt(mia, 300, 70, 300);
    }

    @Test
    void leaveLogsOutAndTheNextJoinNeedsLogin() {
        leave(registered("Nina"));
        // Logout clears the logged-in state, looked up here by the lower-case name.
        assertFalse(AuthManager.isLoggedIn("nina"));
        ServerPlayer nina = join("Nina", 40, 70, 40);
        assertEquals(GameType.SPECTATOR, nina.gameMode);
        // Twelve passes capture 40, 70, 40; one more pass undoes the move to the origin.
        checks(12);
        nina.teleportTo(0, 0, 0, 0, 0);
        checks(1);
        assertAt(nina, 40, 70, 40);
    }

    @Test
    void respawnIsMovedToSpawnAFewChecksLaterWhenLoggedIn() {
        ServerPlayer omar = registered("Omar");
        omar.teleportTo(8, 64, 8, 0, 0);
        PlayerEvent.PlayerRespawnEvent.BUS.post(new PlayerEvent.PlayerRespawnEvent(omar));
        // The respawn move waits: five passes leave Omar where he was, and the sixth sends him to
        // spawn.
        checks(5);
        assertAt(omar, 8, 64, 8);
        checks(1);
        assertAt(omar, 0.5, 80, 0.5);
        // Pia is not logged in, so the same six passes after a respawn leave her at 8, 64, 8
        // rather than at spawn.
        ServerPlayer pia = join("Pia", 100, 70, 100);
        pia.teleportTo(8, 64, 8, 0, 0);
        PlayerEvent.PlayerRespawnEvent.BUS.post(new PlayerEvent.PlayerRespawnEvent(pia));
        checks(6);
        assertAt(pia, 8, 64, 8);
    }

    @Test
    void interactionIsCancelledUntilLogin() {
        ServerPlayer quinn = join("Quinn", 100, 70, 100);
        // Block clicks and item use are all cancelled while Quinn is frozen; registering logs him
        // in and lifts this.
        assertTrue(cancelled(PlayerInteractEvent.RightClickBlock.BUS, new PlayerInteractEvent.RightClickBlock(quinn)));
        assertTrue(cancelled(PlayerInteractEvent.LeftClickBlock.BUS, new PlayerInteractEvent.LeftClickBlock(quinn)));
        assertTrue(cancelled(PlayerInteractEvent.RightClickItem.BUS, new PlayerInteractEvent.RightClickItem(quinn)));
        type(quinn, "/register secret secret");
        assertFalse(cancelled(PlayerInteractEvent.RightClickBlock.BUS, new PlayerInteractEvent.RightClickBlock(quinn)));
    }

    @Test
    void damageToOrByAFrozenPlayerIsCancelled() {
        ServerPlayer rosa = registered("Rosa");
        ServerPlayer sam = join("Sam", 100, 70, 100);
        // Both cases are cancelled while Sam is frozen, whether Sam is hit or hits; once Sam
        // registers, his hit on Rosa goes through.
        assertTrue(cancelled(LivingDamageEvent.BUS, new LivingDamageEvent(sam, new DamageSource(rosa))));
        assertTrue(cancelled(LivingDamageEvent.BUS, new LivingDamageEvent(rosa, new DamageSource(sam))));
        type(sam, "/register secret secret");
        assertFalse(cancelled(LivingDamageEvent.BUS, new LivingDamageEvent(rosa, new DamageSource(sam))));
    }

    @Test
    void buildingInsideSpawnIsCancelledWithAMessage() {
        ServerPlayer tara = registered("Tara");
        // Both points are within 48 blocks of the origin on x and z, so even a logged-in survival
        // player is refused, with a chat message on the break.
        assertTrue(cancelled(BlockEvent.BreakEvent.BUS, new BlockEvent.BreakEvent(new BlockPos(10, 64, -10), tara)));
        told(tara, "Spawn protected");
        assertTrue(cancelled(BlockEvent.EntityPlaceEvent.BUS, new BlockEvent.EntityPlaceEvent(new BlockPos(-10, 64, 10), tara)));
    }

    @Test
    void spawnProtectionEdgesAndCreative() {
        ServerPlayer uma = registered("Uma");
        // x 48, z -48 is still protected, while x -49 and z 49 are outside; creative mode lifts
        // the protection even at the origin.
        assertTrue(cancelled(BlockEvent.BreakEvent.BUS, new BlockEvent.BreakEvent(new BlockPos(48, 64, -48), uma)));
        assertFalse(cancelled(BlockEvent.BreakEvent.BUS, new BlockEvent.BreakEvent(new BlockPos(-49, 64, 0), uma)));
        assertFalse(cancelled(BlockEvent.EntityPlaceEvent.BUS, new BlockEvent.EntityPlaceEvent(new BlockPos(0, 64, 49), uma)));
        uma.setGameMode(GameType.CREATIVE);
        assertFalse(cancelled(BlockEvent.EntityPlaceEvent.BUS, new BlockEvent.EntityPlaceEvent(new BlockPos(0, 64, 0), uma)));
    }

    @Test
    void checkerRunsWhileTheServerRunsAndStopsWithIt() throws Exception {
        // Restarts the timed checker, so this test depends on time: two seconds to capture the
        // join position, 300 ms for a pass to pull Vera back, 200 ms after stopping for a running
        // pass to end, and 300 ms to show no pass moves her any more.
        ServerStartedEvent.BUS.post(new ServerStartedEvent(server));
        ServerPlayer vera = join("Vera", 60, 70, 60);
        Thread.sleep(2000);
        vera.teleportTo(0, 0, 0, 0, 0);
        Thread.sleep(300);
        assertAt(vera, 60, 70, 60);
        ServerStoppingEvent.BUS.post(new ServerStoppingEvent());
        Thread.sleep(200);
        vera.teleportTo(0, 0, 0, 0, 0);
        Thread.sleep(300);
        assertAt(vera, 0, 0, 0);
    }
}
