/*
 * Builds a file name from a fixed prefix, an underscore and the key; prefix "data" with key 44
 * gives "data_44".
 */
package phone.metadata;

import java.util.regex.Pattern;

public final class PrefixedKeyBuilder implements KeyBuilder {
    private static final Pattern keyPattern = Pattern.compile("^[\\p{L}\\p{N}]+$");
    private final String prefix;

    public PrefixedKeyBuilder(String prefix) {
        this.prefix = prefix + "_";
    }

    @Override
    public String build(Object key) {
        String text = key.toString();
        // The key must be one or more letters or digits; anything else, including an empty key, is
        // rejected.
        if (!keyPattern.matcher(text).matches()) {
            throw new IllegalArgumentException("Invalid key: " + text);
        } else {
            return this.prefix + key;
        }
    }
}
