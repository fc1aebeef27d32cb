/*
 * Drives a periodic status publish on one RxJava single-scheduler worker, so checks never run
 * concurrently. A check stops the heartbeat for good once isCurrent reports false. Otherwise it
 * publishes when the interval has passed since the later of the last confirmed send and its own
 * last attempt. It then reschedules itself for the remaining time.
 */
package com.selvero.xyxpos.dms.service;

import android.os.SystemClock;

import com.selvero.xyxpos.core.log.CoreLogger;
import com.selvero.xyxpos.dms.mqtt.MyMqttHelper;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.SerialDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class DmsStatusHeartbeat implements Disposable {
    private final MyMqttHelper mqtt;
    private final String deviceId;
    private final String statusId;
    private final long intervalMillis;
    private final BooleanSupplier isCurrent;
    private final Runnable publish;
    private final Scheduler.Worker worker = Schedulers.single().createWorker();
    /**
     * Holds the one pending delayed check; setting a new one disposes the old, so extra check()
     * calls do not multiply the timer chain.
     */
    private final SerialDisposable timer = new SerialDisposable();

    /**
     * -1 means no connection generation or attempt has been seen yet; both fields are touched only
     * on the worker.
     */
    private long generation = -1L;
    private long lastAttempt = -1L;

    DmsStatusHeartbeat(
            MyMqttHelper mqtt,
            String deviceId,
            String statusId,
            long intervalMillis,
            BooleanSupplier isCurrent,
            Runnable publish
    ) {
        this.mqtt = mqtt;
        this.deviceId = deviceId;
        this.statusId = statusId;
        this.intervalMillis = intervalMillis;
        this.isCurrent = isCurrent;
        this.publish = publish;
    }

    void check() {
        worker.schedule(this::checkOnWorker);
    }

    boolean matches(MyMqttHelper mqtt, String deviceId, String statusId) {
        return this.mqtt == mqtt && this.deviceId.equals(deviceId) && this.statusId.equals(statusId);
    }

    private void checkOnWorker() {
        if (isDisposed()) {
            return;
        }
        long nextDelay = intervalMillis;
        try {
            if (!isCurrent.getAsBoolean()) {
                dispose();
                return;
            }
            long connection = mqtt.getStatusConnectionGeneration();
            // A new connection generation drops the attempt time recorded on the older connection.
            if (generation != connection) {
                generation = connection;
                lastAttempt = -1L;
            }
            long lastSent = Math.max(mqtt.getLastConfirmedStatusElapsed(deviceId, statusId), lastAttempt);
            long now = SystemClock.elapsedRealtime();
            // Example: interval 60000, lastSent 10000 and now 25000 give remaining 45000; with
            // nothing sent yet (-1), remaining is 0 and the check publishes at once.
            long remaining = lastSent < 0L ? 0L : Math.max(0L, intervalMillis - (now - lastSent));
            if (remaining == 0L) {
                // Recorded before publishing, so a publish that throws still waits a full
                // interval.
                lastAttempt = now;
                nextDelay = intervalMillis;
                publish.run();
            } else {
                nextDelay = remaining;
            }
        } catch (RuntimeException | LinkageError error) {
            // Transient failures are retried on the next schedule.
            CoreLogger.e("DMSActionService", "独立状态心跳失败 deviceId=" + deviceId + ", statusId=" + statusId, error);
        } finally {
            // Skipped after dispose, including the self-dispose above, so the chain ends there.
            if (!isDisposed()) {
                timer.set(worker.schedule(this::checkOnWorker, nextDelay, TimeUnit.MILLISECONDS));
            }
        }
    }

    @Override
    public void dispose() {
        timer.dispose();
        worker.dispose();
    }

    @Override
    public boolean isDisposed() {
        return worker.isDisposed();
    }
}
