/*
 * Built like PrimaryKeySource: external bytes go to KeySource, and getKey returns KeyDecoder's
 * result.
 */
package app.keys;

final class SecondaryKeySource extends KeySource {
    SecondaryKeySource(final byte[] external) {
        super(external);
    }
    @Override
    protected final byte[] getKey() {
        return KeyDecoder.decode("");
    }
}
