package se.jalrizo.mobile.util;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import se.jalrizo.mobile.EventLog;

/**
 * Plays the alarm sounds with the MIDP 2.0 media API. One sound at a time: starting a sound stops
 * the one playing, and stopAlarmSound stops it. Failures are only logged.
 */
public class SoundUtil {

    /** Kind 0: a voice alarm (the operator will call). */
    private static final int VOICE_ALARM = 0;
    /** Kind 1: an ordinary alarm. */
    private static final int ALARM = 1;
    /** Kind 2: the application was started by an alarm; repeats until stopped (at login). */
    private static final int STARTED_BY_ALARM = 2;

    private static Player player;

    /** Plays the sound of the given kind (VOICE_ALARM, ALARM or STARTED_BY_ALARM). */
    public static synchronized void playAlarmSound(int kind) {
        // Stops and closes any earlier player first, so at most one sound plays and its resources
        // are freed before a new one is created.
        stopAlarmSound();
        // Every kind other than VOICE_ALARM, STARTED_BY_ALARM included, plays the ordinary alarm
        // file.
        String resource = kind == VOICE_ALARM ? "/snd/voicealarm.wav" : "/snd/alarm.wav";
        // The sound is a short signal; an auto-started application repeats it for about half a
        // minute unless a login stops it first.
        int loops = kind == STARTED_BY_ALARM ? 30 : 3;
        try {
            InputStream in = SoundUtil.class.getResourceAsStream(resource);
            if (in == null) {
                EventLog.add("Missing sound " + resource);
                return;
            }
            Player p = Manager.createPlayer(in, "audio/x-wav");
            if (p == null) {
                EventLog.add("No player for " + resource);
                return;
            }
            // Stored before realize, so a failure in realize, prefetch or start is closed by
            // stopAlarmSound in the catch below.
            player = p;
            p.realize();
            p.prefetch();
            // Set before start: a started MIDP player rejects setLoopCount.
            p.setLoopCount(loops);
            p.start();
        } catch (Throwable t) {
            EventLog.addError("Failed to play sound.", t);
            stopAlarmSound();
        }
    }

    /** Stops and releases the sound playing, if any. */
    public static synchronized void stopAlarmSound() {
        Player p = player;
        player = null;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable t) {
                // already stopped
            }
            // Reached even when stop threw, so the player is always released.
            p.close();
        }
    }
}
