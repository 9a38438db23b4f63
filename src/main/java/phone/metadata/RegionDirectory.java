package phone.metadata;

import phonedata.MetadataStreamSource;
import phoneparser.MetadataParser;

/**
 * Holds a key builder and a region map source. The first constructor builds a loader that fills
 * one region-keyed map.
 */
public final class RegionDirectory implements RegionLookup {
    private final KeyBuilder keyBuilder;
    private final MetadataSource<MetadataMap<String>> metadataSource;

    public RegionDirectory(KeyBuilder keyBuilder, MetadataStreamSource fileSource, MetadataParser parser) {
        this(keyBuilder, new MetadataLoader(fileSource, parser, MetadataMap.forRegions()));
    }

    public RegionDirectory(KeyBuilder keyBuilder, MetadataSource<MetadataMap<String>> metadataSource) {
        this.keyBuilder = keyBuilder;
        this.metadataSource = metadataSource;
    }


}
