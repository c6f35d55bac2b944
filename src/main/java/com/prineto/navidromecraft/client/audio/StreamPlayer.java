/*
 * Each player owns a daemon thread that loops every 10ms: it decodes pages handed over by the
 * network thread into PCM, cuts them into 100ms chunks, queues those to its output, and starts,
 * pauses or resumes playback. Control flags, mix, gain and layout are volatile fields set from
 * other threads and read by the loop. The loop ends on stopNow, on too many decode errors, or once
 * the data has ended and everything has drained; the finally block then closes the output and sets
 * finished. A predecessor holds back playback until it finishes or 3s pass.
 */
package com.prineto.navidromecraft.client.audio;

import com.prineto.navidromecraft.client.NavidromeCraftClient;
import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.OggPage;

import io.github.jaredmdobson.concentus.OpusException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.openal.AL10;

/**
 * Decodes one Opus/Ogg stream and plays it, either as a single OpenAL source (headphones) or
 * through a speaker array (see {@link SpeakerArray}).
 * <p>
 * Threading: the network callback only hands over raw pages; decoding, queueing and playback
 * control all run in this player's own thread, once per 10ms loop.
 * </p>
 */
final class StreamPlayer implements Runnable {

    /**
     * Opus output rate, used to convert between milliseconds and frames.
     */
    private static final long SAMPLE_RATE = 48000L;
    private static final int CHUNK_FRAMES = 4800; // 100ms at 48 kHz: queue granularity
    /** Frames queued before playback begins (0.3s at 48 kHz). */
    private static final int START_FRAMES = 14400;
    /**
     * Cap on buffers queued to the output at once: 30 chunks of 100ms keep about 3s ahead.
     */
    private static final int MAX_QUEUED_BUFFERS = 30;
    /** Pages waiting to be decoded beyond this many are dropped. */
    private static final int MAX_WAITING_PAGES = 400;
    /**
     * Decode failures tolerated before the stream stops itself; only the first is logged.
     */
    private static final int MAX_DECODE_ERRORS = 20;
    /** Longest playback waits for a predecessor still draining before it starts anyway. */
    private static final long PREDECESSOR_WAIT_MILLIS = 3000L;
    private static final long LOOP_SLEEP_MILLIS = 10L;

    /**
     * Interleaved PCM, where frames counts per channel, so pcm holds frames times channels
     * samples.
     */
    private record Chunk(short[] pcm, int frames, int channels) {}

    private final Message.StreamOpen open;
    private final StreamPlayer predecessor;
    /**
     * Raw pages from the network thread; the only data handed between that thread and the player
     * loop.
     */
    private final ConcurrentLinkedQueue<byte[]> pages = new ConcurrentLinkedQueue<>();
    private volatile boolean dataEnded;
    private volatile boolean stopNow;
    private volatile boolean paused;
    private volatile boolean finished;
    private volatile float gain;
    private final AtomicInteger stalls = new AtomicInteger();
    /**
     * Written by the loop from played frames and read by the client thread through
     * positionMillis().
     */
    private volatile long positionMillis;

    /** Where the audio goes: a single source or a speaker array. */
    private final StreamOutput output;
    /**
     * Positional streams play through a speaker array, which then also serves as the output.
     */
    private final SpeakerArray speakers; // set for streams with speakers; mixed per tick
    /**
     * Written by tick on the client thread; the loop applies the latest one on each pump.
     */
    private volatile SpeakerMix.Slot[] speakerMix;
    private volatile List<Message.Speaker> layout;

    private final OpusPageDecoder decoder;
    /**
     * From here down, state is touched only by the player's own thread, so it needs no
     * synchronization.
     */
    private final ArrayDeque<Chunk> pending = new ArrayDeque<>();
    /**
     * Decoded frames not yet filling a whole chunk; carryFrames counts how many are valid.
     */
    private short[] carry = new short[0];
    private int carryFrames;
    private int decodeErrors;
    private long predecessorDeadline;
    private boolean alFailureLogged;
    private boolean playing;
    private long framesQueued;

