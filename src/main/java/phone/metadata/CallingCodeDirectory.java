package phone.metadata;

import phonedata.MetadataStreamSource;
import phoneparser.MetadataParser;

/**
 * Holds a key builder and a calling-code map source. The first constructor builds a loader that
 * fills one calling-code map.
 */
public final class CallingCodeDirectory implements CallingCodeMetadataSource {
    private final KeyBuilder keyBuilder;
    private final MetadataSource<MetadataMap<Integer>> metadataSource;

    public CallingCodeDirectory(KeyBuilder keyBuilder, MetadataStreamSource fileSource, MetadataParser parser) {
        this(keyBuilder, new MetadataLoader(fileSource, parser, MetadataMap.forCallingCodes()));
    }

    public CallingCodeDirectory(KeyBuilder keyBuilder, MetadataSource<MetadataMap<Integer>> metadataSource) {
        this.keyBuilder = keyBuilder;
        this.metadataSource = metadataSource;
    }
}
