package com.selvero.xyxpos.core.network.env

/** The server addresses and MQTT account that the environment dialog edits. */
class CoreHttpEnvConfig(
    val baseUrl: String,
    val imageUrl: String,
    val mqttUrl: String,
    val mqttUsername: String,
    val mqttPassword: String,
)
