package helpers;

import java.util.Locale;

/**
 * Human-readable file sizes for attachment bubbles: 512 gives "512 B", 1536 gives "1.5 KB",
 * 5242880 gives "5.0 MB".
 */
public class FileSizeFormatter {

    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
