// Stand-in for a parrot: whether a record plays nearby, and vanilla's party check.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Parrot extends Entity {
    private volatile boolean partyParrot;

    public Parrot(int id, Vec3 position) {
        super(id, position);
    }

    public void setRecordPlayingNearby(BlockPos source, boolean playing) {
        partyParrot = playing;
    }

    public boolean isPartyParrot() {
        return partyParrot;
    }
}
