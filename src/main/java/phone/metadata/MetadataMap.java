/*
 * Stores metadata entries in a concurrent map, keyed either by each entry's numeric country code
 * or by its string id.
 */
package phone.metadata;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

final class MetadataMap<T> implements MetadataSink {
    private final ConcurrentMap<T, PhoneMetadata> entries = new ConcurrentHashMap();
    private final KeyExtractor<T> extractor;

    private MetadataMap(KeyExtractor<T> extractor) {
        this.extractor = extractor;
    }

    static MetadataMap<Integer> forCallingCodes() {
        return new MetadataMap(new KeyExtractor<Integer>() {
            @Override
            public Integer extract(PhoneMetadata entry) {
                return entry.getCountryCode();
            }
        });
    }

    static MetadataMap<String> forRegions() {
        return new MetadataMap(new KeyExtractor<String>() {
            @Override
            public String extract(PhoneMetadata entry) {
                return entry.getId();
            }
        });
    }

    @Override
    public void add(PhoneMetadata entry) {
        // A later entry with the same key replaces the earlier one.
        this.entries.put(this.extractor.extract(entry), entry);
    }

    /**
     * Exposed so that MetadataIndex can read an entry's id before choosing a map.
     */
    KeyExtractor<T> getExtractor() {
        return this.extractor;
    }

    PhoneMetadata getEntry(T key) {
        // Returns null for a null key, since ConcurrentHashMap rejects null lookups, and null for
        // an absent key.
        return key != null ? this.entries.get(key) : null;
    }

    interface KeyExtractor<T> {
        T extract(PhoneMetadata entry);
    }
}
