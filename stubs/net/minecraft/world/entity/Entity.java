// Stand-in for a game entity: id and position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final int id;
    private final Vec3 position;

    public Entity(int id, Vec3 position) {
        this.id = id;
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public Vec3 position() {
        return position;
    }

    /** A box one block wide around the feet, two high. */
    public AABB getBoundingBox() {
        return new AABB(position.x - 0.5, position.y, position.z - 0.5, position.x + 0.5, position.y + 2, position.z + 0.5);
    }
}
