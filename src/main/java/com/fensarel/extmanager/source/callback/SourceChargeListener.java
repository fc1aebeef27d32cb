package com.fensarel.extmanager.source.callback;

/**
 * Receives the source change events that TSourceManager.registerSourceChargeListener forwards.
 */
public interface SourceChargeListener {
    void sourceCharge(boolean charge);
}
