// Stand-in for the game's block position: not the game.
package net.minecraft.core;

public class BlockPos {
    private final int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** x. */
    public int m_123341_() {
        return x;
    }

    /** z. */
    public int m_123343_() {
        return z;
    }
}
