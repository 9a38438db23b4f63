/*
 * Finds phone metadata for a region code string.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

public interface RegionLookup {


    PhoneMetadata getByRegion(String regionCode);
}
