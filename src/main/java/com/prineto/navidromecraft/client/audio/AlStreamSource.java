/*
 * Wraps one OpenAL source that streams PCM through a queue of buffers, with either a world
 * position or a position fixed at the listener. ensure must succeed before any call that uses the
 * source id. It recreates the source whenever the current OpenAL context differs from the one that
 * made it. queue and reclaim track how many frames each queued buffer holds, so queuedFrames
 * reports buffered audio, and processed buffers are recycled for later queue calls. close deletes
 * ids only inside the context that owns them; otherwise it just forgets them.
 */
package com.prineto.navidromecraft.client.audio;

import com.prineto.navidromecraft.protocol.Protocol;

import java.nio.ShortBuffer;
import java.util.ArrayDeque;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;

/**
 * One queued OpenAL source, either positional or listener-relative. It plays what is
 * queued on it. Contexts are remembered so a vanished context forgets ids instead of
 * deleting dangling ones.
 */
final class AlStreamSource implements StreamOutput {
  private final boolean positional;
  private float x;
  private float y;
  private float z;
  /**
   * One entry per buffer queued on the source, in queue order, holding that buffer's frame count;
   * reclaim pops from the front as OpenAL finishes buffers.
   */
  private final ArrayDeque<Integer> queuedFrameCounts = new ArrayDeque<>();
  private final ArrayDeque<Integer> freeBuffers = new ArrayDeque<>();
  /**
   * Direct buffer reused for every upload; queue replaces it when a chunk needs more samples.
   */
  private ShortBuffer scratch = BufferUtils.createShortBuffer(9600);
  private long context;
  private int source;
  private long queuedFrames;

  AlStreamSource(boolean positional) {
    this.positional = positional;
  }

  int id() {
    return source;
  }

  /** Tune a positional source, touching OpenAL only when the position moved. */
  void setPosition(float newX, float newY, float newZ) {
    // Coordinates are cached even while no source exists, so ensure later creates the source at
    // the last requested position.
    if (newX != x || newY != y || newZ != z) {
      x = newX;
      y = newY;
      z = newZ;
      AL10.alSource3f(source, AL10.AL_POSITION, x, y, z);
    }
  }

  @Override
  public boolean ensure() {
    long current = ALC10.alcGetCurrentContext();
    // No current context means there is nothing to play on; the stale ids are dropped without
    // being deleted.
    if (current == 0L) {
      forget();
      return false;
    }
    if (current == context && source != 0) return true;
    forget();
    // Clears any pending error first, so the check after alGenSources sees only that call's
    // result.
    AL10.alGetError();
    int created = AL10.alGenSources();
    if (AL10.alGetError() != AL10.AL_NO_ERROR || created == 0) return false;
    context = current;
    source = created;
    AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_FALSE);
    // A rolloff factor of zero turns off OpenAL's distance attenuation, so loudness comes only
    // from the gain set through setGain.
    AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0.0F);
    // Non-positional sources are relative to the listener at the origin, so they sound at the
    // listener's head.
    AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, positional ? AL10.AL_FALSE : AL10.AL_TRUE);
    AL10.alSource3f(
        source,
        AL10.AL_POSITION,
        positional ? x : 0.0F,
        positional ? y : 0.0F,
        positional ? z : 0.0F);
    return true;
  }

  @Override
  public void forget() {
    context = 0L;
    source = 0;
    queuedFrames = 0L;
    queuedFrameCounts.clear();
    freeBuffers.clear();
  }

  @Override
  public void reclaim() {
    int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
    // Bounded by the tracked queue as well, so the count can never go negative and no buffer is
    // unqueued that this object did not record.
    for (int i = 0; i < processed && !queuedFrameCounts.isEmpty(); i++) {
      freeBuffers.add(AL10.alSourceUnqueueBuffers(source));
      queuedFrames -= queuedFrameCounts.removeFirst();
    }
  }

  @Override
  public void queue(short[] pcm, int frames, int channels) {
    // pcm must hold at least frames times channels samples. For example, 960 stereo frames copy
    // 1920 shorts.
    int samples = frames * channels;
    if (scratch.capacity() < samples) {
      scratch = BufferUtils.createShortBuffer(samples);
    }
    scratch.clear();
    scratch.put(pcm, 0, samples).flip();
    Integer buffer = freeBuffers.pollFirst();
    // A new OpenAL buffer is created only when no processed buffer is waiting for reuse.
    if (buffer == null) buffer = AL10.alGenBuffers();
    AL10.alBufferData(
        buffer, channels == 2 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16, scratch,
        Protocol.SAMPLE_RATE);
    AL10.alSourceQueueBuffers(source, buffer);
    queuedFrameCounts.addLast(frames);
    queuedFrames += frames;
  }

  @Override
  public int queuedBuffers() {
    return queuedFrameCounts.size();
  }

  @Override
  public long queuedFrames() {
    return queuedFrames;
  }

  @Override
  public int state() {
    return AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
  }

  @Override
  public void play() {
    AL10.alSourcePlay(source);
  }

  @Override
  public void pause() {
    AL10.alSourcePause(source);
  }

  @Override
  public void setGain(float gain) {
    // Gain is clamped to 0 through 1, so callers may pass products that overshoot either end.
    AL10.alSourcef(source, AL10.AL_GAIN, Math.max(0.0F, Math.min(1.0F, gain)));
  }

  @Override
  public void close() {
    try {
      // only delete ids that belong to the current context
      if (source != 0 && ALC10.alcGetCurrentContext() == context) {
        AL10.alSourceStop(source);
        // Stopping marks every queued buffer as processed, so reclaim moves them into freeBuffers
        // to be deleted before the buffer queue is detached.
        reclaim();
        AL10.alSourcei(source, AL10.AL_BUFFER, 0);
        AL10.alDeleteSources(source);
        for (int buffer : freeBuffers) AL10.alDeleteBuffers(buffer);
      }
    } catch (RuntimeException ignored) {
      // context already gone
    }
    forget();
  }
}
