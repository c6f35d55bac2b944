/*
 * Common interface for platform media integrations. start chooses WindowsMediaKeys or MprisService
 * from the os.name property and hands it the consumer of MediaCommand values. Callers then publish
 * NowPlaying data and close the service.
 */
package com.prineto.navidromecraft.client.media;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * The desktop-side surface every transport front-end shares: the MPRIS2
 * service and the Windows media keys. {@link #start} picks the front-end
 * suited to the platform the client runs on, and degrades silently rather
 * than crash when that front-end cannot start.
 */
public interface DesktopMediaControls extends AutoCloseable {
    /** Starts a service for this platform; {@code null} when it cannot start. */
    static DesktopMediaControls start(Consumer<MediaCommand> commands) {
        try {
            return isWindows(System.getProperty("os.name"))
                    ? WindowsMediaKeys.start(commands)
                    : MprisService.start(commands);
        } catch (Throwable t) {
            // Media integration is optional; its failure must never take the client down.
            return null;
        }
    }

    /** A "windows" prefix matches every version reported, e.g. "Windows 11". */
    static boolean isWindows(String osName) {
        return osName != null && osName.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    void publish(NowPlaying nowPlaying);

    @Override
    void close();
}
