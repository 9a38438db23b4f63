/*
 * Finds phone metadata by its numeric country calling code.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;

public interface CallingCodeLookup {
    PhoneMetadata getByCallingCode(int callingCode);
}
