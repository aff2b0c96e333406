package com.prireto.sc3.audio;

/** Told of the voice recorder's events. */
public interface AudioRecorderListener {
    void onRecorderEvent();
}
