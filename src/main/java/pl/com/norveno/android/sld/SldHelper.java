/*
 * Builds map styles as SLD XML, stores each as a new Style row through the spatial database's DAO,
 * and turns a stored style back into drawing rules. A new style comes from one random rule chosen
 * by geometry type, from a list of rules generated for the values of one attribute, or from an SLD
 * file whose text must be non-empty and pass the styler's support check. Generated rules are
 * serialised by SldSerializer at the app's screen density, while file text is stored as read.
 * getRulesForStyle parses the stored XML with SldParser, and getSingleSelectionStyle builds a
 * fixed highlight rule in code.
 */
package pl.com.norveno.android.sld;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.style.StyleRandomizer;
import pl.com.norveno.android.libs.mlas.style.StyleSldValidator;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SldHelper {

    /**
     * Highlight settings: the fill opacity of 32 out of 255 gives a faint tint under a 2-unit
     * outline of the same colour.
     */
    private static final String SELECTION_COLOR = "#FFB020";
    private static final float SELECTION_LINE_WIDTH = 2.0f;
    private static final int SELECTION_FILL_OPACITY = 32;

    public static Style createSimpleStyleForLayer(LayerVector.LayerVectorType layerType, MetaDatabaseHelper spatialDb)
            throws SQLException, IOException {
        StyleRandomizer randomizer = new StyleRandomizer();
        SldSerializer sldSerializer = new SldSerializer(AppProperties.getInstance().getDensityDpi());
        Style style = new Style();
        Rule rule;
        // Any type other than POINT or LINE, null included, gets a random polygon rule.
        if (LayerVector.LayerVectorType.POINT.equals(layerType)) {
            rule = randomizer.generateRandomPointStyle();
        } else if (LayerVector.LayerVectorType.LINE.equals(layerType)) {
            rule = randomizer.generateRandomLineStyle();
        } else {
            rule = randomizer.generateRandomPolygonStyle();
        }
        // The rule title serves both as the style name and as the name passed to the serialiser.
        style.setName(rule.getTitle());
        style.setSldXml(sldSerializer.serialize(rule.getTitle(), Arrays.asList(rule)));
        // The row is inserted before return, and the returned Style is the object passed to
        // create.
        spatialDb.getDaoFor(Style.class).create(style);
        return style;
    }

    public static Style createStyleFromSldFile(MetaDatabaseHelper spatialDb, File sldFile) throws SQLException {
        // Returns null and inserts nothing when the file is missing, empty, reads back as empty
        // text or is rejected by the validator.
        String sld = readFromFile(spatialDb.getContext(), sldFile);
        if (sld == null) {
            return null;
        } else {
            Style style = new Style();
            style.setName(FileHelper.getFileWithoutExtension(sldFile.getName()));
            style.setSldXml(sld);
            spatialDb.getDaoFor(Style.class).create(style);
            return style;
        }
    }

    private static String readFromFile(Context context, File sldFile) {
        // A null, missing or zero-length file is rejected before any reading.
        if(sldFile == null || ! sldFile.exists() || sldFile.length() <= 0) {
            return null;
        }

        String sld = readFileContent(context, sldFile);
        // Read errors are only printed, so a failed read yields empty or partial text; empty text
        // ends here with null.
        if(sld.isEmpty()) {
            return null;
        }

        if( ! isValid(context, sld) ) {
            return null;
        }else{
            return sld;
        }
    }

    private static boolean isValid(Context context, String sld) {
        try {
            // An IOException from the validator counts as an invalid style.
            return StyleSldValidator.styleSupportedByStyler(context, sld);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String readFileContent(Context context, File sldFile) {
        StringBuilder content = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(sldFile));
            String line;
            // Lines are joined with a space instead of their line breaks, so the SLD text is stored
            // on one line and no two tokens fuse.
            while ((line = br.readLine()) != null) {
                if (content.length() > 0) {
                    content.append(' ');
                }
                content.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if ( br!= null) {
                    br.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return content.toString();
    }

    public static Style createMultiRuleStyleForLayer(Context context, String title, String attribute, List<String> remainingNames, LayerVector.LayerVectorType layerType, MetaDatabaseHelper spatialDb)
            throws IOException, SQLException {
        // At most 500 rules are generated; a longer list is cut by clearing its tail in place,
        // which shortens the caller's own list too, e.g. 620 names become 500, and a fixed-size
        // list such as one from Arrays.asList would throw UnsupportedOperationException here.
        int maxNumberOfRules = 500;
        if(remainingNames.size() > maxNumberOfRules){
            remainingNames.subList(maxNumberOfRules, remainingNames.size()).clear();
        }
        try {
            boolean hasDefaultLabel = true;
            List<Rule> rules = StyleRandomizer.generateRandomUniqueValuesStyle(context, attribute, remainingNames, layerType, hasDefaultLabel);
            SldSerializer sldSerializer = new SldSerializer(AppProperties.getInstance().getDensityDpi());
            Style style = new Style();
            style.setName(title);
            style.setSldXml(sldSerializer.serialize(title, rules));
            spatialDb.getDaoFor(Style.class).create(style);
            return style;
        } catch (StyleRandomizer.IllegalNumberOfUniqueValuesException e) {
            // The randomiser's error becomes an IOException that carries only its message.
            throw new IOException(e.getMessage());
        }
    }

    public static List<Rule> getRulesForStyle(Context context, Style layerStyle, DisplayMetrics displayMetrics) throws IOException {
        InputStream inputStream = null;
        try {
            // The stored XML is encoded as UTF-8 bytes to feed the parser; getSldXml must not
            // return null here.
            inputStream = new ByteArrayInputStream(layerStyle.getSldXml().getBytes("UTF-8"));
            SldParser sldParser = new SldParser();
            List<Rule> rules = new ArrayList<Rule>();
            try {
                // The parser fills the list passed in; XML errors come out as IOException, and the
                // stream is closed in the finally block either way.
                sldParser.parserStyle(context, inputStream, layerStyle.getName(), rules, displayMetrics);
            } catch (XmlPullParserException e) {
                throw new IOException(e);
            }
            return rules;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public static Rule getSingleSelectionStyle() {
        // The symbolizer has no rule name and the widest scale range, from 0 to Float.MAX_VALUE.
        PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
        Fill fill = new Fill();
        fill.setFillColor(SELECTION_COLOR);
        fill.setFillOpacity(SELECTION_FILL_OPACITY);
        polygonSymbolizer.setFill(fill);
        Stroke stroke = new Stroke();
        stroke.setStrokeWidth(SELECTION_LINE_WIDTH);
        stroke.setStrokeColor(SELECTION_COLOR);
        polygonSymbolizer.setStroke(stroke);
        Rule rule =  new Rule();
        rule.addPolygonSymbolizer(polygonSymbolizer);
        return rule;
    }

    public static List<Rule> getMulticolorSelectionStyles() {
        return null;
    }

}
