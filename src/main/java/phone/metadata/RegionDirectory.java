/*
 * Looks up phone metadata by region code, loading the file named by the key builder on first use
 * into a map keyed by entry id.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.MetadataLoader;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.internal.GeoEntityUtility;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;

public final class RegionDirectory implements RegionLookup {
    private final KeyBuilder keyBuilder;
    private final MetadataSource<MetadataMap<String>> metadataSource;

    public RegionDirectory(KeyBuilder keyBuilder, MetadataLoader fileSource, MetadataParser parser) {
        this(keyBuilder, new LoadOnceMetadataSource(fileSource, parser, MetadataMap.forRegions()));
    }

    /**
     * Accepts any source, so callers can supply one that is already filled or shared.
     */
    public RegionDirectory(KeyBuilder keyBuilder, MetadataSource<MetadataMap<String>> metadataSource) {
        this.keyBuilder = keyBuilder;
        this.metadataSource = metadataSource;
    }

    @Override
    public PhoneMetadata getByRegion(String regionCode) {
        // Only geographic region codes are accepted; the result is null if the loaded file lacks
        // that region.
        if (!GeoEntityUtility.isGeoEntity(regionCode)) {
            throw new IllegalArgumentException(regionCode + " region code is a non-geo entity");
        } else {
            return this.metadataSource.getMetadata(this.keyBuilder.build(regionCode)).getEntry(regionCode);
        }
    }
}
