/*
 * Holds one style rule: its name, title, an optional equality filter and a list of symbolizers for
 * each geometry kind. SldParser fills it while reading a Rule element and then adds it to its
 * result.
 */
package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule of a style: the features it applies to (all, or those whose attribute equals the
 * filter's value) and how it draws them.
 */
public class Rule {
    private String name;
    private String title;
    /**
     * A null attribute means the filter was never set; both parts are set together through
     * setFilter.
     */
    private String filterAttribute;
    private String filterValue;
    /**
     * The getters return these lists themselves, not copies, so changes a caller makes show up in
     * the rule.
     */
    private final List<PolygonSymbolizer> polygonSymbolizers = new ArrayList<>();
    private final List<LineSymbolizer> lineSymbolizers = new ArrayList<>();
    private final List<PointSymbolizer> pointSymbolizers = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The value can be an empty string, which SldParser sets for a Literal with no text.
     */
    public void setFilter(String attribute, String value) {
        filterAttribute = attribute;
        filterValue = value;
    }

    public String getFilterAttribute() {
        return filterAttribute;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void addPolygonSymbolizer(PolygonSymbolizer symbolizer) {
        polygonSymbolizers.add(symbolizer);
    }

    public void addLineSymbolizer(LineSymbolizer symbolizer) {
        lineSymbolizers.add(symbolizer);
    }

    public void addPointSymbolizer(PointSymbolizer symbolizer) {
        pointSymbolizers.add(symbolizer);
    }

    public List<PolygonSymbolizer> getPolygonSymbolizers() {
        return polygonSymbolizers;
    }

    public List<LineSymbolizer> getLineSymbolizers() {
        return lineSymbolizers;
    }

    public List<PointSymbolizer> getPointSymbolizers() {
        return pointSymbolizers;
    }
}
