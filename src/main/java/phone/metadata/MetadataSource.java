/*
 * Gives the sink holding the entries of the named metadata file.
 */
package phone.metadata;

public interface MetadataSource<T extends MetadataSink> {
    T getMetadata(String fileName);
}
