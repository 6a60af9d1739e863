package db;

/**
 * The promotional text is kept encoded in the source. This build does not carry its decoding:
 * decode hands the text back as it is.
 */
public final class StringCodec {

    private StringCodec() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
