package pl.com.norveno.android.libs.commons.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a text taken from each item of a list, with a separator between them.
 */
public class ObjectExtractedStringMerger<T> {

    public interface ValueExtractor<T> {
        String extractValue(T value);
    }

    public String mergeItemsWithChar(List<T> items, char separator, ValueExtractor<T> extractor) {
        List<String> values = new ArrayList<>();
        for (T item : items) {
            values.add(extractor.extractValue(item));
        }
        return StringUtils.mergeItemsWithChar(values, separator);
    }
}
