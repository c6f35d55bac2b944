// Stand-in for the game's sound engine: it keeps the sounds started and the volume
// calculateVolume gave each, both when a sound starts and when its category is refreshed. No
// loader applies the mod's SoundEngineMixin here, so calculateVolume calls the hook it injects.
package net.minecraft.client.sounds;

import com.prineto.navidromecraft.client.audio.NoiseCancelling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Options;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public final class SoundEngine {
    private final Options options;
    private final Map<SoundInstance, Float> playing = new ConcurrentHashMap<>();

    SoundEngine(Options options) {
        this.options = options;
    }

    void play(SoundInstance sound) {
        playing.put(sound, calculateVolume(sound));
    }

    void refreshCategoryVolume(SoundSource source) {
        playing.replaceAll((sound, volume) -> sound.getSource() == source ? calculateVolume(sound) : volume);
    }

    private float calculateVolume(SoundInstance sound) {
        if (NoiseCancelling.silences(sound.getSource(), sound)) return 0F;
        return Math.max(0F, Math.min(1F, sound.getVolume() * options.getFinalSoundSourceVolume(sound.getSource())));
    }

    /** The volume a started sound plays at, or null when it was never started (host side). */
    public Float volumeOf(SoundInstance sound) {
        return playing.get(sound);
    }

    /** Every started sound (host side). */
    public java.util.Set<SoundInstance> started() {
        return playing.keySet();
    }

    /** Forgets every started sound (host side). */
    public void stopAll() {
        playing.clear();
    }
}
