package phone.metadata;

import phonedata.RegionMetadata;
import phonegeo.GeoEntities;

/**
 * Splits entries across two maps. Entries whose region is a geo region are keyed by region code,
 * and all others by calling code.
 */
final class MetadataIndex implements MetadataSink {
    private final MetadataMap<Integer> byCallingCode = MetadataMap.forCallingCodes();
    private final MetadataMap<String> byRegion = MetadataMap.forRegions();

    MetadataIndex() {
    }

    @Override
    public void add(RegionMetadata entry) {
        (GeoEntities.isGeoRegion(this.byRegion.getExtractor().extract(entry)) ? this.byRegion : this.byCallingCode).add(entry);
    }

    RegionMetadata getByCallingCode(int callingCode) {
        return this.byCallingCode.getEntry(callingCode);
    }

    RegionMetadata getByRegion(String regionCode) {
        return this.byRegion.getEntry(regionCode);
    }
}
