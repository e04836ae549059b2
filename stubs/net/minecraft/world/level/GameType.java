// Stand-in for the game's game modes: not the game. The order is the game's.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
