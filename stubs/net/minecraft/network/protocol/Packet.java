// Stand-in for the game's network packet type: not the game.
package net.minecraft.network.protocol;

public interface Packet {
}
