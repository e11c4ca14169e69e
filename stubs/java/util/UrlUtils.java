// Stand-in for the ad SDK's URL helpers. parseColor reads CSS order, #RRGGBBAA (or #RRGGBB);
// isValidUrl accepts any URL with a scheme, the bridge's pokktbridge:// among them.
package util;

public class UrlUtils {

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean isValidUrl(String url) {
        return url != null && url.matches("[A-Za-z][A-Za-z0-9+.-]*://.+");
    }

    public static int parseColor(String color) {
        long rgba = Long.parseLong(color.substring(1), 16);
        return color.length() == 9 ? (int) (rgba >>> 8 | rgba << 24) : (int) (rgba | 0xFF000000L);
    }
}
