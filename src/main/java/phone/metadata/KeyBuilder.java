/*
 * Maps a lookup key to the name of the metadata file that holds it.
 */
package phone.metadata;

public interface KeyBuilder {
    String build(Object key);
}
