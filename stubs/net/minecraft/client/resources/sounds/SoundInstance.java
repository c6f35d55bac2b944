// Stand-in for one game sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/**
 * This lacks the game's pitch, looping and attenuation getters.
 */
public interface SoundInstance {
    Identifier getIdentifier();

    SoundSource getSource();

    boolean isRelative();

    float getVolume();

    double getX();

    double getY();

    double getZ();

    enum Attenuation {
        NONE, LINEAR
    }
}
