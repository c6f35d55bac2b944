/*
 * Every fifth client tick, drives parrot dancing from the stream manager's view of playing speaker
 * blocks and loud headphone wearers. Speaker blocks use the parrots' own record-playing-nearby
 * flag. That flag is switched off around blocks that stopped since the last pass, which is why the
 * previous set is kept, and then on around each playing block. Headphone dancing is instead
 * published as a static set of parrot entity ids, which other code queries through
 * dancesToHeadphones.
 */
package com.prineto.navidromecraft.client.world;

import com.prineto.navidromecraft.client.audio.StreamManager;
import com.prineto.navidromecraft.protocol.Message;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.phys.AABB;

/**
 * Makes parrots dance near speaker blocks that are playing music and near loud headphone wearers,
 * using the same client-side "record playing nearby" state that vanilla jukeboxes use.
 */
public final class DancingParrots {

    /** Distance, in blocks, within which parrots dance to music. */
    static final double PARROT_REACH = 3.46;

    /**
     * With 5, tick does its work on calls 5, 10, 15 and so on, and the four calls in between
     * return at once.
     */
    private static final int EVERY_TICKS = 5;

    /** Entity ids of parrots dancing to headphones, rebuilt by tick(). */
    private static volatile Set<Integer> headphoneDancers = Set.of();

    private final StreamManager streams;
    /**
     * Speaker positions seen playing on the previous pass, compared with the new set so that
     * parrots near speakers that went quiet get switched off.
     */
    private Set<BlockPos> playing = Set.of();
    private int ticks;

    public DancingParrots(StreamManager streams) {
        this.streams = streams;
    }

    /** True when {@code parrotId} should dance to a nearby headphone wearer's music. */
    public static boolean dancesToHeadphones(int parrotId) {
        return headphoneDancers.contains(parrotId);
    }

    public void tick(Minecraft client) {
        if (++ticks % EVERY_TICKS != 0) return;

        ClientLevel level = client.level;
        // Without a level there are no entities to update, so both sets are emptied and the next
        // world begins with nothing remembered.
        if (level == null) {
            playing = Set.of();
            headphoneDancers = Set.of();
            return;
        }

        // Speaker blocks: stop parrots near speakers that went quiet, then tell those near every
        // playing one, so a parrot near both keeps dancing.
        Set<BlockPos> now = new HashSet<>();
        for (Message.SpeakerBlock b : streams.playingSpeakers())
            now.add(new BlockPos(b.x(), b.y(), b.z()));
        for (BlockPos p : playing)
            if (!now.contains(p)) tell(level, p, false);
        for (BlockPos p : now)
            tell(level, p, true);
        playing = now;

        // Parrots near loud headphone wearers should dance.
        Set<Integer> dancers = new HashSet<>();
        for (int playerId : streams.loudWearers()) {
            Entity player = level.getEntity(playerId);
            if (player == null) continue;
            // The inflated bounding box only narrows the search, and its corners reach farther
            // than PARROT_REACH. The distance check below keeps the reach a true radius around the
            // player's position.
            for (Parrot parrot : level.getEntitiesOfClass(Parrot.class, player.getBoundingBox().inflate(PARROT_REACH))) {
                if (parrot.position().closerThan(player.position(), PARROT_REACH))
                    dancers.add(parrot.getId());
            }
        }
        // Replaced whole rather than changed in place, so a reader in dancesToHeadphones sees
        // either the old set or the complete new one.
        headphoneDancers = dancers;
    }

    // Sets the vanilla dancing state of every parrot near the given music source.
    private static void tell(ClientLevel level, BlockPos source, boolean playing) {
        for (Parrot parrot : level.getEntitiesOfClass(Parrot.class, new AABB(source).inflate(PARROT_REACH)))
            parrot.setRecordPlayingNearby(source, playing);
    }
}
