/*
 * Plays short tones on the voice-call audio stream through one SoundPool, which allows up to four
 * sounds at once. playTone maps a string key to one of the public sample-id fields and plays that
 * sample once at 0.6 volume. The code here never loads a sample, so the id fields keep their
 * defaults (0, or -1 for defaultSoundId) until other code assigns them the ids returned by
 * soundPool.load.
 */
package com.prireto.sc3.audio;

import android.media.AudioManager;
import android.media.SoundPool;

public class DtmfSoundPool {

    public SoundPool soundPool;
    public int sound0Id;
    public int sound1Id;
    public int sound2Id;
    public int sound3Id;
    public int sound4Id;
    public int sound5Id;
    public int sound6Id;
    public int sound7Id;
    public int sound8Id;
    public int sound9Id;
    public int sound10Id;
    public int sound11Id;
    public int sound17Id;
    public int sound95Id;
    /**
     * Used for a null, empty or unmatched tone. -1 is never an id returned by SoundPool.load, so
     * such a call plays nothing.
     */
    public int defaultSoundId = -1;

    /**
     * Load completion is not recorded anywhere, so playTone does not wait for samples to finish
     * loading.
     */
    public SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        }
    };

    public DtmfSoundPool() {
        // At most 4 streams play at once, and the voice-call stream makes tones follow the in-call
        // volume; the last argument (source quality) is 0.
        soundPool = new SoundPool(4, AudioManager.STREAM_VOICE_CALL, 0);
        soundPool.setOnLoadCompleteListener(loadCompleteListener);
    }

    public void playTone(String tone) {

        int soundId = defaultSoundId;
        // Switching on a null String throws NullPointerException, so null is filtered out here and
        // keeps the default id.
        if(tone != null && !tone.isEmpty()) {
            // Keys must match exactly: "10", "11", "17" and "95" are keys of their own, while "12"
            // or " 1" match no case and keep defaultSoundId.
            switch (tone) {
                case "0":
                    soundId = sound0Id;
                    break;
                case "1":
                    soundId = sound1Id;
                    break;
                case "2":
                    soundId = sound2Id;
                    break;
                case "3":
                    soundId = sound3Id;
                    break;
                case "4":
                    soundId = sound4Id;
                    break;
                case "5":
                    soundId = sound5Id;
                    break;
                case "6":
                    soundId = sound6Id;
                    break;
                case "7":
                    soundId = sound7Id;
                    break;
                case "8":
                    soundId = sound8Id;
                    break;
                case "9":
                    soundId = sound9Id;
                    break;
                case "10":
                    soundId = sound10Id;
                    break;
                case "11":
                    soundId = sound11Id;
                    break;
                case "17":
                    soundId = sound17Id;
                    break;
                case "95":
                    soundId = sound95Id;
                    break;
            }
        }

        // Left and right volume 0.6, priority 0, loop 0 (play once), rate 1.0 (normal speed).
        soundPool.play(soundId, 0.6f, 0.6f, 0, 0, 1.0f);
    }

}
