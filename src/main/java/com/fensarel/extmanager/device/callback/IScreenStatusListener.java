package com.fensarel.extmanager.device.callback;

/**
 * Receives the screen on/off events that TDeviceManager.registerScreenStatusChargeListener
 * forwards.
 */
public interface IScreenStatusListener {
    void screenStatusListener(boolean isScreenStatus);
}
