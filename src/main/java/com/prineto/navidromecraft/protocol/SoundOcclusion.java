/*
 * Tells whether a sound-occluding block lies on the straight line between a speaker and the
 * listener. The segment is walked block by block through every block it passes (a grid
 * traversal), and the two end blocks themselves are left out. Like SpeakerFalloff it stays free of
 * the game: the caller supplies which blocks occlude.
 */
package com.prineto.navidromecraft.protocol;

/**
 * Line-of-sound check between two points, over a block grid whose occluding blocks the caller
 * names.
 */
public final class SoundOcclusion {

    /** Whether the block at x, y, z occludes sound. */
    @FunctionalInterface
    public interface Occluder {
        boolean occludes(int x, int y, int z);
    }

    private SoundOcclusion() {}

    /**
     * True when a block for which {@code occluder} answers true lies on the segment from
     * (fromX, fromY, fromZ) to (toX, toY, toZ), the blocks holding either end excepted.
     */
    public static boolean blocked(double fromX, double fromY, double fromZ,
                                  double toX, double toY, double toZ, Occluder occluder) {
        int x = (int) Math.floor(fromX), y = (int) Math.floor(fromY), z = (int) Math.floor(fromZ);
        int endX = (int) Math.floor(toX), endY = (int) Math.floor(toY), endZ = (int) Math.floor(toZ);
        double dx = toX - fromX, dy = toY - fromY, dz = toZ - fromZ;
        int stepX = Integer.signum(endX - x), stepY = Integer.signum(endY - y), stepZ = Integer.signum(endZ - z);
        // Segment fraction at which the walk crosses the next block face on each axis, and the
        // fraction one whole block takes.
        double nextX = boundary(fromX, dx, stepX), nextY = boundary(fromY, dy, stepY), nextZ = boundary(fromZ, dz, stepZ);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        // Every step moves one block along one axis, so the walk ends after exactly this many.
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
        for (int i = 0; i < steps; i++) {
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
            // The last step lands in the listener's own block, which does not count.
            if (i < steps - 1 && occluder.occludes(x, y, z)) return true;
        }
        return false;
    }

    /** Segment fraction of the first block face crossed along one axis. */
    private static double boundary(double from, double delta, int step) {
        if (step == 0) return Double.MAX_VALUE;
        double face = step > 0 ? Math.floor(from) + 1 : Math.floor(from);
        return (face - from) / delta;
    }
}
