// Stand-in for the game options: a volume per sound category (1 by default), subtitles on or
// off, and the text background colour.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public final class Options {
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<Boolean> showSubtitles = new OptionInstance<>(false);

    public synchronized float getFinalSoundSourceVolume(SoundSource source) {
        float master = volumes.getOrDefault(SoundSource.MASTER, 1F);
        return source == SoundSource.MASTER ? master : master * volumes.getOrDefault(source, 1F);
    }

    public synchronized void setSoundSourceVolume(SoundSource source, float volume) {
        volumes.put(source, volume);
    }

    public OptionInstance<Boolean> showSubtitles() {
        return showSubtitles;
    }

    /** Black at the given opacity, as ARGB. */
    public int getBackgroundColor(float opacity) {
        return Math.round(opacity * 255) << 24;
    }
}
