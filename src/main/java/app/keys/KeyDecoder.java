package app.keys;

import java.nio.charset.StandardCharsets;

/**
 * Hands back a key text's bytes as they stand; it decodes nothing.
 */
final class KeyDecoder {
    private KeyDecoder() {
    }

    static byte[] decode(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
