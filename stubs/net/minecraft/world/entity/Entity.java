// Stand-in for the game's entity: not the game, only where it stands and where it looks.
package net.minecraft.world.entity;

public class Entity {
    private volatile double x, y, z;
    private volatile float yRot, xRot;

    public Entity(double x, double y, double z) {
        teleportTo(x, y, z, 0, 0);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Yaw. */
    public float m_146908_() {
        return yRot;
    }

    /** Pitch. */
    public float m_146909_() {
        return xRot;
    }

    public void teleportTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }
}
