package phone.metadata;

import phonedata.RegionMetadata;

/**
 * Receives parsed region entries one at a time while a file loads.
 */
interface MetadataSink {

    void add(RegionMetadata entry);
}
