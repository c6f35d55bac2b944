// Stand-in for the game's random source.
package net.minecraft.util;

public final class RandomSource {
    private RandomSource() {}

    public static RandomSource create() {
        return new RandomSource();
    }
}
