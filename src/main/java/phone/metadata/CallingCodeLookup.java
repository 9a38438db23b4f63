package phone.metadata;

import phonedata.RegionMetadata;

/**
 * Finds the metadata entry registered for a numeric calling code.
 */
public interface CallingCodeLookup {
    RegionMetadata getByCallingCode(int callingCode);
}
