package com.fensarel.extmanager.sound.callback;

/**
 * Receives the microphone state events that TSoundManager.registerMicrophoneListener forwards.
 */
public interface MicrophoneListener {
    void microphoneChangeListener(boolean enable);
}
