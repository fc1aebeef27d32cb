package com.fensarel.extmanager.sound.callback;

/**
 * Receives the sound-direction angles that TSoundManager.registerAngleListener forwards.
 */
public interface AngleChargeListener {
    void soundAngleChargeListener(float value);
}
