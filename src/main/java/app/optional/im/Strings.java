/*
 * Static helpers that turn optional text into typed values without throwing: null or malformed
 * text gives the caller's fallback. getSyncIndexes is the one reader of client state.
 */
package app.optional.im;

/**
 * Small text helpers, and the configured sync inboxes.
 */
public final class Strings {
    private Strings() {
    }

    /**
     * The client's configured inboxes (ClientOptions.syncIndexes: {0} by default, the IM config's
     * inboxes once IMService.onInit ran); may be null.
     */
    public static int[] getSyncIndexes() {
        // Returns the array held by the options itself, so changing its entries changes the
        // client's configuration.
        return IMClient.getInstance().getOptions().syncIndexes;
    }

    /**
     * "true" or "false" (any case, surrounding spaces ignored); anything else gives the fallback.
     */
    public static boolean parseBoolean(String text, boolean fallback) {
        if (text == null) {
            return fallback;
        }
        // Example: " TRUE " trims to TRUE and gives true, while "yes" or "1" give the fallback.
        String value = text.trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return fallback;
    }

    public static long parseLong(String text, long fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static int parseInt(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        // " 12 " gives 12; "1.5", and "3000000000" because it overflows int, throw
        // NumberFormatException and give the fallback.
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * NaN and infinite values count as unparsable.
     */
    public static float parseFloat(String text, float fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            // Float.parseFloat accepts "NaN", "Infinity" and values too large for a float, such as
            // "1e39", which becomes Infinity; the check turns all of these into the fallback.
            float value = Float.parseFloat(text.trim());
            return Float.isNaN(value) || Float.isInfinite(value) ? fallback : value;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The items' String.valueOf joined with the separator; null gives "".
     */
    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                builder.append(separator);
            }
            // append(Object) writes a null item as "null", and an empty iterable gives ""; [1, 2,
            // 3] with ", " gives "1, 2, 3".
            builder.append(item);
            first = false;
        }
        return builder.toString();
    }
}
