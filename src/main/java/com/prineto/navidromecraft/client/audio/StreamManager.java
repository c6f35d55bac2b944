/*
 * Routes decoded plugin messages to per-stream players, keyed by stream id, and each frame turns
 * those players into mix, gain and HUD state. receive runs on the network thread and writes only
 * volatile fields and the concurrent player map. tick runs on the client thread: it drops finished
 * players, computes speaker mixes weighted by eased occlusion, reports stalls back to the plugin,
 * and publishes the snapshots that the HUD getters read. A stream opened at a station where
 * another is still draining is chained to it, so playback waits for the older one. reset stops
 * everything and returns all mirrored state to its defaults.
 */
package com.prineto.navidromecraft.client.audio;

import com.prineto.navidromecraft.client.NavidromeCraftClient;
import com.prineto.navidromecraft.client.media.NowPlaying;
import com.prineto.navidromecraft.client.net.ProtocolPayload;
import com.prineto.navidromecraft.client.ui.CoverArt;
import com.prineto.navidromecraft.client.ui.Lyrics;
import com.prineto.navidromecraft.protocol.Message;
import com.prineto.navidromecraft.protocol.MessageCodec;
import com.prineto.navidromecraft.protocol.SoundOcclusion;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of the plugin protocol: decodes audio streams, plays them (OpenAL), holds cover
 * art and lyrics, and mirrors the plugin's {@code :vol} and noise-canceling setting. Incoming
 * messages arrive on the network thread and are handled here; {@link #tick} runs on the client
 * thread each frame.
 */
public final class StreamManager {

    /**
     * Per speaker block, how open the line to the camera is, 0 (blocked) to 1 (clear), eased
     * toward its target each tick.
     */
    private final Map<Long, Float> openness = new HashMap<>();
    /** How far openness moves toward its target per tick, opening or closing. */
    private static final float OPENNESS_STEP = 0.2F;
    /** Bleed streams whose first speakers lie closer than this count as the same station. */
    private static final double BLEED_SAME_SOURCE_BLOCKS = 3.0;

    /**
     * Live players by stream id; concurrent because receive inserts and removes from the network
     * thread while tick iterates and removes finished players on the client thread.
     */
    private final Map<Integer, StreamPlayer> players = new ConcurrentHashMap<>();
    private final CoverArt covers = new CoverArt();
    private final Lyrics lyrics = new Lyrics();

    /** The plugin's :vol, as a 0-1 multiplier applied on top of the player's records volume. */
    private volatile float serverVolume = 1.0F;
    /**
     * Set only by NoiseCancel messages; tick passes it on only while headphones are worn.
     */
    private volatile boolean noiseCancelRequested;
    /**
     * Snapshot rebuilt by every tick, and null whenever no player exists; the getters only read
     * it.
     */
    private volatile NowPlaying headphonesNowPlaying;
    private volatile Position headphonesPosition;
    private volatile Heard heardTrack;
    /**
     * Starts and resets to NONE rather than null, so the remote getters can dereference it without
     * a check.
     */
    private volatile Message.RemoteStatus remote = Message.RemoteStatus.NONE;
    /** When the last RemoteStatus arrived, to interpolate between the plugin's updates. */
    private volatile long remoteReceivedAt;
    /**
     * Shared empty report, so the speaker and wearer getters return empty lists before any
     * PlayingMusic arrives and after reset.
     */
    private static final Message.PlayingMusic NO_MUSIC = new Message.PlayingMusic(List.of(), List.of());
    private volatile Message.PlayingMusic playingMusic = NO_MUSIC;

    /** Handles one message from the plugin. */
    public void receive(byte[] payload) {
        // A payload that fails to decode is logged and dropped; the players and mirrored state
        // stay as they were.
        Message message;
        try {
            message = MessageCodec.decode(payload);
        } catch (IOException decodeFailure) {
            NavidromeCraftClient.LOGGER.warn("Ignoring malformed NavidromeCraft message: {}", decodeFailure.getMessage());
            return;
        }
        switch (message) {
            case Message.Welcome welcome ->
                    NavidromeCraftClient.LOGGER.info("Connected to NavidromeCraft plugin {}", welcome.pluginVersion());
            // Clamped to 0-100 before scaling, e.g. 150 becomes 1.0 and -5 becomes 0.0.
            case Message.Volume volume -> serverVolume = Math.max(0, Math.min(100, volume.percent())) / 100.0F;
            case Message.NoiseCancel noiseCancel -> noiseCancelRequested = noiseCancel.enabled();
            case Message.StreamOpen open -> open(open);
            case Message.StreamData data -> {
                // Data for an unknown or already removed stream id is silently discarded, as are
                // layout and pause changes below.
                StreamPlayer player = players.get(data.streamId());
                if (player != null) player.offerPage(data.oggPage());
            }
            case Message.StreamLayout layout -> {
                StreamPlayer player = players.get(layout.streamId());
                if (player != null) player.setLayout(layout.speakers());
            }
            case Message.StreamPause pause -> {
                StreamPlayer player = players.get(pause.streamId());
                if (player != null) player.setPaused(pause.paused());
            }
            case Message.StreamEnd end -> {
                StreamPlayer player = players.get(end.streamId());
                // An end for an unknown id returns from receive, since nothing else in the switch
                // remains to run.
                if (player == null) return;
                // An immediate end removes the id at once, so later messages for it are ignored; a
                // normal end lets the player drain its queue, and tick removes it once it reports
                // finished.
                if (end.immediate()) {
                    players.remove(end.streamId());
                    player.stopNow();
                } else {
                    player.endOfData();
                }
            }
            // Client-to-server messages; nothing to do when they arrive here.
            case Message.Hello ignored -> {}
            case Message.Control ignored -> {}
            case Message.Stall ignored -> {}
            case Message.Seek ignored -> {}
            case Message.CoverRequest ignored -> {}
            // Cover and lyrics replies are handed over on the network thread as they arrive.
            case Message.Cover cover -> covers.accept(cover);
            case Message.LyricsRequest ignored -> {}
            case Message.Lyrics sent -> lyrics.accept(sent);
            case Message.RemoteStatus status -> {
                remote = status;
                // Stamped with the local clock so remotePosition can advance the reported position
                // between updates.
                remoteReceivedAt = System.currentTimeMillis();
            }
            case Message.PlayingMusic playing -> playingMusic = playing;
        }
    }

    /**
     * Starts a stream. A draining stream at the same station becomes its predecessor, which the
     * new one waits for before playing; a stream already open under the same id is stopped at once.
     */
    private void open(Message.StreamOpen open) {
        // When several draining players match, the last one the map iteration yields becomes the
        // predecessor.
        StreamPlayer predecessor = null;
        for (StreamPlayer player : players.values()) {
            if (player.isDraining() && sameStation(player, open)) predecessor = player;
        }
        StreamPlayer player = new StreamPlayer(open, predecessor);
        // The new player is put before the old one is stopped, so the id never maps to a stopped
        // player.
        StreamPlayer replaced = players.put(open.streamId(), player);
        if (replaced != null) replaced.stopNow();
        // Starts silent; the next tick sets its real gain from the records volume and :vol.
        player.setGain(0);
        player.start();
    }

    /** Whether {@code earlier} still broadcasts where {@code open} would: a shared speaker, a
     * nearby bleed speaker, or headphones following headphones. */
    private static boolean sameStation(StreamPlayer earlier, Message.StreamOpen open) {
        // A bleed stream can only match another bleed stream; mixing bleed and non-bleed never
        // counts as the same station.
        if (open.bleed() || earlier.open().bleed()) {
            // Bleed streams feed one speaker each: two starting within a few blocks of each other
            // are the same station.
            if (!open.bleed() || !earlier.open().bleed() || earlier.layout().isEmpty() || open.speakers().isEmpty()) return false;
            var a = earlier.layout().getFirst();
            var b = open.speakers().getFirst();
            double dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
            // Squared distance against the squared threshold avoids a square root; e.g. first
            // speakers at (0, 64, 0) and (2, 64, 2) give 8, under 9, so they match.
            return dx * dx + dy * dy + dz * dz < BLEED_SAME_SOURCE_BLOCKS * BLEED_SAME_SOURCE_BLOCKS;
        }
        // A positional stream matches when any earlier speaker sits at exactly the same
        // coordinates as any new one.
        if (open.positional() && !earlier.layout().isEmpty()) {
            for (var old : earlier.layout()) {
                for (var speaker : open.speakers()) {
                    if (old.x() == speaker.x() && old.y() == speaker.y() && old.z() == speaker.z()) return true;
                }
            }
            return false;
        }
        // A headphones stream matches an earlier one with no layout; a positional open against an
        // empty earlier layout falls through to here and gets false.
        return !open.positional() && earlier.layout().isEmpty();
    }

    /** This speaker's openness toward the camera, eased toward 0 while vibration-occluding blocks
     * lie in between (see {@link SoundOcclusion}) and toward 1 otherwise. */
    private float openness(Minecraft client, Message.Speaker speaker, Vec3 camera) {
        // Without a loaded level nothing counts as blocked, so every speaker eases toward fully
        // open.
        boolean blocked = client.level != null
                && SoundOcclusion.blocked(speaker.x(), speaker.y(), speaker.z(),
                        camera.x, camera.y, camera.z,
                        (x, y, z) -> client.level.getBlockState(new BlockPos(x, y, z))
                                .is(BlockTags.OCCLUDES_VIBRATION_SIGNALS));
        // Keyed by the speaker's block, so speakers in one block share a single eased value.
        long key = BlockPos.asLong(
                (int) Math.floor(speaker.x()), (int) Math.floor(speaker.y()), (int) Math.floor(speaker.z()));
        // A speaker seen for the first time starts at its target, so it neither fades in nor fades
        // out on first sight.
        float current = openness.getOrDefault(key, blocked ? 0F : 1F);
        float target = blocked ? 0F : 1F;
        // The step is clamped both ways; e.g. from 1.0 toward 0 it goes 0.8, 0.6, 0.4, 0.2, 0 over
        // five calls.
        // Within one step (give or take float error) the target is taken exactly, so no sliver of
        // sound is left after the fifth step.
        current = Math.abs(target - current) <= OPENNESS_STEP + 1e-4F ? target
                : current + Math.copySign(OPENNESS_STEP, target - current);
        openness.put(key, current);
        return current;
    }

    /** Per-frame: updates each player's mix and volume for the camera position and the HUD state. */
    public void tick(Minecraft client) {
        // Clearing restarts every speaker at its current target on the next call, which can skip
        // an easing in progress.
        if (openness.size() > 512) openness.clear(); // roaming would fill this without end
        // With no players, the snapshots go null and noise canceling is applied with nothing
        // audible.
        if (players.isEmpty()) {
            openness.clear();
            // Nothing streams, so nothing is audible.
            NoiseCancelling.apply(client,
                    noiseCancelRequested && WornHeadphones.worn(client), false);
            headphonesNowPlaying = null;
            headphonesPosition = null;
            heardTrack = null;
            return;
        }
        boolean playingAudibly = false;
        StreamPlayer heard = null;
        // The loudest positional, non-bleed stream that is not draining.
        StreamPlayer loudestSpeaker = null;
        float loudestGain = 0f;
        // Speakers follow the records volume; headphones scale it by the server's :vol.
        float base = client.options.getFinalSoundSourceVolume(SoundSource.RECORDS);
        // E.g. records at 0.8 and :vol at 50 give headphones 0.4, while speakers stay at 0.8.
        float volume = base * serverVolume;
        // Read once per tick, so every speaker mix and the nearest-speaker search use the same
        // camera position.
        Vec3 camera = client.gameRenderer.mainCamera().position();
        // Finished players are dropped here.
        for (Iterator<StreamPlayer> iterator = players.values().iterator(); iterator.hasNext();) {
            // Removal goes through the iterator, which the concurrent map allows while receive
            // adds players alongside.
            StreamPlayer player = iterator.next();
            if (player.isFinished()) {
                iterator.remove();
                continue;
            }
            var open = player.open();
            // A non-draining headphones player always replaces the heard one; a draining player is
            // taken only while none is heard yet.
            if (!open.positional()) {
                playingAudibly |= !player.isPaused();
                // A draining predecessor gives way to the stream that follows it.
                if (heard == null || !player.isDraining()) heard = player;
            }
            // The count is taken and reset every tick; one Stall message goes out whatever the
            // count, and when the channel cannot send, the taken count is discarded.
            int stalls = player.takeStalls();
            if (stalls > 0 && ClientPlayNetworking.canSend(ProtocolPayload.TYPE)) {
                ClientPlayNetworking.send(new ProtocolPayload(MessageCodec.encode(new Message.Stall(open.streamId()))));
            }
            if (open.positional()) {
                // Each speaker's eased openness is supplied through the callback, so the openness
                // map advances while the mix is computed.
                SpeakerMix.Slot[] mix = SpeakerMix.compute(player.layout(),
                        camera.x, camera.y, camera.z,
                        speaker -> openness(client, speaker, camera));
                player.setSpeakerMix(mix);
                // Bleed streams do not count as audible music.
                float peak = 0f;
                // The peak is the loudest slot, so a stream counts as audible if any one speaker
                // is heard.
                for (SpeakerMix.Slot slot : mix) peak = Math.max(peak, slot.gain());
                playingAudibly |= peak > 0 && !player.isPaused() && !open.bleed();
                // The loudest living speaker names the music the wearer is hearing right now.
                if (!open.bleed() && peak > loudestGain && !player.isDraining()) {
                    loudestGain = peak;
                    loudestSpeaker = player;
                }
            }
            // Set every tick, so changes to the records volume or :vol reach the player within a
            // frame.
            player.setGain(open.positional() ? base : volume);
        }
        // Runs after the loop, so the audible flag covers every unpaused headphones stream and
        // every audible, unpaused, non-bleed speaker stream.
        NoiseCancelling.apply(client,
                noiseCancelRequested && WornHeadphones.worn(client), playingAudibly);
        // Scrubber position of the headphones stream.
        headphonesPosition = heard == null ? null
                : new Position(heard.open().coverId(), heard.positionMillis(),
                        heard.open().durationSeconds() * 1000L);
        // The headphones stream names the track unless it is paused while a speaker plays; then
        // the loudest speaker does.
        StreamPlayer sung = heard != null && (!heard.isPaused() || loudestSpeaker == null) ? heard : loudestSpeaker;
        // For a headphones stream the speaker is whatever nearestSpeaker finds in its layout,
        // which is null for an empty one.
        heardTrack = sung == null ? null : new Heard(sung.open().trackId(),
                sung.positionMillis(), sung.open().title(), sung.open().artist(),
                nearestSpeaker(sung.layout(), camera));
        // Built from the same heard player as the scrubber position, so title and position always
        // describe one stream.
        headphonesNowPlaying = heard == null ? null : new NowPlaying(
                heard.open().title(), heard.open().artist(), heard.open().album(),
                heard.open().durationSeconds(), heard.isPaused());
    }

    /** A track's cover, position and length, for the HUD scrubber. */
    public record Position(String coverId, long positionMillis, long durationMillis) {}

    /** Position of the current headphones stream, or null. */
    public Position headphonesPosition() {
        return headphonesPosition;
    }

    /** The track the listener hears, and the speaker nearest them playing it (null for headphones). */
    public record Heard(String trackId, long positionMillis, String title, String artist, Vec3 speaker) {
        /** "Artist - Title", or just the title when the artist is unknown. */
        public String label() {
            // E.g. an empty artist with title "Song" gives "Song", and "A" with "Song" gives "A -
            // Song".
            return artist == null || artist.isEmpty() ? title : artist + " - " + title;
        }
    }

    /** The track the listener is hearing, or null when nothing streams. */
    public Heard heardTrack() {
        return heardTrack;
    }

    /** The speaker blocks the plugin last reported as playing. */
    public List<Message.SpeakerBlock> playingSpeakers() {
        return playingMusic.speakers();
    }

    /** The loud wearers the plugin last reported. */
    public List<Integer> loudWearers() {
        return playingMusic.loudWearers();
    }

    /** Whether the plugin reports a remote. */
    public boolean hasRemote() {
        return remote.present();
    }

    /** The remote's label, shown beside the HUD cover. */
    public String remoteLabel() {
        return remote.label();
    }

    /**
     * The remote's song, shown as paused when the remote is paused or not playing; null without a
     * remote or a title.
     */
    public NowPlaying remoteNowPlaying() {
        // Reads the volatile once, so every field comes from the same report even if a new one
        // arrives meanwhile.
        Message.RemoteStatus status = remote;
        // An empty title counts as no song, so the HUD shows nothing rather than a blank entry.
        if (!status.present() || status.title().isEmpty()) return null;
        return new NowPlaying(status.title(), status.artist(), status.album(),
                status.durationSeconds(), status.paused() || !status.playing());
    }

    /** Where the remote's song is, for the scrubber: the position it reported, carried by the
     * local clock while it plays between the plugin's updates. */
    public Position remotePosition() {
        Message.RemoteStatus status = remote;
        if (!status.present() || status.title().isEmpty()) return null;
        long position = status.positionMillis();
        if (status.playing() && !status.paused()) {
            // E.g. 10,000 ms reported 2,500 ms ago while playing gives 12,500 ms; a paused or
            // stopped remote keeps its reported value.
            position += System.currentTimeMillis() - remoteReceivedAt;
        }
        // A zero duration leaves the position unclamped, since there is no end to hold it to.
        long duration = status.durationSeconds() * 1000L;
        // Never run the bar past its end on a late update.
        return new Position(status.coverId(),
                duration > 0 ? Math.min(position, duration) : position, duration);
    }

    /** The speaker nearest the camera, or null for an empty layout. */
    private static Vec3 nearestSpeaker(List<Message.Speaker> layout, Vec3 camera) {
        Vec3 nearest = null;
        // Starts at Double.MAX_VALUE so the first speaker always wins; on a tie the earlier
        // speaker is kept.
        double best = Double.MAX_VALUE;
        for (var speaker : layout) {
            Vec3 at = new Vec3(speaker.x(), speaker.y(), speaker.z());
            double distance = at.distanceToSqr(camera);
            if (distance < best) {
                best = distance;
                nearest = at;
            }
        }
        return nearest;
    }

    public Lyrics lyrics() {
        return lyrics;
    }

    public CoverArt covers() {
        return covers;
    }

    /** The plugin's {@code :vol}, 0-100, as last received; 100 until a Volume message arrives. */
    public int volumePercent() {
        // E.g. 0.37 reports 37; rounding absorbs float error from the divide by 100 in receive.
        return Math.round(serverVolume * 100);
    }

    /** Whether the plugin has asked this client to enable noise canceling. */
    public boolean noiseCancelRequested() {
        return noiseCancelRequested;
    }

    /** The now-playing info for the current headphones stream, or null when none is playing. */
    public NowPlaying headphonesNowPlaying() {
        return headphonesNowPlaying;
    }

    /** Stops and forgets every stream, clears the caches, and restores full volume. */
    public void reset() {
        // Players are only flagged here; each one's own thread closes its output and marks itself
        // finished.
        for (StreamPlayer player : players.values()) player.stopNow();
        // Cleared right away, so messages for old stream ids are ignored from now on.
        players.clear();
        serverVolume = 1.0F;
        noiseCancelRequested = false;
        headphonesNowPlaying = null;
        headphonesPosition = null;
        heardTrack = null;
        remote = Message.RemoteStatus.NONE;
        playingMusic = NO_MUSIC;
        // The cover and lyrics caches are cleared on the client thread through the game's
        // executor, not on the calling thread.
        Minecraft.getInstance().execute(() -> {
            covers.reset();
            lyrics.reset();
        });
    }
}
