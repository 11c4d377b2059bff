/*
 * Shared keys and numeric action codes for an attribute-filter selection: four string keys name
 * the values that travel with a selection, and Actions holds the codes for what to do with it.
 */
package pl.com.norveno.android.mapview.commons;

public class AttributesFilterSelectionParams {
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String TABLE_TITLE = "TABLE_TITLE";
    public static final String ACTION = "ACTION";
    public static final String SELECTION_COLOR = "SELECTION_COLOR";

    public static class Actions{
        public static final int SHOW_TABLE = 1;
        public static final int ZOOM_TO_SELECTION = 2;
        public static final int CLEAR_SELECTION = 3;
        public static final int EDIT_SELECTION_STYLE = 4;
        public static final int SELECTION_CLEARED = 5;
        public static final int CLEAR_SELECTION_DATA = 6;
        /**
         * SELECT_ON_MAP is zero, so the codes run from 0 to 6 with no duplicates.
         */
        public static final int SELECT_ON_MAP = 0;
    }

}
