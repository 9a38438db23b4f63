package countries;

/**
 * A country of the phone card's picker: its name in the device language and its dial code
 * ("+44").
 */
public class CountryInfo {
    private final String name;
    private final String dialCode;

    public CountryInfo(String name, String dialCode) {
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }
}
