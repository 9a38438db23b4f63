package phone.metadata;

import phonedata.RegionMetadata;

/**
 * Finds the metadata entry registered for a region code string.
 */
public interface RegionLookup {


    RegionMetadata getByRegion(String regionCode);
}
