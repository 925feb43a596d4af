/*
 * Keeps short sounds from res/raw loaded in one SoundPool and plays them by resource id. load maps
 * each raw id to its pool id once, and play and unload look that mapping up. release frees the
 * pool for good, so the helper cannot be used after it.
 */
package com.sytetra.android.FacyCam;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short sound effects from res/raw, kept loaded in a SoundPool under their resource ids.
 */
public class SoundHelper {
    private final Context context;
    private final SoundPool soundPool;
    private final SparseIntArray soundIds = new SparseIntArray();

    public SoundHelper(Context context) {
        this.context = context;
        // At most four sounds play at once, on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
    }

    public void load(int rawId) {
        // Loads each raw id only once. Loading finishes in the background, so a play called right
        // after load may be silent.
        if (soundIds.indexOfKey(rawId) < 0) {
            soundIds.put(rawId, soundPool.load(context, rawId, 1));
        }
    }

    /** Plays a loaded sound once at the volume (0..1) on both sides. */
    public void play(int rawId, float volume) {
        // 0 is the default for ids that are not loaded; a successful pool load never returns 0.
        int soundId = soundIds.get(rawId, 0);
        if (soundId != 0) {
            soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
        }
    }

    public void unload(int rawId) {
        int soundId = soundIds.get(rawId, 0);
        if (soundId != 0) {
            soundPool.unload(soundId);
            soundIds.delete(rawId);
        }
    }

    public void release() {
        soundPool.release();
        soundIds.clear();
    }
}
