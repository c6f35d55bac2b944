/*
 * Playback target that a StreamPlayer drives, letting a single OpenAL source and a speaker array
 * take the same queue, state and gain calls. The player calls ensure before each round, and after
 * a runtime failure it calls forget and tries ensure again.
 */
package com.prineto.navidromecraft.client.audio;

/**
 * Where a stream's PCM is played: one OpenAL source, or a speaker array. The player queues chunks
 * only while {@link #ensure} is true.
 */
interface StreamOutput {
    /** Whether the output exists and is usable, creating it when needed. */
    boolean ensure();

    /**
     * Called by the player after a runtime failure; its next loop calls ensure again.
     */
    void forget();

    /** Takes back played buffers. */
    void reclaim();

    /** Queues a chunk of interleaved PCM. */
    void queue(short[] pcm, int frames, int channels);

    /**
     * The player stops queueing at its cap, and treats zero with nothing pending as the end of
     * playback.
     */
    int queuedBuffers();

    /** Frames queued but not yet played. */
    long queuedFrames();

    /** The OpenAL source state. */
    int state();

    /** Starts or resumes playback. */
    void play();

    /** Pauses playback. */
    void pause();

    /** Volume for the whole stream. */
    void setGain(float gain);

    /** Close whatever is open. */
    void close();
}
