package app.keys;

/**
 * A key source built on external bytes; each subclass supplies its own key.
 */
abstract class KeySource {
    private final byte[] external;

    KeySource(final byte[] external) {
        this.external = external;
    }

    protected abstract byte[] getKey();
}
