/*
 * Plays short tick sounds from a SoundPool through one process-wide instance, cycling through the
 * loaded sound ids in turn. All mutable state is changed under lock. release empties the lists and
 * frees the pool, so later playTick calls return early until the state is rebuilt. A tick is
 * skipped when the ringer is silent or on vibrate, and an id is played only when soundStates marks
 * it true.
 */
package com.cmcm.locker.theme.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundEffectPlayer {
    private static SoundEffectPlayer instance = new SoundEffectPlayer();

    private SoundPool soundPool;
    private Object lock = new Object();

    /**
     * Position in soundIds of the next sound to try; release resets it to 0.
     */
    private int currentIndex = 0;

    private List<String> soundPaths = new ArrayList<>();
    private List<Integer> soundIds = new ArrayList<>();
    private HashMap<Integer, Boolean> soundStates = null;

    public static SoundEffectPlayer getInstance() {
        return instance;
    }

    public void release() {
        synchronized (lock) {
            soundPaths.clear();
            soundIds.clear();
            currentIndex = 0;
            if (soundStates != null) {
                soundStates.clear();
                soundStates = null;
            }
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        }
    }

    public void playTick(Context context) {
        if (context == null || !hasSounds()) {
            return;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                return;
        }

        synchronized (lock) {
            if (soundPool == null || soundStates == null || soundStates.size() <= 0) {
                return;
            }
            int realIndex = soundIds.get(currentIndex);
            Object state = soundStates.get(realIndex);
            if (state != null && state.equals(true)) {
                soundPool.play(realIndex + 1, 1, 1, 0, 0, 1);
            }
            // Advances even when the sound was skipped. Example: with 3 ids, index 2 wraps to 0.
            currentIndex = (currentIndex + 1) % soundIds.size();
        }
    }

    public boolean hasSounds() {
        return (soundPaths != null && soundPaths.size() > 0);
    }
}
