/*
 * Looks up phone metadata by calling code, loading the file named by the key builder on first use
 * into a map keyed by country code.
 */
package phone.metadata;

import com.google.i18n.phonenumbers.MetadataLoader;
import com.google.i18n.phonenumbers.Phonemetadata.PhoneMetadata;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;

public final class CallingCodeDirectory implements CallingCodeLookup {
    private final KeyBuilder keyBuilder;
    private final MetadataSource<MetadataMap<Integer>> metadataSource;

    public CallingCodeDirectory(KeyBuilder keyBuilder, MetadataLoader fileSource, MetadataParser parser) {
        this(keyBuilder, new LoadOnceMetadataSource(fileSource, parser, MetadataMap.forCallingCodes()));
    }

    public CallingCodeDirectory(KeyBuilder keyBuilder, MetadataSource<MetadataMap<Integer>> metadataSource) {
        this.keyBuilder = keyBuilder;
        this.metadataSource = metadataSource;
    }

    @Override
    public PhoneMetadata getByCallingCode(int callingCode) {
        // Any calling code is accepted here; the result is null when the loaded file holds no
        // entry for it.
        return this.metadataSource.getMetadata(this.keyBuilder.build(callingCode)).getEntry(callingCode);
    }
}
