/*
 * Reads a whole raw resource as text in the charset fixed at construction, turning read failures
 * into Resources.NotFoundException, the unchecked type openRawResource throws for an unknown id.
 */
package pl.com.norveno.android.libs.commons.content.res;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

import pl.com.norveno.android.libs.commons.io.StreamHelper;

/**
 * Reads text kept as raw resources in the given charset.
 */
public class RawResourcesTextReader {
    private final Resources resources;
    private final String charset;

    public RawResourcesTextReader(Resources resources, String charset) {
        this.resources = resources;
        this.charset = charset;
    }

    public String readText(int rawResId) {
        try (InputStream in = resources.openRawResource(rawResId)) {
            return StreamHelper.readText(in, charset);
        } catch (IOException e) {
            // The IOException's message goes into the text, but the exception itself is not
            // attached as a cause.
            throw new Resources.NotFoundException("Cannot read raw resource " + rawResId + ": " + e.getMessage());
        }
    }
}
