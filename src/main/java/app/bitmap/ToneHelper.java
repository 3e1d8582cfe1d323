/*
 * Plays a short beep on the alarm stream at maximum volume, letting only one tone sound at a time
 * through the static playing flag. beep calls playTone, which claims the flag with acquire, then
 * creates a ToneGenerator and starts it. After that it posts releaseTone to the main looper, which
 * frees the generator and clears the flag. A beep requested while another is playing returns
 * without sound.
 */
package app.bitmap;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ToneHelper {
    private static boolean playing = false;

    public static final Beeper beeper = new Beeper(null);

    public static final class Beeper {
        private Beeper() {
        }

        /**
         * Public constructor delegating to the private one; the static beeper field is built
         * through it.
         */
        public Beeper(DefaultConstructorMarker marker) {
            this();
        }

        public final void beep() {
            // Plays tone type 10 for 150 ms.
            playTone(10, 150);
        }

        private final void playTone(int toneType, int duration) {
            if (acquire()) {
                ToneGenerator created = null;
                try {
                    created = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    created.startTone(toneType, duration);
                } catch (RuntimeException e) {
                    if (created != null) {
                        created.release();
                    }
                    release();
                    throw e;
                }
                final ToneGenerator toneG = created;
                // The delay outlasts the tone, for example 150 + 50 = 200 ms, so the generator is
                // not released mid-tone.
                new Handler(Looper.getMainLooper()).postDelayed(() -> { releaseTone(toneG); }, duration + 50);
            }
        }

        private static final void releaseTone(final ToneGenerator toneG) {
            Intrinsics.checkNotNullParameter(toneG, "$toneG");
            toneG.release();
            beeper.release();
        }

        /**
         * Returns true only when the flag was clear, setting it; each true result must be paired
         * with a later release.
         */
        private final boolean acquire() {
            synchronized (Boolean.valueOf(ToneHelper.isPlaying())) {
                if (!ToneHelper.isPlaying()) {
                    setPlaying(true);
                    Unit unit = Unit.INSTANCE;
                    return true;
                } else {
                    return false;
                }
            }
        }

        private final void release() {
            synchronized (Boolean.valueOf(ToneHelper.isPlaying())) {
                setPlaying(false);
                Unit unit = Unit.INSTANCE;
            }
        }
    }

    public static final boolean isPlaying() {
        return ToneHelper.playing;
    }

    public static final void setPlaying(boolean playing) {
        ToneHelper.playing = playing;
    }
}