    StreamPlayer(Message.StreamOpen open, StreamPlayer predecessor) {
        this.open = open;
        this.predecessor = predecessor;
        // The decoder starts at the stream's opening position, in samples.
        this.decoder = new OpusPageDecoder(open.positionMillis() * SAMPLE_RATE / 1000L, false);
        this.layout = open.speakers();
        this.speakers = open.positional() ? new SpeakerArray() : null;
        this.output = speakers != null ? speakers : new AlStreamSource(false);
    }

    Message.StreamOpen open() {
        return open;
    }

    void start() {
        Thread thread = new Thread(this, "NavidromeCraft audio " + open.streamId());
        // Daemon, so a lingering audio thread does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    /** Handed straight off by the protocol receiving thread. Pages beyond the limit are dropped
     * rather than held indefinitely. */
    void offerPage(byte[] page) {
        if (pages.size() < MAX_WAITING_PAGES) pages.add(page);
    }

    void endOfData() {
        dataEnded = true;
    }

    void stopNow() {
        stopNow = true;
    }

    void setPaused(boolean pause) {
        this.paused = pause;
    }

    List<Message.Speaker> layout() {
        return layout;
    }

    void setLayout(List<Message.Speaker> speakers) {
        this.layout = speakers;
    }

    void setSpeakerMix(SpeakerMix.Slot[] slots) {
        this.speakerMix = slots;
    }

    void setGain(float value) {
        this.gain = value;
    }

    /** Playback position in milliseconds into the track, never before the stream's start position. */
    long positionMillis() {
        // Before the first pump writes a position it is 0, so the max reports the opening position
        // instead.
        return Math.max(positionMillis, open.positionMillis());
    }

    boolean isPaused() {
        return paused;
    }

    boolean isDraining() {
        // True from the end of data until the loop exits, as long as no stop was asked for.
        return dataEnded && !finished && !stopNow;
    }

    boolean isFinished() {
        return finished;
    }

    /** Playback stalls since the last call; the manager reports them to the plugin. */
    int takeStalls() {
        // getAndSet counts each stall exactly once, even while the loop keeps incrementing.
        return stalls.getAndSet(0);
    }

    @Override
    public void run() {
        try {
            while (!stopNow) {
                decodeWaitingPages();
                boolean synced = pump();
                // This is the only normal exit: data ended, nothing pending or queued, and no
                // pages waiting.
                if (dataEnded && synced && pages.isEmpty()) break;
                Thread.sleep(LOOP_SLEEP_MILLIS);
            }
        } catch (InterruptedException ignored) {
            // shutdown
        } finally {
            output.close();
            // finished is set only after the output is closed, so tick drops the player once its
            // audio is released.
            finished = true;
        }
    }

    private void decodeWaitingPages() {
        byte[] raw;
        while ((raw = pages.poll()) != null) {
            try {
                emit(decoder.decode(OggPage.parse(raw)));
            } catch (IOException | OpusException | RuntimeException exception) {
                if (++decodeErrors == 1) {
                    NavidromeCraftClient.LOGGER.warn("Could not decode audio for \"{}\": {}",
                            open.title(), exception.toString());
                }
                // At 20 errors stopNow ends the run loop, leaving any remaining pages unread.
                if (decodeErrors >= MAX_DECODE_ERRORS) {
                    stopNow = true;
                    return;
                }
            }
        }
        // The partial last chunk is flushed only after the data has ended and every page is
        // decoded, so it is always the final chunk.
        if (dataEnded && pages.isEmpty() && carryFrames > 0) flushCarry();
    }

    /** Cuts decoded PCM into uniform {@link #CHUNK_FRAMES}-frame chunks, carrying the remainder
     * over to the next page. */
    private void emit(short[] pcm) {
        int channels = decoder.outputChannels();
        // E.g. 1,920 stereo samples are 960 frames; an empty decode adds nothing.
        int frames = pcm.length / channels;
        if (frames == 0) return;
        int needed = (carryFrames + frames) * channels;
        if (carry.length < needed) {
            // Grows to at least two chunks' worth, so small pages do not force a copy on every
            // call.
            carry = Arrays.copyOf(carry, Math.max(needed, CHUNK_FRAMES * channels * 2));
        }
        System.arraycopy(pcm, 0, carry, carryFrames * channels, pcm.length);
        carryFrames += frames;
        int consumed = 0;
        // E.g. 2,000 carried plus 3,000 new makes 5,000: one 4,800-frame chunk is cut and 200
        // frames shift to the front.
        while (carryFrames - consumed >= CHUNK_FRAMES) {
            pending.add(new Chunk(Arrays.copyOfRange(carry, consumed * channels,
                    (consumed + CHUNK_FRAMES) * channels), CHUNK_FRAMES, channels));
            consumed += CHUNK_FRAMES;
        }
        if (consumed > 0) {
            System.arraycopy(carry, consumed * channels, carry, 0, (carryFrames - consumed) * channels);
            carryFrames -= consumed;
        }
    }

    private void flushCarry() {
        int channels = decoder.outputChannels();
        // The last chunk can be shorter than CHUNK_FRAMES; its real frame count travels with it.
        pending.add(new Chunk(Arrays.copyOf(carry, carryFrames * channels), carryFrames, channels));
        carryFrames = 0;
    }

    /** Queues decoded chunks, updates position, mix and gain, and starts, resumes or pauses
     * playback. Returns whether nothing remains pending or queued (the end-of-stream check). */
    private boolean pump() {
        try {
            if (!output.ensure()) {
                // No output: keep the backlog bounded meanwhile.
                while (pending.size() > MAX_QUEUED_BUFFERS * 2) pending.removeFirst();
                return pending.isEmpty();
            }
            // Reclaiming first frees played buffers, so the count below reflects room actually
            // available.
            output.reclaim();
            while (!pending.isEmpty() && output.queuedBuffers() < MAX_QUEUED_BUFFERS) {
                Chunk chunk = pending.removeFirst();
                output.queue(chunk.pcm(), chunk.frames(), chunk.channels());
                framesQueued += chunk.frames();
            }

            // Position from the frames played so far; the max keeps it from going negative.
            positionMillis = open.positionMillis()
                    + Math.max(0L, framesQueued - output.queuedFrames()) * 1000L / SAMPLE_RATE;
            SpeakerMix.Slot[] mix = speakerMix;
            if (speakers != null && mix != null) speakers.setMix(mix);
            output.setGain(gain);

            int state = output.state();
            // Only a stop after this player started counts, and only while more data is expected;
            // running out at the true end is not a stall.
            if (playing && state == AL10.AL_STOPPED) {
                // Ran dry before the data ended: the network starved us.
                playing = false;
                if (!dataEnded) stalls.incrementAndGet();
            }
            if (!paused && predecessorDone()) {
                // Resume a paused source; start a stopped one once enough is queued or the data
                // has ended.
                if (state == AL10.AL_PAUSED) {
                    output.play();
                } else if (state != AL10.AL_PLAYING && output.queuedFrames() > 0
                        && (output.queuedFrames() >= START_FRAMES || dataEnded)) {
                    output.play();
                    playing = true;
                }
            } else if (state == AL10.AL_PLAYING) {
                // Paused, or still waiting for the predecessor.
                output.pause();
            }
            // Both must be empty; queued buffers still playing keep the stream alive.
            return pending.isEmpty() && output.queuedBuffers() == 0;
        } catch (RuntimeException exception) {
            if (!alFailureLogged) {
                alFailureLogged = true;
                NavidromeCraftClient.LOGGER.warn("OpenAL playback interrupted, retrying: {}", exception.toString());
            }
            // forget drops the output so the next loop's ensure rebuilds it; returning false keeps
            // run from treating the stream as drained.
            output.forget();
            return false;
        }
    }

    /** A crossfade overlap waits for the draining predecessor, up to the deadline. */
    private boolean predecessorDone() {
        if (predecessor == null || predecessor.isFinished()) return true;
        long now = System.currentTimeMillis();
        // The deadline is set on the first unpaused loop that finds the predecessor still running,
        // so the 3s count from then, not from open.
        if (predecessorDeadline == 0L) predecessorDeadline = now + PREDECESSOR_WAIT_MILLIS;
        return now >= predecessorDeadline;
    }
}
