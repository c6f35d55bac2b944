// Stand-in for the game's sound manager: it opens the default OpenAL device and makes a context
// current and places the listener at the camera each tick, as the game's sound engine does, and
// goes on silent when there is no device. Game sounds themselves are only tracked by the stand-in
// engine, never mixed.
package net.minecraft.client.sounds;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

import net.minecraft.client.Options;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class SoundManager {
    private final SoundEngine engine;
    private final GameRenderer renderer;
    private long device;
    private long context;

    public SoundManager(Options options, GameRenderer renderer) {
        this.engine = new SoundEngine(options);
        this.renderer = renderer;
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device != 0L) {
                ALCCapabilities capabilities = ALC.createCapabilities(device);
                context = ALC10.alcCreateContext(device, (IntBuffer) null);
                ALC10.alcMakeContextCurrent(context);
                AL.createCapabilities(capabilities);
            }
        } catch (Throwable noAudio) {
            device = 0L;
            context = 0L;
        }
    }

    /** Whether an OpenAL device was opened. */
    public boolean hasDevice() {
        return context != 0L;
    }

    public void play(SoundInstance sound) {
        engine.play(sound);
    }

    public void refreshCategoryVolume(SoundSource source) {
        engine.refreshCategoryVolume(source);
    }

    public SoundEngine getSoundEngine() {
        return engine;
    }

    public ListenerTransform getListenerTransform() {
        return new ListenerTransform(renderer.mainCamera().position());
    }

    /** Places OpenAL's listener at the camera, as the game's sound engine does. */
    public void moveListener() {
        if (!hasDevice()) return;
        Vec3 camera = renderer.mainCamera().position();
        AL10.alListener3f(AL10.AL_POSITION, (float) camera.x, (float) camera.y, (float) camera.z);
    }

    /** Closes the context and the device. */
    public void destroy() {
        if (context == 0L) return;
        ALC10.alcMakeContextCurrent(0L);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        context = 0L;
        device = 0L;
    }

    public record ListenerTransform(Vec3 position) {}
}
