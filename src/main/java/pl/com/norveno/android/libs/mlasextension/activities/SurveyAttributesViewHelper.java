/*
 * Builds one row per survey attribute and keeps the rows and the attribute objects in step.
 * inflateAttribute lays out a row and fills it with show. refreshValuesInViews repaints rows from
 * the attributes, readAttributeFields copies field text into them, and validateFields checks the
 * stored values and marks bad fields. The caller keeps the map from attribute name to row, and
 * every lookup inside a row goes through the VALUE_TAG tag; clicks go to SaveSurveyActivity.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.DatePickerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.DateRange;

/**
 * The survey form's rows: each attribute's name and its value field (text, number, date picked
 * from a calendar, a text picked from the layer's values or scanned, or the count of multimedia
 * files with buttons to open and add them), and the reading and checking of the values typed.
 */
public final class SurveyAttributesViewHelper {
    /**
     * Marks the one view per row that shows the value. inflateAttribute tags exactly one, and
     * findViewWithTag in the other methods finds it without a stored reference.
     */
    private static final String VALUE_TAG = "attributeValue";
    /**
     * The latest date a date attribute takes: 2100-01-01.
     */
    private static final long MAX_DATE = 4102444800000L;

    private SurveyAttributesViewHelper() {
    }

    /**
     * Returns a vertical row: the label (the description when there is one, the name otherwise)
     * above a horizontal field line. readOnly drops the add, pick and scan buttons and disables
     * the text field; the multimedia open button stays.
     */
    public static View inflateAttribute(final SaveSurveyActivity activity, final LayerAttributeValue attribute, boolean readOnly) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(activity);
        name.setText(attribute.getAttrDescription() != null ? attribute.getAttrDescription() : attribute.getAttrName());
        row.addView(name);
        LinearLayout field = new LinearLayout(activity);
        row.addView(field);
        if (LayerVectorAttributeType.isMultimediaAttribute(attribute.getAttrType())) {
            TextView count = new TextView(activity);
            count.setTag(VALUE_TAG);
            field.addView(count, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            field.addView(button(activity, R.string.survey_attribute_open, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openMultimediaAttribute(attribute);
                }
            }));
            if (!readOnly) {
                field.addView(button(activity, R.string.survey_attribute_add, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.addNewMultimediaItem(attribute);
                    }
                }));
            }
        } else {
            final EditText value = new EditText(activity);
            value.setTag(VALUE_TAG);
            value.setEnabled(!readOnly);
            field.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (attribute.getAttrType() == LayerVectorAttributeType.INTEGER) {
                value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else if (attribute.getAttrType() == LayerVectorAttributeType.DOUBLE) {
                value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            } else if (attribute.getAttrType() == LayerVectorAttributeType.DATE) {
                // The field is not focusable, so a tap fires the click listener and opens the
                // calendar instead of the keyboard; the text comes from the picker's callback.
                value.setFocusable(false);
                value.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker gets MAX_DATE as a Date and is shown with the attribute name
                        // as its fragment tag.
                        new DatePickerFragment(new DatePickerFragment.DateSetupCallback() {
                            @Override
                            public void onDatePicked(DateRange range, String date) {
                                value.setText(date);
                            }
                        }, DateRange.FROM, new Date(MAX_DATE)).show(activity.getSupportFragmentManager(), attribute.getAttrName());
                    }
                });
            } else if (!readOnly) {
                // Any other type, when editable, gets buttons to pick a value or to scan one, and
                // both hand the attribute to the activity.
                field.addView(button(activity, R.string.survey_attribute_pick, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.pickAttributeValue(attribute);
                    }
                }));
                field.addView(button(activity, R.string.survey_attribute_scan, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.openQrBarcodeScanner(attribute);
                    }
                }));
            }
            // The activity is itself a TextWatcher and hears of every change. Because it is added
            // first, it runs before the watcher below, so it sees each change before the attribute
            // holds it.
            value.addTextChangedListener(activity);
            // the typed text goes to its attribute at once, so a form rebuilt from the attributes keeps it
            value.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable typed) {
                    attribute.setAttrTextValue(typed.toString().trim());
                }
            });
        }
        // For a text field, setText here fires both watchers, so the attribute gets its value back
        // trimmed and the activity is told once while the row is still being built.
        show(activity, row, attribute);
        return row;
    }

    private static Button button(Context context, int text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Multimedia rows show how many pieces splitStringByChar yields when the stored names are
     * split at ';', formatted by survey_attribute_files; other rows show the stored text.
     */
    private static void show(Context context, View row, LayerAttributeValue attribute) {
        TextView value = row.findViewWithTag(VALUE_TAG);
        if (LayerVectorAttributeType.isMultimediaAttribute(attribute.getAttrType())) {
            int files = StringUtils.splitStringByChar(attribute.getAttrTextValue(), ';').size();
            value.setText(context.getString(R.string.survey_attribute_files, files));
        } else {
            value.setText(attribute.getAttrTextValue());
        }
    }

    /**
     * Rows are found by attribute name. An attribute with no row is skipped, and a row that no
     * attribute names keeps its text.
     */
    public static void refreshValuesInViews(Context context, HashMap<String, View> views, ArrayList<LayerAttributeValue> attributes) {
        for (LayerAttributeValue attribute : attributes) {
            if (views.containsKey(attribute.getAttrName())) {
                show(context, views.get(attribute.getAttrName()), attribute);
            }
        }
    }

    /**
     * Copies the values typed into the attributes; multimedia lists change through their own
     * screens.
     */
    public static void readAttributeFields(HashMap<String, View> views, ArrayList<LayerAttributeValue> attributes) {
        for (LayerAttributeValue attribute : attributes) {
            View row = views.get(attribute.getAttrName());
            // The cast holds because each non-multimedia row tags an EditText. The trim matches
            // what the text watcher stores, so both paths give the same value.
            if (row != null && !LayerVectorAttributeType.isMultimediaAttribute(attribute.getAttrType())) {
                attribute.setAttrTextValue(((TextView) row.findViewWithTag(VALUE_TAG)).getText().toString().trim());
            }
        }
    }

    /**
     * Marks the fields whose value is no number of their kind, or longer than the attribute
     * takes; true when there is none.
     */
    public static boolean validateFields(HashMap<String, View> views, ArrayList<LayerAttributeValue> attributes) {
        // Checks the values stored in the attributes, not the field text, so those values must
        // have been copied first, as the text watchers and readAttributeFields do. Every bad field
        // is marked; the loop does not stop at the first.
        boolean valid = true;
        for (LayerAttributeValue attribute : attributes) {
            View row = views.get(attribute.getAttrName());
            String value = attribute.getAttrTextValue();
            if (row == null || LayerVectorAttributeType.isMultimediaAttribute(attribute.getAttrType()) || StringUtils.isNullOrEmpty(value)) {
                continue;
            }
            Integer error = null;
            try {
                if (attribute.getAttrType() == LayerVectorAttributeType.INTEGER) {
                    // Parsed as long, so any whole number in long range passes, such as
                    // 5000000000, while "12.5" fails.
                    Long.parseLong(value);
                } else if (attribute.getAttrType() == LayerVectorAttributeType.DOUBLE) {
                    Double.parseDouble(value);
                }
            } catch (NumberFormatException e) {
                error = R.string.survey_attribute_not_a_number;
            }
            // A length of zero or less sets no limit. This check runs second and replaces the
            // number message: with length 3, "abcd" in an INTEGER field is reported as too long.
            if (attribute.getLength() > 0 && value.length() > attribute.getLength()) {
                error = R.string.survey_attribute_too_long;
            }
            if (error != null) {
                TextView field = row.findViewWithTag(VALUE_TAG);
                // The length is passed as a format argument to either message, and a message
                // without a placeholder ignores it.
                field.setError(field.getContext().getString(error, attribute.getLength()));
                valid = false;
            }
        }
        return valid;
    }
}
