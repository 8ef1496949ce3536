// Stand-in for org.bukkit.util.Vector of the Bukkit API (stubs/, see README): a mutable 3D vector.
package org.bukkit.util;

/**
 * Without equals and hashCode here, two vectors compare by identity, unlike Bukkit's, which
 * compare coordinates within a small epsilon.
 */
public class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector add(Vector other) {
        x += other.x;
        y += other.y;
        z += other.z;
        return this;
    }

    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
