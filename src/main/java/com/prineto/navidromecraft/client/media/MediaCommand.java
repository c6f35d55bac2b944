/*
 * Transport commands that every media service hands to its consumer.
 */
package com.prineto.navidromecraft.client.media;

/**
 * A transport command a media-key service received, independent of the
 * front-end: each service maps its own signals onto these.
 */
public enum MediaCommand {
    PLAY,
    PAUSE,
    PLAY_PAUSE,
    NEXT,
    PREVIOUS,
    STOP,
}
