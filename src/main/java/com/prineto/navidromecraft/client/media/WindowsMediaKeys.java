/*
 * The Windows front-end of the desktop media controls. start runs a daemon thread with its own
 * message loop, reached through JNA; the keyboard's media keys are registered there as system-wide
 * hot keys, and each WM_HOTKEY becomes a MediaCommand for the consumer. Like MprisService with its
 * bus name, the keys are claimed only while something is published and given back on a null
 * publish, so other players keep them while the mod plays nothing. Hot keys belong to the thread
 * that registered them, so publish and close post messages to that thread instead of calling
 * User32 themselves.
 */
package com.prineto.navidromecraft.client.media;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The keyboard's media keys on Windows, taken system-wide while the mod plays. */
final class WindowsMediaKeys implements DesktopMediaControls {
    private static final System.Logger LOG = System.getLogger(WindowsMediaKeys.class.getName());
    private static final long START_TIMEOUT_MILLIS = 3_000L;

    private static final int WM_HOTKEY = 0x0312;
    private static final int WM_QUIT = 0x0012;
    private static final int WM_APP = 0x8000;
    /** Posted to the loop thread: register the keys, or unregister them. */
    private static final int CLAIM = WM_APP + 1;
    private static final int RELEASE = WM_APP + 2;
    private static final int PM_NOREMOVE = 0x0000;
    /** Ignore the key's auto-repeat while it is held. */
    private static final int MOD_NOREPEAT = 0x4000;

    /** Virtual key codes of the media keys; each key's hot key id is its index here. */
    private static final int[] KEYS = {0xB3, 0xB0, 0xB1, 0xB2};
    private static final MediaCommand[] COMMANDS = {
        MediaCommand.PLAY_PAUSE, MediaCommand.NEXT, MediaCommand.PREVIOUS, MediaCommand.STOP,
    };

    private final Consumer<MediaCommand> onCommand;
    private final CountDownLatch ready = new CountDownLatch(1);
    private final Thread loop;
    private volatile int threadId;
    /** Whether the keys are wanted: set by publish, read only to post changes. */
    private boolean claimed;

    private WindowsMediaKeys(Consumer<MediaCommand> onCommand) {
        this.onCommand = onCommand;
        loop = new Thread(this::run, "NavidromeCraft-MediaKeys");
        loop.setDaemon(true);
    }

    /** Starts the key thread; null when the Windows API cannot be reached. */
    static WindowsMediaKeys start(Consumer<MediaCommand> onCommand) {
        try {
            // Loading the libraries first fails fast, on this thread, where Windows is absent.
            Kernel32 kernel = Kernel32.INSTANCE;
            User32 user = User32.INSTANCE;
            if (kernel == null || user == null) return null;
            WindowsMediaKeys keys = new WindowsMediaKeys(onCommand);
            keys.loop.start();
            if (keys.ready.await(START_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS) && keys.threadId != 0) {
                return keys;
            }
            keys.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            LOG.log(System.Logger.Level.DEBUG, "media keys unavailable", t);
        }
        return null;
    }

    @Override
    public synchronized void publish(NowPlaying nowPlaying) {
        boolean wanted = nowPlaying != null;
        if (wanted == claimed) return;
        claimed = wanted;
        post(wanted ? CLAIM : RELEASE);
    }

    @Override
    public void close() {
        // Ending the loop gives the keys back on its way out.
        post(WM_QUIT);
        if (Thread.currentThread() != loop && loop.isAlive()) {
            try {
                loop.join(1_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void post(int message) {
        if (threadId != 0) {
            User32.INSTANCE.PostThreadMessage(threadId, message, new WinDef.WPARAM(0), new WinDef.LPARAM(0));
        }
    }

    private void run() {
        User32 user = User32.INSTANCE;
        WinUser.MSG message = new WinUser.MSG();
        try {
            // Peeking makes Windows create this thread's message queue before anyone posts to it.
            user.PeekMessage(message, null, 0, 0, PM_NOREMOVE);
            threadId = Kernel32.INSTANCE.GetCurrentThreadId();
        } finally {
            ready.countDown();
        }
        try {
            // GetMessage answers 0 on WM_QUIT and -1 on failure; both end the loop.
            while (user.GetMessage(message, null, 0, 0) > 0) {
                switch (message.message) {
                    case CLAIM -> {
                        for (int id = 0; id < KEYS.length; id++) {
                            user.RegisterHotKey(null, id, MOD_NOREPEAT, KEYS[id]);
                        }
                    }
                    case RELEASE -> release(user);
                    case WM_HOTKEY -> {
                        int id = message.wParam.intValue();
                        if (id >= 0 && id < COMMANDS.length && onCommand != null) {
                            try {
                                onCommand.accept(COMMANDS[id]);
                            } catch (RuntimeException e) {
                                LOG.log(System.Logger.Level.DEBUG, "media command handler failed", e);
                            }
                        }
                    }
                    default -> {
                        // Nothing else is posted to this thread.
                    }
                }
            }
        } finally {
            release(user);
        }
    }

    private static void release(User32 user) {
        // Unregistering a key that was never registered fails harmlessly.
        for (int id = 0; id < KEYS.length; id++) user.UnregisterHotKey(null, id);
    }
}
