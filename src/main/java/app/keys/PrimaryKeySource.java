/*
 * Supplies a KeySource that passes external bytes to its superclass and takes its key from
 * KeyDecoder.
 */
package app.keys;

final class PrimaryKeySource extends KeySource {

    PrimaryKeySource(final byte[] external) {
        super(external);
    }

    @Override
    protected final byte[] getKey() {
        return KeyDecoder.decode("");
    }
}
