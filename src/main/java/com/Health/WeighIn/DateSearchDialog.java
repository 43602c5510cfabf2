/*
 * Dialog for entering a start and end date to search by, with each field filled through a date
 * picker that the hosting activity shows under id 1 for the start or id 2 for the end. Tapping a
 * field loads its current text, or today, into the static year, month and day and then asks the
 * activity for that picker. The public listener fields belong to those pickers: on a date set they
 * copy the date into the same statics and write it back through updateDateText, and on cancel or
 * dismiss they remove the picker. Close and confirm both hand the two field texts to
 * DateSearchCallback with a validated flag and then dismiss.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateSearchDialog extends Dialog {
    /**
     * Static so the static updateDateText can reach it; each new instance overwrites it in the
     * constructor.
     */
    private static Activity activity;
    private String startDateText;
    private String endDateText;
    /**
     * Shared picker state, with month zero-based as in Calendar.MONTH, so one is added only when
     * formatting. The pick listeners overwrite all three before asking for a picker.
     */
    public static int year = 2011;
    public static int month = 1;
    public static int day = 1;
    /**
     * Static so updateDateText can write into them; they point at the views of whichever instance
     * last ran onCreate.
     */
    private static TextView startDateView;
    private static TextView endDateView;
    private DateSearchCallback callback;
    private Button validateButton;
    private Button closeButton;

    /**
     * Writes the shared date into the start or end field, then drops the matching picker dialog.
     * date is always day first so it can be parsed, while the displayed text follows the date
     * setting. For example, day 5, month 0, year 2012 gives "05/01/2012" or "01/05/2012".
     */
    private static void updateDateText(Boolean fromStart) {
        String date = String.format("%02d", day) + "/" + String.format("%02d", (month + 1)) + "/"
                + String.valueOf(year);
        String displayDate = date;

        // A non-zero date format setting displays month before day
        if (((MainActivity) activity).database.dateFormat != 0)
            displayDate = String.format("%02d", month + 1) + "/" + String.format("%02d", day) + "/" + String.valueOf(year);

        // SimpleDateFormat is lenient by default, so this parse checks the day/month/year shape
        // rather than rejecting, for example, day 31 in a 30-day month.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        if (fromStart) {
            try {
                sdf.parse(date);
                startDateView.setText(new StringBuilder().append(displayDate));
                // Removing picker 1 after a successful set means the next tap builds a fresh
                // picker from the updated year, month and day instead of reopening the old one.
                activity.removeDialog(1);
            } catch (ParseException ex) {
                // On a parse failure the field is cleared and the picker is not removed.
                startDateView.setText("");
            }
        } else {
            try {
                sdf.parse(date);
                endDateView.setText(new StringBuilder().append(displayDate));
                activity.removeDialog(2);
            } catch (ParseException e2) {
                endDateView.setText("");
            }
        }
    }

    /**
     * A date that toRegionalDate cannot convert starts as an empty field instead of failing
     * construction.
     */
    public DateSearchDialog(Context context, Activity activity, String startDate, String endDate,
            DateSearchCallback callback) {
        super(context);
        DateSearchDialog.activity = activity;
        try {
            startDateText = ((MainActivity) DateSearchDialog.activity).toRegionalDate(startDate);
        } catch (Exception e) {
            startDateText = "";
        }

        try {
            endDateText = ((MainActivity) DateSearchDialog.activity).toRegionalDate(endDate);
        } catch (Exception e) {
            endDateText = "";
        }

        this.callback = callback;
    }

    /**
     * validated is true only from the confirm button; both buttons pass the fields as displayed,
     * in the regional order, and a field is empty when it was cleared or never set.
     */
    public interface DateSearchCallback {
        void onSearchResult(Boolean validated, String startDate, String endDate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogdatesearch);
        // Back cannot cancel it, so the only ways out are the close and confirm buttons, each of
        // which reports to the callback.
        this.setCancelable(false);

        closeButton = (Button) findViewById(R.id.buttonCloseDateSearch);
        validateButton = (Button) findViewById(R.id.buttonValiderDateSearch);
        startDateView = (TextView) findViewById(R.id.EditDateSearchDeb);
        endDateView = (TextView) findViewById(R.id.EditDateSearchFin);

        closeButton.setOnClickListener(new CloseSearchListener());
        validateButton.setOnClickListener(new ConfirmSearchListener());

        Button clearStart = (Button) findViewById(R.id.buttonDelDateDeb);
        Button clearEnd = (Button) findViewById(R.id.buttonDelDateFin);
        clearStart.setOnClickListener(new ClearStartDateListener());
        clearEnd.setOnClickListener(new ClearEndDateListener());

        // The texts converted in the constructor are shown here, so a date that failed conversion
        // appears as an empty field.
        startDateView.setText(startDateText);
        endDateView.setText(endDateText);

        startDateView.setOnClickListener(new StartDatePickListener());
        startDateView.setKeyListener(((MainActivity) activity).noInputKeyListener);
        endDateView.setOnClickListener(new EndDatePickListener());
        endDateView.setKeyListener(((MainActivity) activity).noInputKeyListener);
    }

    private class CloseSearchListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            callback.onSearchResult(false, startDateView.getText().toString(), endDateView.getText().toString());
            dismiss();
        }
    }

    private class ConfirmSearchListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            callback.onSearchResult(true, startDateView.getText().toString(), endDateView.getText().toString());
            dismiss();
        }
    }

    private class ClearStartDateListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            startDateView.setText("");
        }
    }

    private class ClearEndDateListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            endDateView.setText("");
        }
    }

    private class StartDatePickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            int y, m, d;
            // An empty field opens the picker on today; otherwise the text is split using the date
            // format setting, and dm - 1 turns the month into Calendar's zero-based index.
            // Calendar.set is lenient by default, so day-first text 31/02/2012 comes back as 2
            // March 2012, with month index 2.
            String val = startDateView.getText().toString();
            if (val.length() == 0) {
                final Calendar c = Calendar.getInstance();
                y = c.get(Calendar.YEAR);
                m = c.get(Calendar.MONTH);
                d = c.get(Calendar.DAY_OF_MONTH);
            } else {
                Calendar cal = Calendar.getInstance();
                int dy = DateUtils.parseYearPart(val);
                int dm = DateUtils.parseMonthPart(val, false, ((MainActivity) activity).database.dateFormat);
                int dd = DateUtils.parseDayPart(val, false, ((MainActivity) activity).database.dateFormat);
                cal.set(dy, dm - 1, dd);
                y = cal.get(Calendar.YEAR);
                m = cal.get(Calendar.MONTH);
                d = cal.get(Calendar.DAY_OF_MONTH);
            }
            year = y;
            month = m;
            day = d;
            ((MainActivity) activity).showDialogById(1);
        }
    }

    private class EndDatePickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            int y, m, d;
            String val = endDateView.getText().toString();
            if (val.length() == 0) {
                final Calendar c = Calendar.getInstance();
                y = c.get(Calendar.YEAR);
                m = c.get(Calendar.MONTH);
                d = c.get(Calendar.DAY_OF_MONTH);
            } else {
                Calendar cal = Calendar.getInstance();
                int dy = DateUtils.parseYearPart(val);
                int dm = DateUtils.parseMonthPart(val, false, ((MainActivity) activity).database.dateFormat);
                int dd = DateUtils.parseDayPart(val, false, ((MainActivity) activity).database.dateFormat);
                cal.set(dy, dm - 1, dd);
                y = cal.get(Calendar.YEAR);
                m = cal.get(Calendar.MONTH);
                d = cal.get(Calendar.DAY_OF_MONTH);
            }
            year = y;
            month = m;
            day = d;
            // Id 2 is the end picker, matched by removeDialog(2) in updateDateText and in the end
            // listeners.
            activity.showDialog(2);
        }
    }

    /**
     * The picked date has to be copied into the statics first, because updateDateText reads only
     * those.
     */
    public DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            updateDateText(true);
        }
    };

    public DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            updateDateText(false);
        }
    };

    /**
     * Removes a cancelled picker so the next tap rebuilds it from the current field instead of
     * showing the old selection.
     */
    public DialogInterface.OnCancelListener startCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            activity.removeDialog(1);
        }
    };

    public DialogInterface.OnCancelListener endCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            activity.removeDialog(2);
        }
    };

    /**
     * Like the cancel listeners, these remove the picker when it closes, so a later showDialog for
     * the same id builds a new one.
     */
    public DialogInterface.OnDismissListener startDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            activity.removeDialog(1);
        }
    };

    public DialogInterface.OnDismissListener endDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            activity.removeDialog(2);
        }
    };
}
