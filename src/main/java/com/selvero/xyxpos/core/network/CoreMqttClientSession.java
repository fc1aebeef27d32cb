package com.selvero.xyxpos.core.network;

import java.util.function.Supplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Owns the one current MQTT client. connect keeps a connected client, and otherwise closes the old
 * one and connects a new one; close ends the session for good. Safe to call from any thread.
 */
public final class CoreMqttClientSession {
    public interface ClientFactory {
        MqttClient create() throws MqttException;
    }

    private static final long DEFAULT_CLOSE_TIMEOUT_MILLIS = 3000L;
    private final ClientFactory factory;
    private final Supplier<MqttConnectOptions> options;
    private final long closeTimeoutMillis;
    private final Object connectLock = new Object();
    private MqttClient current;
    private boolean closed;

    public CoreMqttClientSession(ClientFactory factory, Supplier<MqttConnectOptions> options) {
        this(factory, options, DEFAULT_CLOSE_TIMEOUT_MILLIS);
    }

    public CoreMqttClientSession(ClientFactory factory, Supplier<MqttConnectOptions> options,
                                 long closeTimeoutMillis) {
        this.factory = factory;
        this.options = options;
        this.closeTimeoutMillis = closeTimeoutMillis;
    }

    public synchronized MqttClient getCurrentClient() {
        return current;
    }

    public synchronized boolean isCurrentClient(MqttClient client) {
        return client != null && client == current && !closed;
    }

    /**
     * Returns the connected current client, connecting a new one when needed; null once the session
     * is closed. The options are read after the factory has made the client.
     */
    public MqttClient connect() throws MqttException {
        synchronized (connectLock) {
            MqttClient stale;
            synchronized (this) {
                if (closed) return null;
                if (current != null && current.isConnected()) return current;
                stale = current;
                current = null;
            }
            shutDown(stale);
            MqttClient client = factory.create();
            synchronized (this) {
                if (closed) {
                    shutDown(client);
                    return null;
                }
                current = client;
            }
            try {
                client.connect(options.get());
            } catch (MqttException | RuntimeException failure) {
                synchronized (this) {
                    if (current == client) current = null;
                }
                shutDown(client);
                throw failure;
            }
            synchronized (this) {
                return current == client ? client : null;
            }
        }
    }

    /** Disconnects and closes the current client; afterwards no client is current. */
    public void close() throws MqttException {
        MqttClient client;
        synchronized (this) {
            closed = true;
            client = current;
            current = null;
        }
        if (client == null) return;
        try {
            if (client.isConnected()) client.disconnectForcibly(closeTimeoutMillis, closeTimeoutMillis);
        } finally {
            client.close();
        }
    }

    private void shutDown(MqttClient client) {
        if (client == null) return;
        try {
            if (client.isConnected()) client.disconnectForcibly(closeTimeoutMillis, closeTimeoutMillis);
            client.close();
        } catch (MqttException ignored) {
            // The client is dropped either way; a failed close only leaves its resources to the GC.
        }
    }
}
