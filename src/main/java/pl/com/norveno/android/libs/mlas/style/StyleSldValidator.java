/*
 * Tells whether an SLD text can be used for drawing. It parses the text into rules and accepts it
 * only if at least one rule has a polygon, line or point symbolizer.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;

import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.SldParser;

/**
 * Whether the map can draw an SLD: it must read, and hold at least one rule that draws
 * something.
 */
public final class StyleSldValidator {

    private StyleSldValidator() {
    }

    public static boolean styleSupportedByStyler(Context context, String sld) throws IOException {
        List<Rule> rules = new ArrayList<>();
        try {
            // The text is handed to the parser as UTF-8 bytes. Parse errors and runtime exceptions
            // both count as unsupported, while an IOException still reaches the caller.
            new SldParser().parserStyle(context, new ByteArrayInputStream(sld.getBytes(StandardCharsets.UTF_8)), "", rules,
                    context.getResources().getDisplayMetrics());
        } catch (XmlPullParserException | RuntimeException e) {
            return false;
        }
        for (Rule rule : rules) {
            if (!rule.getPolygonSymbolizers().isEmpty() || !rule.getLineSymbolizers().isEmpty() || !rule.getPointSymbolizers().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
