package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker that opens on today and is limited by maxDate and an optional minDate. It reports
 * the chosen date as a "year-MM-dd" string.
 */
public class DatePickerFragment extends AppCompatDialogFragment
                implements DatePickerDialog.OnDateSetListener {

    public DatePickerFragment() {
        super();
    }

    private DateSetupCallback feedback;
    private DateRange dateRange;
    private Date maxDate;
    private Date minDate = null;

    /**
     * maxDate must not be null, since onCreateDialog calls getTime() on it. minDate may be null
     * for no lower bound.
     */
    public DatePickerFragment(DateSetupCallback feed, DateRange dr, Date max, Date min)
    {
        feedback = feed;
        dateRange = dr;
        maxDate = max;
        minDate = min;
    }

    public DatePickerFragment(DateSetupCallback feed, DateRange dr, Date max)
    {
        feedback = feed;
        dateRange = dr;
        maxDate = max;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker that the system rebuilds, after a rotation, has no callback and no limits
        // any more, so it closes.
        if (feedback == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog picker = new DatePickerDialog(getActivity(), this, year, month, day);

        picker.getDatePicker().setMaxDate(maxDate.getTime());
        if (minDate != null)
            picker.getDatePicker().setMinDate(minDate.getTime());

        return picker;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
    }

    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
    {
        String y = Integer.toString(year);
        // DatePicker months start at 0, so 1 is added. Month and day are padded to two digits:
        // month=2, dayOfMonth=5 gives "-03-05". The year is not padded.
        String m = ((month+1)>9) ? Integer.toString(month+1) : "0"+Integer.toString(month+1);
        String d = (dayOfMonth>9) ? Integer.toString(dayOfMonth) : "0"+Integer.toString(dayOfMonth);
        feedback.onDatePicked(dateRange, y+"-"+m+"-"+d);
    }

    public interface DateSetupCallback {
        void onDatePicked(DateRange dt, String time);
    }
}
