package com.selvero.xyxpos.dms.mqtt;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * What an incoming command must look like before it is parsed: not retained, not empty, at most
 * 64 KiB, and valid UTF-8.
 */
final class MqttInboundMessagePolicy {
    private static final int MAX_PAYLOAD_BYTES = 64 * 1024;

    private MqttInboundMessagePolicy() {
    }

    /**
     * A retained message is an old command replayed by the broker, so it is refused.
     */
    static boolean accepts(boolean retained, int payloadBytes) {
        return !retained && payloadBytes > 0 && payloadBytes <= MAX_PAYLOAD_BYTES;
    }

    static String decodeUtf8(byte[] payload) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString();
    }
}
