/*
 * Receives parsed phone metadata entries while a metadata file loads.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

interface MetadataSink {

    void add(PhoneMetadata entry);
}
