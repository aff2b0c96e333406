package com.prireto.sc3.audio;

/** Told of the audio recorder's events. */
public interface AudioRecorderListener {
    void onRecorderEvent();
}
