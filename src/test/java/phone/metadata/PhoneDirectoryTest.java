/*
 * Tests the phone-number metadata directories with a loader that records each file name before
 * reading it from the classpath. File names are the prefix, "_", and then a calling code for
 * non-geographic entries or a region code for geographic ones. The cached directory serves both
 * kinds and opens each file only once. The region and calling-code directories each serve one
 * kind. Wrong kinds, negative codes and missing files throw.
 */
package phone.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.i18n.phonenumbers.MetadataLoader;
import com.google.i18n.phonenumbers.metadata.init.ClassPathResourceMetadataLoader;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PhoneDirectoryTest {
    private static final String PREFIX = "/com/google/i18n/phonenumbers/data/PhoneNumberMetadataProto";

    private final List<String> opened = new ArrayList<>();
    /**
     * Wrapping the classpath loader lets the tests check which files were opened, and in what
     * order.
     */
    private final MetadataLoader files = name -> {
        opened.add(name);
        return new ClassPathResourceMetadataLoader().loadMetadata(name);
    };

    @Test
    public void looksUpNonGeoCallingCodeAndGeoRegionLoadingEachFileOnce() {
        CachedPhoneDirectory directory = new CachedPhoneDirectory(new PrefixedKeyBuilder(PREFIX), files, MetadataParser.newLenientParser());

        assertEquals("001", directory.getByCallingCode(800).getId());
        assertEquals(44, directory.getByRegion("GB").getCountryCode());
        // The repeated GB lookup is served from the cache, so opened lists the GB file once.
        assertEquals(44, directory.getByRegion("GB").getCountryCode());
        assertEquals(List.of(PREFIX + "_800", PREFIX + "_GB"), opened);
    }

    @Test
    public void refusesTheWrongKindOfCode() {
        CachedPhoneDirectory directory = new CachedPhoneDirectory(new PrefixedKeyBuilder(PREFIX), files, MetadataParser.newLenientParser());

        // 44 is a geographic calling code and "001" is the non-geographic region id, so both are
        // refused before any file is opened, as the empty list confirms.
        assertThrows(IllegalArgumentException.class, () -> directory.getByCallingCode(44));
        assertThrows(IllegalArgumentException.class, () -> directory.getByRegion("001"));
        assertThrows(IllegalArgumentException.class, () -> new RegionDirectory(new PrefixedKeyBuilder(PREFIX), files, MetadataParser.newLenientParser()).getByRegion("001"));
        assertEquals(List.of(), opened);
    }

    @Test
    public void singleKindDirectoriesReadTheirOwnMaps() {
        RegionDirectory regions = new RegionDirectory(new PrefixedKeyBuilder(PREFIX), files, MetadataParser.newLenientParser());
        CallingCodeDirectory codes = new CallingCodeDirectory(new PrefixedKeyBuilder(PREFIX), files, MetadataParser.newLenientParser());

        assertEquals(33, regions.getByRegion("FR").getCountryCode());
        assertEquals("001", codes.getByCallingCode(808).getId());
    }

    @Test
    public void badKeysAndMissingFilesFail() {
        assertThrows(IllegalArgumentException.class, () -> new PrefixedKeyBuilder(PREFIX).build(-44));
        CachedPhoneDirectory directory = new CachedPhoneDirectory(new PrefixedKeyBuilder(PREFIX), files, MetadataParser.newStrictParser());
        // With the strict parser, a region with no file fails with an IllegalStateException that
        // names the file.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> directory.getByRegion("XX"));
        assertEquals("Failed to read file " + PREFIX + "_XX", e.getMessage());
    }
}
