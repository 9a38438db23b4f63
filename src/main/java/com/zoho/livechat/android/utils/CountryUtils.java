package com.zoho.livechat.android.utils;

import com.google.i18n.phonenumbers.CountryCodeToRegionCodeMap;
import com.google.i18n.phonenumbers.metadata.init.ClassPathResourceMetadataLoader;
import com.google.i18n.phonenumbers.metadata.init.MetadataParser;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import countries.CountryInfo;
import phone.metadata.CachedPhoneDirectory;
import phone.metadata.PhoneDirectory;
import phone.metadata.PrefixedKeyBuilder;

/**
 * Dial codes of the phone card: the code of a country and the list its country picker shows, from
 * the phone numbering metadata.
 */
public class CountryUtils {
    private static final String METADATA_PREFIX = "/com/google/i18n/phonenumbers/data/PhoneNumberMetadataProto";
    private static final PhoneDirectory directory = new CachedPhoneDirectory(new PrefixedKeyBuilder(METADATA_PREFIX),
            new ClassPathResourceMetadataLoader(), MetadataParser.newLenientParser());
    private static ArrayList<CountryInfo> countries;

    /**
     * The dial code ("+91") of an ISO country code ("in" or "IN"); "" when the code is empty or
     * no country has it.
     */
    public static String getDialCode(String iso) {
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        try {
            return "+" + directory.getByRegion(iso.toUpperCase(Locale.ROOT)).getCountryCode();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Every country with a dial code, sorted by name.
     */
    public static ArrayList<CountryInfo> getCountries() {
        if (countries == null) {
            ArrayList<CountryInfo> list = new ArrayList<>();
            for (Map.Entry<Integer, List<String>> entry : CountryCodeToRegionCodeMap.getCountryCodeToRegionCodeMap().entrySet()) {
                for (String region : entry.getValue()) {
                    // "001" stands for the non-geographic codes, which belong to no country
                    if (!"001".equals(region)) {
                        list.add(new CountryInfo(new Locale("", region).getDisplayCountry(), "+" + entry.getKey()));
                    }
                }
            }
            Collator collator = Collator.getInstance();
            Collections.sort(list, (a, b) -> collator.compare(a.getName(), b.getName()));
            countries = list;
        }
        return countries;
    }

    /**
     * The countries whose name contains the query, ignoring case, or whose dial code starts with it
     * ("+4" or "4").
     */
    public static ArrayList<CountryInfo> searchCountries(String query) {
        String lower = query.toLowerCase(Locale.getDefault());
        String code = query.startsWith("+") ? query : "+" + query;
        ArrayList<CountryInfo> result = new ArrayList<>();
        for (CountryInfo country : getCountries()) {
            if (country.getName().toLowerCase(Locale.getDefault()).contains(lower) || country.getDialCode().startsWith(code)) {
                result.add(country);
            }
        }
        return result;
    }
}
