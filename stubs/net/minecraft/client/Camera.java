// Stand-in for the game camera: its position, which the host's part moves.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public final class Camera {
    private volatile Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
