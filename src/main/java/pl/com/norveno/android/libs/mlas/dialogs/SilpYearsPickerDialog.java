/*
 * A dialog with two year pickers, each ranging from FIRST_YEAR to the current year, that start at
 * the stored years. OK passes the two years to the feedback in ascending order. Both the feedback
 * and the starting years must be set before the dialog is created.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Picks a range of years, from and to, up to the current year; the earlier one is always "from".
 */
public class SilpYearsPickerDialog extends DialogFragment {
    /**
     * The earliest year either picker offers.
     */
    private static final int FIRST_YEAR = 1990;

    public interface YearsPicked {
        void onYearsPicked(int from, int to);
    }

    /**
     * An optional callback; while it is null, OK only closes the dialog.
     */
    private YearsPicked feedback;
    /**
     * Both years start at the current year, read when the instance is constructed.
     */
    private int from = Calendar.getInstance().get(Calendar.YEAR);
    private int to = from;

    public void setYearsPickedFeedback(YearsPicked feedback) {
        this.feedback = feedback;
    }

    /**
     * Has effect only when called before onCreateDialog builds the pickers.
     */
    public void setPreviouslyPickedYears(int from, int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker fromPicker = yearPicker(from);
        final NumberPicker toPicker = yearPicker(to);
        LinearLayout pickers = new LinearLayout(getActivity());
        pickers.addView(fromPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pickers.addView(toPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.silp_years_picker_title)
                .setView(pickers)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (feedback != null) {
                            // min and max order the pair. For example, from 2015 and to 2010 are
                            // reported as (2010, 2015).
                            feedback.onYearsPicked(Math.min(fromPicker.getValue(), toPicker.getValue()),
                                    Math.max(fromPicker.getValue(), toPicker.getValue()));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private NumberPicker yearPicker(int year) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(FIRST_YEAR);
        // The upper limit is read from the clock when each picker is built.
        picker.setMaxValue(Calendar.getInstance().get(Calendar.YEAR));
        picker.setValue(year);
        return picker;
    }
}
