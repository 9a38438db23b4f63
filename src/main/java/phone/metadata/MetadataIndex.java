/*
 * Splits incoming metadata between a region map and a calling-code map, depending on whether the
 * entry's id is a geographic entity.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.internal.GeoEntityUtility;

final class MetadataIndex implements MetadataSink {
    private final MetadataMap<Integer> byCallingCode = MetadataMap.forCallingCodes();
    private final MetadataMap<String> byRegion = MetadataMap.forRegions();

    MetadataIndex() {
    }

    /**
     * Each entry goes to exactly one map, so a non-geographic entry cannot be found by region.
     */
    @Override
    public void add(PhoneMetadata entry) {
        (GeoEntityUtility.isGeoEntity(this.byRegion.getExtractor().extract(entry)) ? this.byRegion : this.byCallingCode).add(entry);
    }

    PhoneMetadata getByCallingCode(int callingCode) {
        return this.byCallingCode.getEntry(callingCode);
    }

    PhoneMetadata getByRegion(String regionCode) {
        return this.byRegion.getEntry(regionCode);
    }
}
