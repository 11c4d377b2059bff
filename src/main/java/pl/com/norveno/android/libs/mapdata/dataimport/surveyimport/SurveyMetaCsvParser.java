/*
 * Parses a semicolon-separated survey meta file, always read as UTF-8, into SurveyMeta objects
 * grouped by the guid of their object. isMetaFileValid checks only the header. getData maps each
 * line's values to the header's names and converts them in toMeta, skipping any line that lacks a
 * guid or fails conversion.
 */
package pl.com.norveno.android.libs.mapdata.dataimport.surveyimport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Reads the survey meta CSV beside a layer's shapefile: a header with the meta table's column
 * names, then one line per vertex, the values separated by ';'. An empty value is null.
 */
public class SurveyMetaCsvParser {
    private static final String SEPARATOR = ";";
    /**
     * These are the columns a valid header must name; extra columns are allowed, in any order.
     */
    private static final List<String> COLUMNS = Arrays.asList("guid", "vector_idx", "survey_method", "height_amsl",
            "height_geoid", "x_project", "y_project", "longitude", "latitude", "pdop", "hrms", "vrms",
            "fixed_sats", "gps_status");

    /**
     * Whether the file's header names every column of the meta table.
     */
    public boolean isMetaFileValid(File file) {
        try (BufferedReader reader = open(file)) {
            String header = reader.readLine();
            // An empty file gives a null header and so counts as invalid.
            return header != null && Arrays.asList(header.trim().split(SEPARATOR)).containsAll(COLUMNS);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The readings by the guid of their object, in the file's order. A line that cannot be read
     * is left out.
     */
    public Map<String, List<SurveyMeta>> getData(File file) {
        Map<String, List<SurveyMeta>> result = new LinkedHashMap<>();
        try (BufferedReader reader = open(file)) {
            List<String> header = Arrays.asList(reader.readLine().trim().split(SEPARATOR));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The limit -1 keeps trailing empty values, so "g1;0;;" gives 4 values rather than
                // 2. A line shorter than the header leaves its later columns out of the row.
                String[] values = line.split(SEPARATOR, -1);
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < header.size() && i < values.length; i++) {
                    row.put(header.get(i), values[i].trim());
                }
                if (StringUtils.isNullOrEmpty(row.get("guid"))) {
                    continue;
                }
                try {
                    // A required column that is absent leads to parseInt(null), which throws
                    // NumberFormatException, or parseDouble(null), which throws
                    // NullPointerException. An empty value fails to parse. In each case the catch
                    // below skips only this line.
                    SurveyMeta meta = toMeta(row);
                    // The linked map keeps guids in the order they first appear, and each guid's
                    // readings stay in line order.
                    if (!result.containsKey(meta.guid)) {
                        result.put(meta.guid, new ArrayList<SurveyMeta>());
                    }
                    result.get(meta.guid).add(meta);
                } catch (NumberFormatException | NullPointerException e) {
                    // a line with a value missing or no number
                }
            }
        } catch (IOException e) {
            // A read error keeps the readings gathered so far.
            return result;
        }
        return result;
    }

    private static SurveyMeta toMeta(Map<String, String> row) {
        SurveyMeta meta = new SurveyMeta();
        meta.guid = row.get("guid");
        // vector_idx and the four coordinates are required. The heights, precision values and
        // satellite fields are optional, and an empty one means null: with "g1;3;GPS;;" the
        // height_amsl value is empty, so heightAmsl is null. survey_method is kept as read.
        meta.vectorIdx = Integer.parseInt(row.get("vector_idx"));
        meta.surveyMethod = row.get("survey_method");
        meta.heightAmsl = optionalDouble(row.get("height_amsl"));
        meta.heightGeoid = optionalDouble(row.get("height_geoid"));
        meta.xProject = Double.parseDouble(row.get("x_project"));
        meta.yProject = Double.parseDouble(row.get("y_project"));
        meta.longitude = Double.parseDouble(row.get("longitude"));
        meta.latitude = Double.parseDouble(row.get("latitude"));
        meta.pdop = optionalDouble(row.get("pdop"));
        meta.hrms = optionalDouble(row.get("hrms"));
        meta.vrms = optionalDouble(row.get("vrms"));
        meta.fixedSats = StringUtils.isNullOrEmpty(row.get("fixed_sats")) ? null : Integer.valueOf(row.get("fixed_sats"));
        meta.gpsStatus = StringUtils.isNullOrEmpty(row.get("gps_status")) ? null : Integer.valueOf(row.get("gps_status"));
        return meta;
    }

    private static Double optionalDouble(String value) {
        return StringUtils.isNullOrEmpty(value) ? null : Double.valueOf(value);
    }

    private static BufferedReader open(File file) throws IOException {
        return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    }
}
