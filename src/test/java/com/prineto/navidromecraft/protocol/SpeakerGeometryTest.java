/*
 * Tests the line-of-sight occlusion check and the distance falloff curve. Each occlusion case uses
 * an occluder that reports a single block as solid, so the result shows whether the segment
 * between two points visits that block. The blocks at the two ends are excluded. The falloff cases
 * pin full gain near the source, one value partway, and silence at or past the radius, including a
 * zero radius.
 */
package com.prineto.navidromecraft.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpeakerGeometryTest {
    /**
     * An occluder that reports only the block at (bx, by, bz) as solid.
     */
    private static SoundOcclusion.Occluder only(int bx, int by, int bz) {
        return (x, y, z) -> x == bx && y == by && z == bz;
    }

    @Test
    void occlusionFollowsTheLineThroughEveryBlockItCrosses() {
        // Straight along x from block 0 to block 8: block 4 lies on the path, and the block one
        // step over in z does not.
        assertTrue(SoundOcclusion.blocked(0.5, 64.5, 0.5, 8.5, 64.5, 0.5, only(4, 64, 0)));
        assertFalse(SoundOcclusion.blocked(0.5, 64.5, 0.5, 8.5, 64.5, 0.5, only(4, 64, 1)));
        // A diagonal through the grid passes the blocks between its ends and none beside it.
        assertTrue(SoundOcclusion.blocked(0.5, 64.5, 0.5, 5.5, 64.5, 5.5, only(3, 64, 3)));
        // In x and z the slope is 3/5, so the line is at z = 1.58 on entering x = 2 and crosses
        // block (2, 64, 1).
        assertTrue(SoundOcclusion.blocked(0.2, 64.5, 0.5, 5.2, 64.5, 3.5, only(2, 64, 1)));
        assertFalse(SoundOcclusion.blocked(0.5, 64.5, 0.5, 5.5, 64.5, 5.5, only(3, 64, 1)));
    }

    @Test
    void occludingBlocksAtEitherEndDoNotCount() {
        // The blocks holding the two endpoints are ignored even when solid.
        assertFalse(SoundOcclusion.blocked(0.5, 64.5, 0.5, 8.5, 64.5, 0.5, only(0, 64, 0)));
        assertFalse(SoundOcclusion.blocked(0.5, 64.5, 0.5, 8.5, 64.5, 0.5, only(8, 64, 0)));
        // Both ends sit in the same block, so nothing lies between them and even an all-solid
        // occluder blocks nothing.
        assertFalse(SoundOcclusion.blocked(0.5, 64.5, 0.5, 0.9, 64.5, 0.5, (x, y, z) -> true));
    }

    @Test
    void falloffIsFullInsideAFifthOfTheRadiusAndSilentAtAndPastIt() {
        // Distance 2 is exactly a fifth of radius 10 and still gets full gain.
        assertEquals(1f, SpeakerFalloff.gain(2, 10));
        assertEquals(0.25f, SpeakerFalloff.gain(6, 10), 1e-6);
        assertEquals(0f, SpeakerFalloff.gain(10, 10));
        assertEquals(0f, SpeakerFalloff.gain(12, 10));
        // A zero radius gives silence even at distance zero.
        assertEquals(0f, SpeakerFalloff.gain(0, 0));
    }
}
