package pl.com.norveno.android.libs.commons.lang;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The text without accents and other combining marks; Polish ł becomes l.
     */
    public static String removeDiacriticalMarks(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('ł', 'l').replace('Ł', 'L');
    }

    /**
     * Trimmed, in lower case, with each run of whitespace as one underscore.
     */
    public static String normalizeWhitespaceAndCapitalization(String text) {
        return text.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", "_");
    }

    public static int countOccurrences(String text, String part) {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }

    public static int countOccurrences(String text, char part) {
        return countOccurrences(text, String.valueOf(part));
    }

    public static String mergeItemsWithChar(String[] items, char separator) {
        return mergeItemsWithChar(Arrays.asList(items), separator);
    }

    public static String mergeItemsWithChar(List<String> items, char separator) {
        StringBuilder result = new StringBuilder();
        for (String item : items) {
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(item);
        }
        return result.toString();
    }

    /**
     * The items of the text between the separators; none of a null or empty text.
     */
    public static ArrayList<String> splitStringByChar(String text, char separator) {
        if (isNullOrEmpty(text)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(text.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1)));
    }
}
