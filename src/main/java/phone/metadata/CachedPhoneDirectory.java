/*
 * Looks up phone metadata by region code or by calling code. Each key is mapped to a file name,
 * and that file is loaded once into a shared index that keeps the two kinds of entry apart.
 * Calling-code lookups accept only non-geographic entities, and region lookups accept only
 * geographic ones.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.MetadataLoader;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.internal.GeoEntityUtility;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;

public final class CachedPhoneDirectory implements PhoneDirectory {
    private final KeyBuilder keyBuilder;
    private final MetadataSource<MetadataIndex> metadataSource;


    public CachedPhoneDirectory(KeyBuilder keyBuilder, MetadataLoader fileSource, MetadataParser parser) {
        // The default source starts with an empty index and fills it lazily as files are
        // requested.
        this(keyBuilder, new LoadOnceMetadataSource(fileSource, parser, new MetadataIndex()));
    }

    public CachedPhoneDirectory(KeyBuilder keyBuilder, MetadataSource<MetadataIndex> metadataSource) {
        this.keyBuilder = keyBuilder;
        this.metadataSource = metadataSource;
    }

    @Override
    public PhoneMetadata getByCallingCode(int callingCode) {
        if (GeoEntityUtility.isGeoEntity(callingCode)) {
            throw new IllegalArgumentException(callingCode + " calling code belongs to a geo entity");
        } else {
            // The index returns null if the loaded file has no entry for this code.
            return this.metadataSource.getMetadata(this.keyBuilder.build(callingCode)).getByCallingCode(callingCode);
        }
    }

    @Override
    public PhoneMetadata getByRegion(String regionCode) {
        if (!GeoEntityUtility.isGeoEntity(regionCode)) {
            throw new IllegalArgumentException(regionCode + " region code is a non-geo entity");
        } else {
            return this.metadataSource.getMetadata(this.keyBuilder.build(regionCode)).getByRegion(regionCode);
        }
    }
}
