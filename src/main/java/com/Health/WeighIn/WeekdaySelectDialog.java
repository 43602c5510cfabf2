/*
 * Dialog for picking one of seven day indexes, 0 to 6, with a radio group. In onCreate the
 * caller's current index checks the matching option, and each check change rewrites selectedDay.
 * Close and validate both report selectedDay with a validated flag through DaySelectCallback and
 * then dismiss.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

public class WeekdaySelectDialog extends Dialog {
    private DaySelectCallback callback;
    private Button closeButton;
    private Button validateButton;
    private RadioGroup dayGroup;
    /**
     * Starts as the caller's index and follows the radio group, so close also returns the last
     * checked day, not always the starting one.
     */
    private int selectedDay;

    public WeekdaySelectDialog(Context context, Activity activity, int currentDay, DaySelectCallback callback) {
        super(context);
        this.selectedDay = currentDay;
        this.callback = callback;
    }

    public interface DaySelectCallback {
        void onDaySelected(Boolean validated, int dayIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogselectjour);
        this.setCancelable(false);
        closeButton = (Button) findViewById(R.id.buttonCloseDateSelectJour);
        validateButton = (Button) findViewById(R.id.buttonValiderDateSelectJour);
        closeButton.setOnClickListener(new CloseDayListener());
        validateButton.setOnClickListener(new ValidateDayListener());
        dayGroup = (RadioGroup) findViewById(R.id.GroupSelectJour);
        // The listener is attached before the initial check, so check() fires it and sets
        // selectedDay from the option id, which for 0 to 6 is the same index. An index outside 0
        // to 6 checks nothing, and that value is returned unchanged unless the user picks an
        // option.
        dayGroup.setOnCheckedChangeListener(new DayCheckedListener());

        switch (selectedDay) {
            case 0:
                dayGroup.check(R.id.option1);
                break;
            case 1:
                dayGroup.check(R.id.option2);
                break;
            case 2:
                dayGroup.check(R.id.option3);
                break;
            case 3:
                dayGroup.check(R.id.option4);
                break;
            case 4:
                dayGroup.check(R.id.option5);
                break;
            case 5:
                dayGroup.check(R.id.option6);
                break;
            case 6:
                dayGroup.check(R.id.option7);
                break;
        }
    }

    private class CloseDayListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            callback.onDaySelected(false, selectedDay);
            dismiss();
        }
    }

    private class ValidateDayListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            callback.onDaySelected(true, selectedDay);
            dismiss();
        }
    }

    /**
     * option1 to option7 map to 0 to 6, the reverse of the switch in onCreate; any other id leaves
     * selectedDay as it is.
     */
    private class DayCheckedListener implements android.widget.RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.option1:
                    selectedDay = 0;
                    break;
                case R.id.option2:
                    selectedDay = 1;
                    break;
                case R.id.option3:
                    selectedDay = 2;
                    break;
                case R.id.option4:
                    selectedDay = 3;
                    break;
                case R.id.option5:
                    selectedDay = 4;
                    break;
                case R.id.option6:
                    selectedDay = 5;
                    break;
                case R.id.option7:
                    selectedDay = 6;
                    break;
            }
        }
    }
}
