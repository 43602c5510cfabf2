/*
 * Turns the rows of HistoryView.historyAdapter into series on a WeightGraphView in the chart tab,
 * with goal, target and forecast overlays chosen by toggle buttons. updateChart drives each draw.
 * It puts the view back in its container, then calls fillChartData to build the data points,
 * labels, value range and any empty forecast slots (through buildChartPoints). Next
 * refreshOverlays adds the reference lines, and finally the Y bounds and viewport are set. These
 * steps share state through fields such as pointCount, previousPointCount, displayedPoints,
 * lastLabel, lastMeasuredDate and the min and max pairs, so fillChartData must run before any
 * overlay method. Each toggle saves its setting on the MainActivity database object and clears
 * MainActivity.chartDrawn, which updateChart checks to skip redundant redraws; the chart can also
 * be rendered to a bitmap, saved as a JPEG and shared.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Every use of the host goes through a cast to MainActivity, so the activity passed in must be
 * one. Its layout must also contain every view id looked up in the constructor and in bindToggles.
 */
public class ChartManager {

    private Activity activity;

    // Graph display mode: 1=weight, 2=muscle, 3=weight+muscle, 0=custom
    public int chartMode = 1;

    /**
     * Created once in the constructor; on each draw updateChart empties chartContainer and adds
     * this same view back.
     */
    private WeightGraphView chartView;
    private LinearLayout chartContainer;
    private Button graphTypeButton;
    private ToggleButton zoomToggle;
    private ToggleButton objectifToggle;
    private ToggleButton trendToggle;
    private ToggleButton showValueToggle;
    private ToggleButton legendToggle;
    private ToggleButton forecastToggle;

    /**
     * Index of the checked entry in the graph-type dialog. onGraphSelected sets it, and
     * showGraphTypeDialog resets it to 0 when it exceeds the list size.
     */
    private int selectedGraph = 0;
    /**
     * minWeight and maxWeight are the plotted value range built by fillChartData. A bound of 0
     * counts as unset there, so the next value replaces it; updateChart pads both by 1.5 for the Y
     * axis.
     */
    private float minWeight = 0;
    private float maxWeight = 0;
    /**
     * Value range of the target line. drawTargetLine writes it, and updateChart reads it to widen
     * the Y axis in mode 1 when the trend toggle is on.
     */
    private float trendMin;
    private float trendMax;
    /**
     * Value range of the forecast line. drawForecastLine writes it only when its end value is
     * positive, and updateChart reads it the same way as trendMin and trendMax.
     */
    private float forecastMin;
    private float forecastMax;
    /**
     * Value of the last row read in modes 1 and 3, where the forecast line starts. With a single
     * row it stays 0, because fillChartData only sets its running value from the second row on.
     */
    private float lastWeight = 0;
    /**
     * Stroke width shared by every series: 1.7, 3 or 1.8, depending on the screen class picked in
     * the constructor.
     */
    private float lineWidth;
    /**
     * labelCount and labelStep are passed unchanged to configureLabels on every draw.
     */
    private int labelCount;
    private int labelStep;
    /**
     * Goal in the display unit: targetWeightKg when weightUnit is 0, targetWeightLb otherwise.
     */
    private float goalWeight = 0;
    /**
     * Number of X slots. In modes 1 and 3 it starts as the adapter row count and grows by the
     * forecast slots. In modes 0 and 2 it is the number of rows that had a value.
     */
    private int pointCount;
    /**
     * 1-based X position of the first kept row; the target line starts there.
     */
    private int firstPosition;
    /**
     * Day-first date of the first kept row, or empty. drawTargetLine uses it to measure the target
     * line's starting value.
     */
    private String firstChartDate;
    /**
     * pointCount before forecast slots are appended, which is the X position of the last measured
     * point. drawTargetLine and drawForecastLine compare it with pointCount to tell whether slots
     * exist.
     */
    private float previousPointCount = 0;
    /**
     * Day-first date of the last row read, later moved by buildChartPoints to the date of the last
     * forecast slot. The date arithmetic here passes it through convertToIsoDate, so it must stay
     * in dd/MM/yy or dd/MM/yyyy form.
     */
    private String lastLabel;
    private String lastDate;
    /**
     * The last measured date, kept unchanged when buildChartPoints moves lastLabel.
     */
    private String lastMeasuredDate;
    /**
     * Adapter row count at the last fillChartData; drawForecastLine needs more than one.
     */
    private int itemCount;
    /**
     * The series array from the last fillChartData: measured points first, then any forecast
     * slots. drawForecastLine walks it starting from the last measured point.
     */
    private ChartData.DataPoint[] displayedPoints = null;

    /**
     * Listeners, sizes and toggles are set up once here. The view must exist before bindToggles,
     * which sets zoom on it. chartMode still holds its initial 1 at this point, so the legend
     * starts shown and the goal and trend toggles may start checked.
     */
    public ChartManager(Activity activity) {
        this.activity = activity;

        ImageView helpButton = (ImageView) this.activity.findViewById(R.id.imageViewAideChart);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showRateDialog(R.string.menu_aide, R.string.TextAideGraphOffLine, R.drawable.aide, ChartManager.this.activity);
            }
        });

        ImageView selectButton = (ImageView) this.activity.findViewById(R.id.imageViewSelectChart);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In debug mode the size bits of the Configuration are rewritten. Clearing the
                // xlarge bit and then OR-ing in the large value turns small, normal, large and
                // xlarge all into large before the options menu opens.
                if (AppState.debugMode) {
                    Configuration conf = ((MainActivity) ChartManager.this.activity).appContext.getResources().getConfiguration();
                    conf.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
                    conf.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
                }
                ChartManager.this.activity.openOptionsMenu();
            }
        });

        // baseTextSize is 3 on large screens and 0 otherwise, and is passed straight to the view.
        int baseTextSize = ((MainActivity) activity).isLargeScreen ? 3 : 0;
        // The first title is built while chartMode is 1, so it is the weight title followed by the
        // period text.
        chartView = new WeightGraphView(activity, buildTitle(), baseTextSize);
        chartView.setScalePhone(((MainActivity) activity).density);
        // There are three screen classes: not large (phones), large with isTablet, and other large
        // screens. Legend width and border are given in sp and converted to pixels for the current
        // display.
        if (!((MainActivity) activity).isLargeScreen) {
            chartView.setLegendWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 90, ((MainActivity) activity).resources.getDisplayMetrics()));
            chartView.setBorder((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, ((MainActivity) activity).resources.getDisplayMetrics()));
            lineWidth = 1.7f;
            chartView.setPointRadius(3);
            // On phones the label settings shrink with density: at density 2.0, 9 / 2 and 12 / 2
            // truncate to 4 and 6.
            labelStep = (int) (9 / ((MainActivity) activity).density);
            labelCount = (int) (12 / ((MainActivity) activity).density);
        } else if (((MainActivity) activity).isTablet) {
            chartView.setLegendWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 100, ((MainActivity) activity).resources.getDisplayMetrics()));
            chartView.setBorder((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60, ((MainActivity) activity).resources.getDisplayMetrics()));
            lineWidth = 3f;
            chartView.setPointRadius(4);
            labelStep = 9;
            labelCount = 12;
        } else {
            chartView.setLegendWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 120, ((MainActivity) activity).resources.getDisplayMetrics()));
            chartView.setBorder((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 70, ((MainActivity) activity).resources.getDisplayMetrics()));
            lineWidth = 1.8f;
            chartView.setPointRadius(3);
            labelStep = 18;
            labelCount = 22;
        }
        chartView.setVerticalLabelCount(3);
        chartView.setScalable(true);
        chartView.setShowLegend(chartMode == 1);
        chartView.setLegendAlign(ChartData.LegendAlign.TOP);

        bindToggles();

        // createFromAsset throws when the font asset is missing, which would abort construction.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto_medium.ttf");
        TextView title = (TextView) this.activity.findViewById(R.id.primaryNiveauChartOffLine);
        title.setTypeface(typeface);
    }

    /**
     * Converts the weight to kg when weightUnit is 1 or more, then divides it by the square of
     * initialHeightCm in metres. Example: 70 kg at 175 cm gives 70 / 1.75² = 22.86.
     */
    private float weightToBmi(float weight) {
        WeighInDatabase db = ((MainActivity) activity).database;
        if (db.weightUnit >= 1)
            weight = ((MainActivity) activity).lbsToKg(weight);
        float bmi = 0;
        try {
            // bmi first holds the height in metres and is then reused for the result.
            bmi = ((MainActivity) activity).database.initialHeightCm / 100.0f;
            bmi = weight / (bmi * bmi);
        } catch (Exception e) {
        }
        return bmi;
    }

    // Estimates body fat from BMI, age and sex when no measured value is present
    private float bodyFatOrEstimate(float bodyFat, float bmi) {
        // A measured value above 0 is returned as is. Without one, the estimate needs a nonzero
        // age, else 0 is returned. The estimate is 1.39 × BMI + 0.16 × age − 9, less a further
        // 10.34 when sex is 0. For BMI 22.86 and age 40 that is 29.18, or 18.84 with sex 0.
        float result = 0;
        if (bodyFat > 0) {
            result = bodyFat;
        } else {
            WeighInDatabase db = ((MainActivity) activity).database;
            int age = db.age;
            if (age != 0) {
                try {
                    result = db.sex == 0
                            ? (float) (bmi * 1.39 + age * 0.16 - 10.34 - 9)
                            : (float) (bmi * 1.39 + age * 0.16 - 0.0 - 9);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns date2 minus date1 in whole days. Each string is read as yyyy-MM-dd when it is 10
     * characters long and as yy-MM-dd otherwise. The result is negative when date2 comes first,
     * and 0 when either string is null or fails to parse, empty strings included.
     */
    private int daysBetween(String date1, String date2) {
        try {
            SimpleDateFormat sdf = date1.length() == 10 ? new SimpleDateFormat("yyyy-MM-dd") : new SimpleDateFormat("yy-MM-dd");
            Date d1 = sdf.parse(date1);
            SimpleDateFormat sdf2 = date2.length() == 10 ? new SimpleDateFormat("yyyy-MM-dd") : new SimpleDateFormat("yy-MM-dd");
            Date d2 = sdf2.parse(date2);
            long diff = d2.getTime() - d1.getTime();
            // Rounded, as a day across a daylight saving change is 23 or 25 hours long.
            return (int) Math.round(diff / 1000.0 / 86400);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads dd/MM/yyyy when the string has 10 characters and dd/MM/yy otherwise, and writes
     * yyyy-MM-dd. An empty or unparsable string throws ParseException. Each caller catches it and
     * falls back to 0 days, an empty end date or a null base date.
     */
    private String convertToIsoDate(String date) throws ParseException {
        SimpleDateFormat fmtFrom = date.length() == 10 ? new SimpleDateFormat("dd/MM/yyyy") : new SimpleDateFormat("dd/MM/yy");
        SimpleDateFormat fmtTo = new SimpleDateFormat("yyyy-MM-dd");
        return fmtTo.format(fmtFrom.parse(date));
    }

    // ---- Chart data ----

    private void onGraphSelected(String label, int position) {
        // Remembered so the dialog reopens with this entry checked.
        selectedGraph = position;
        // The chosen name is the one the no-data message names, whatever the type.
        ((MainActivity) activity).database.maColonne.description = label;

        // Exact matches of the three built-in labels give modes 1, 2 and 3; any other label is
        // treated as a custom column.
        if (label.compareTo(activity.getString(R.string.textItemPoids)) == 0)
            chartMode = 1;
        else if (label.compareTo(activity.getString(R.string.textItemPoidsMuscle)) == 0)
            chartMode = 2;
        else if (label.compareTo(activity.getString(R.string.textItemPoidsAndMuscle)) == 0)
            chartMode = 3;
        else {
            // Finds the custom column with this title and stores its row key; the third title,
            // index 2, gives valeurM3. If no title matches, selectedKey keeps its previous value.
            for (int i = 0; i < ((MainActivity) activity).database.maColonne.nbItems; i++) {
                String name = ((MainActivity) activity).database.maColonne.titres.get(i).get("titre");
                if (name.compareTo(label) == 0) {
                    ((MainActivity) activity).database.maColonne.selectedKey = String.format("valeurM%d", i + 1);
                    break;
                }
            }
            // The mode is also written through MainActivity.chartManager. chartDrawn is cleared so
            // the next updateChart is not skipped, and refreshHistoryPanel runs last.
            chartMode = 0;
        }
        ((MainActivity) activity).chartManager.chartMode = chartMode;
        ((MainActivity) activity).chartDrawn = false;
        ((MainActivity) activity).refreshHistoryPanel();
    }

    /**
     * Builds the empty forecast slots that follow the last measured point. They run from lastLabel
     * up to an end date and are spaced one day, one week or one four-week month apart, by history
     * view. Each slot has Y 0, a label and its display date, and X counts up from startPos.
     * Returns null when the end date is unparsable or not after lastLabel. On success lastLabel
     * moves to the last slot's date.
     */
    private ChartData.DataPoint[] buildChartPoints(int startPos, ChartData.DataPoint[] points) {
        // History positions 6 and 7 are averaged views, 4 and 7 are weekly, and 5 and 6 are
        // monthly, matching the period texts in buildTitle.
        boolean averaged = ((MainActivity) activity).historyHelper.lastPosition == 6
                || ((MainActivity) activity).historyHelper.lastPosition == 7;
        boolean byWeek = ((MainActivity) activity).historyHelper.lastPosition == 7
                || ((MainActivity) activity).historyHelper.lastPosition == 4;
        boolean byMonth = ((MainActivity) activity).historyHelper.lastPosition == 6
                || ((MainActivity) activity).historyHelper.lastPosition == 5;

        String endDate = "";
        try {
            if (((MainActivity) activity).database.goalDate.length() > 0) {
                // With a goal date and InitialMaxMoisPrev 0, the slots reach the goal date.
                // Otherwise the horizon is lastLabel plus that many months, replaced by the goal
                // date when DateUtils.isDateAfter(goal, horizon, true) holds. With no goal date
                // the horizon is lastLabel plus one month.
                if (((MainActivity) activity).database.InitialMaxMoisPrev == 0) {
                    endDate = convertToIsoDate(((MainActivity) activity).database.goalDate);
                } else {
                    Date curDate = DateUtils.parseDate(convertToIsoDate(lastLabel), "yyyy-MM-dd");
                    curDate = DateUtils.addMonths(curDate, ((MainActivity) activity).database.InitialMaxMoisPrev);
                    endDate = DateUtils.formatIsoDate(curDate);
                    if (DateUtils.isDateAfter(convertToIsoDate(((MainActivity) activity).database.goalDate), endDate, true))
                        endDate = convertToIsoDate(((MainActivity) activity).database.goalDate);
                }
            } else {
                Date savedDate = DateUtils.parseDate(convertToIsoDate(lastLabel), "yyyy-MM-dd");
                savedDate = DateUtils.addMonths(savedDate, 1);
                endDate = DateUtils.formatIsoDate(savedDate);
            }
        } catch (Exception e) {
            // Any parse failure leaves endDate empty; daysBetween then gives 0, and the method
            // returns null.
            endDate = "";
        }

        int daysDiff = 0;
        int pointTotal = 0;
        int monthCount = 0;
        try {
            daysDiff = daysBetween(convertToIsoDate(lastLabel), endDate);
            if (byWeek)
                pointTotal = daysDiff / 7;
            if (byMonth)
                monthCount = daysDiff / 7 / 4;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (daysDiff <= 0)
            return null;

        Date endDay = null;
        Date baseDate;
        try {
            endDay = DateUtils.parseDate(endDate, "yyyy-MM-dd");
            baseDate = DateUtils.parseDate(convertToIsoDate(lastLabel), "yyyy-MM-dd");
        } catch (Exception e) {
            e.printStackTrace();
            baseDate = null;
        }
        if (endDay == null)
            return null;

        // Daily views get one slot per day, so 30 days give 30 slots; weekly views keep the count
        // computed above.
        if (!byWeek)
            pointTotal = byMonth ? monthCount : daysDiff;
        ChartData.DataPoint[] extraPoints = new ChartData.DataPoint[pointTotal];

        String label = null;
        String dateStr = null;
        int curYear = 0;
        int maxDay = 0;
        int minDay = 0;
        int maxMonth = 0;
        int minMonth = 0;
        int lastMonth = 0;
        int yearVal = 0;

        // Slot i falls i + 1 periods after the last measured date, so the first slot is one period
        // later and the measured date itself is not repeated.
        for (int i = 0; i < pointTotal; i++) {
            Date curDate;
            if (byWeek)
                curDate = DateUtils.addDays(baseDate, (i + 1) * 7);
            else if (byMonth)
                curDate = DateUtils.addMonths(baseDate, i + 1);
            else
                curDate = DateUtils.addDays(baseDate, i + 1);
            dateStr = DateUtils.formatDisplayDate(curDate);

            // Labels follow the same pattern as fillChartData. The first slot carries a full
            // label; later ones add the month name only when the month changes and, in averaged
            // views, the year only when it changes.
            if (i != 0) {
                // Averaged views have no day part, so 0 stands in for the day.
                int dayVal = averaged ? 0 : DateUtils.parseDayPart(dateStr, false, 0);
                if (maxDay < dayVal)
                    maxDay = dayVal;
                if (dayVal < minDay)
                    minDay = dayVal;
                int monthVal = DateUtils.parseMonthPart(dateStr, false, 0);
                if (averaged) {
                    // The year is only shown when it changes
                    yearVal = DateUtils.parseYearPart(dateStr);
                    if (yearVal == curYear)
                        yearVal = 0;
                    else
                        curYear = yearVal;
                }
                if (maxMonth < monthVal)
                    maxMonth = monthVal;
                if (monthVal < minMonth)
                    minMonth = monthVal;
                if (!averaged)
                    label = getDayLabel(DateUtils.getDayOfWeek(curDate)) + " " + Integer.toString(dayVal);
                else if (byWeek)
                    label = String.format("%d", DateUtils.getWeekOfYear(curDate));
                else
                    label = getMonthLabel(monthVal);
                // Monthly averaged labels already are month names, so the month is not appended
                // twice.
                if (lastMonth != monthVal) {
                    if (!byMonth || !averaged)
                        label = label + " " + getMonthLabel(monthVal);
                }
                if (yearVal > 0)
                    label = label + " " + yearVal;
                lastMonth = monthVal;
            } else {
                // The first slot seeds the month, day and year trackers that later slots compare
                // against.
                minDay = averaged ? 0 : DateUtils.parseDayPart(dateStr, false, 0);
                maxMonth = DateUtils.parseMonthPart(dateStr, false, 0);
                if (averaged)
                    curYear = DateUtils.parseYearPart(dateStr);
                if (!averaged) {
                    String dow = "";
                    try {
                        dow = getDayLabel(DateUtils.getDayOfWeek(curDate));
                    } catch (Exception e) {
                    }
                    label = dow + " " + ((MainActivity) activity).formatInt(minDay);
                    label = label + " " + getMonthLabel(maxMonth);
                } else {
                    // Weekly averaged labels hold week number, month and year; monthly averaged
                    // labels hold month and year.
                    label = byWeek
                            ? String.format("%d", DateUtils.getWeekOfYear(curDate)) + " " + getMonthLabel(maxMonth) + " " + curYear
                            : getMonthLabel(maxMonth) + " " + curYear;
                }
                minMonth = maxMonth;
                lastMonth = minMonth;
                maxDay = minDay;
                yearVal = curYear;
            }
            // fillChartData passes startPos as pointCount + 1, so slot X positions continue
            // directly after the measured points. The date text is kept so drawForecastLine can
            // measure each slot's distance in days.
            extraPoints[i] = new ChartData.DataPoint(startPos + i, 0, label.trim(), 0, dateStr);
        }
        // label is set only if at least one slot was built.
        if (label != null)
            lastLabel = dateStr;
        return extraPoints;
    }

    /**
     * Days from an entry date (yyyy-MM-dd or yy-MM-dd, by length) to the goal date, read as
     * dd/MM/yyyy. With no goal date the end is lastLabel plus one month. Any failure gives 0.
     */
    private int daysFromEntry(String date) {
        int days = 0;
        try {
            SimpleDateFormat sdf1 = date.length() == 10 ? new SimpleDateFormat("yyyy-MM-dd") : new SimpleDateFormat("yy-MM-dd");
            Date d1 = sdf1.parse(date);

            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
            Date d2 = ((MainActivity) activity).database.goalDate.length() > 0
                    ? sdf2.parse(((MainActivity) activity).database.goalDate)
                    : DateUtils.addMonths(DateUtils.parseDate(convertToIsoDate(lastLabel), "yyyy-MM-dd"), 1);

            long diff = d2.getTime() - d1.getTime();
            days = (int) Math.round(diff / 1000.0 / 86400);
        } catch (Exception e) {
            days = 0;
        }
        return days;
    }

    /**
     * With flag 1 and a non-empty date, reads the date month-first as MM/dd/yy and rewrites it
     * day-first as dd/MM/yy. Any other flag, or a parse failure, returns the input unchanged.
     */
    private String toDisplayDate(String date, int flag) {
        try {
            if (date.length() > 0 && flag == 1) {
                SimpleDateFormat sdf1 = new SimpleDateFormat("MM/dd/yy");
                Date d1 = sdf1.parse(date);
                SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yy");
                return sdf2.format(d1);
            }
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Reads the history rows into chart points and returns whether at least one row was kept. Each
     * kept row gets X = count + 1, a label, an extra value and a day-first date, and widens
     * minWeight and maxWeight. Modes 1 and 3 then build the weight series, appending forecast
     * slots in mode 1 when that toggle is on and adding the muscle series in mode 3. Modes 0 and 2
     * plot the kept rows of the selected column.
     */
    private boolean fillChartData() {
        firstChartDate = "";
        String chartDate = "";
        try {
            // The database's first date in short display form, compared further down with the
            // first kept row's date; empty if reading it fails.
            chartDate = DateUtils.isoToShortDisplay(((MainActivity) activity).database.getFirstDate());
        } catch (Exception e) {
        }

        SimpleAdapter adapter = HistoryView.historyAdapter;
        itemCount = adapter.getCount();
        // In modes 0 and 2, pointCount is instead set to the kept-row count after the loop.
        if (chartMode == 1 || chartMode == 3)
            pointCount = itemCount;
        displayedPoints = null;

        // Sized for every row. In modes 0 and 2, skipped rows leave a null tail, which is why only
        // pointCount entries are copied into the custom series.
        ChartData.DataPoint[] customPoints = new ChartData.DataPoint[itemCount];
        ChartData.DataPoint[] musclePoints = new ChartData.DataPoint[itemCount];
        // Counts kept rows; each point's X is i + 1.
        Integer i = 0;
        int maxDay = 0;
        int minDay = 0;
        int year = 0;
        int maxMonth = 0;
        int minMonth = 0;
        int lastMonth = 0;
        int yearLabel = 0;
        float value = 0;
        // Averaged rows carry month and year in their own mois and annee fields, so no day is read
        // from them.
        boolean averaged = ((MainActivity) activity).historyHelper.lastPosition == 6
                || ((MainActivity) activity).historyHelper.lastPosition == 7;
        HashMap<String, String> row;

        goalWeight = ((MainActivity) activity).database.weightUnit == 0
                ? ((MainActivity) activity).database.targetWeightKg
                : ((MainActivity) activity).database.targetWeightLb;

        Integer rowIdx;
        boolean hasRows;
        // When sortAscending is false the adapter rows are read from the last index down;
        // otherwise they are read from 0 up.
        if (!((MainActivity) activity).database.sortAscending) {
            rowIdx = itemCount - 1;
            hasRows = rowIdx >= 0;
        } else {
            rowIdx = 0;
            hasRows = rowIdx < itemCount;
        }

        while (hasRows) {
            row = (HashMap<String, String>) adapter.getItem(rowIdx);
            // The index moves before the row is used, so hasRows false here means the current row
            // is the last one, and that row then sets lastLabel.
            if (!((MainActivity) activity).database.sortAscending) {
                rowIdx -= 1;
                hasRows = rowIdx >= 0;
            } else {
                rowIdx += 1;
                hasRows = rowIdx < itemCount;
            }

            // Modes 1 and 3 keep every row; modes 0 and 2 keep a row only if its value for
            // valueKey is not the empty string.
            boolean hasData = true;
            if (chartMode == 0)
                hasData = row.get(valueKey()) != "";
            else if (chartMode == 2)
                hasData = row.get(valueKey()) != "";

            if (hasData) {
                int month;
                if (i == 0) {
                    // When the goal line is shown in mode 1 and a goal is set, the range starts
                    // between the first value and the goal. For a start of 90 kg and a goal of 80
                    // kg, minWeight is 80 and maxWeight is the first value. weightLoss compares
                    // the kg fields whatever unit is shown.
                    if (chartMode == 1 && chartMode == 1 && objectifToggle.isChecked() && goalWeight > 0) {
                        boolean weightLoss = (((MainActivity) activity).database.startWeightKg
                                - ((MainActivity) activity).database.targetWeightKg) > 0;
                        if (((MainActivity) activity).database.weightUnit == 0) {
                            if (!weightLoss) {
                                minWeight = HistoryListAdapter.parseFloatSansTexte(row.get(valueKey()));
                                maxWeight = ((MainActivity) activity).database.targetWeightKg;
                            } else {
                                minWeight = ((MainActivity) activity).database.targetWeightKg;
                                maxWeight = HistoryListAdapter.parseFloatSansTexte(row.get(valueKey()));
                            }
                        } else {
                            if (!weightLoss) {
                                minWeight = HistoryListAdapter.parseFloatSansTexte(row.get(valueKey()));
                                maxWeight = ((MainActivity) activity).database.targetWeightLb;
                            } else {
                                minWeight = ((MainActivity) activity).database.targetWeightLb;
                                maxWeight = HistoryListAdapter.parseFloatSansTexte(row.get(valueKey()));
                            }
                        }
                    } else {
                        // Otherwise both ends start at the first value.
                        minWeight = HistoryListAdapter.parseFloatSansTexte(row.get(valueKey()));
                        maxWeight = minWeight;
                    }
                    maxDay = !averaged
                            ? DateUtils.parseDayPart(row.get("Date"), false, ((MainActivity) activity).database.dateFormat)
                            : 0;
                    if (averaged) {
                        month = Integer.parseInt(row.get("mois"));
                        year = Integer.parseInt(row.get("annee"));
                    } else {
                        month = DateUtils.parseMonthPart(row.get("Date"), false, ((MainActivity) activity).database.dateFormat);
                    }

                    // The first label is complete: day name, day and month; or month and year in
                    // averaged views; or the jours field, month and year when lastPosition is 7.
                    String label = "";
                    if (!averaged) {
                        String dow = "";
                        try {
                            dow = getDayLabel(Integer.parseInt(row.get("jours")));
                        } catch (Exception e) {
                        }
                        label = dow + " " + ((MainActivity) activity).formatInt(maxDay);
                        label = label + " " + getMonthLabel(month);
                    } else {
                        if (((MainActivity) activity).historyHelper.lastPosition != 7) {
                            label = getMonthLabel(month) + " " + year;
                        } else {
                            String wk = row.get("jours");
                            label = wk + " " + getMonthLabel(month);
                            label = label + " " + year;
                        }
                    }
                    float thisVal = HistoryListAdapter.parseFloatSansTexte(row.get(valueKey()));
                    float bmiVal = 0;
                    // An extra value is stored only in modes 1 and 3 with showBmiGraph above 0;
                    // otherwise it stays 0.
                    if ((chartMode == 1 || chartMode == 3) && ((MainActivity) activity).database.showBmiGraph > 0) {
                        bmiVal = weightToBmi(thisVal);
                        // showBmiGraph 1 stores BMI as the extra value. Mode 2 stores body fat,
                        // measured or estimated from that BMI.
                        if (((MainActivity) activity).database.showBmiGraph == 2) {
                            bmiVal = bodyFatOrEstimate(
                                    HistoryListAdapter.parseFloatSansTexte(row.get("BodyFat")), bmiVal);
                        }
                    }
                    // In weekly averaged views the date is replaced by formatRegionalDate of its
                    // month and year.
                    String displayDate = toDisplayDate(row.get("Date"), ((MainActivity) activity).database.dateFormat);
                    if (((MainActivity) activity).historyHelper.lastPosition == 7) {
                        int mo = DateUtils.parseMonthPart(displayDate, false, 0);
                        int yr = DateUtils.parseYearPart(displayDate);
                        displayDate = DateUtils.formatRegionalDate(mo, yr);
                    }
                    // A 7-character date gets day 28, which every month has, prefixed to it, so
                    // the result is a full day-first date that convertToIsoDate can read.
                    if (displayDate.length() == 7)
                        displayDate = "28" + "/" + displayDate;
                    // The last row's date becomes lastLabel, the point from which forecast slots
                    // and the end of the target line are measured.
                    if (!hasRows)
                        lastLabel = displayDate;
                    customPoints[i] = new ChartData.DataPoint(i + 1, thisVal, label.trim(), bmiVal, displayDate);
                    // Mode 3 also builds a muscle point with the same X, label and date.
                    if (chartMode == 3) {
                        float muscleVal = HistoryListAdapter.parseFloatSansTexte(row.get(muscleKey()));
                        musclePoints[i] = new ChartData.DataPoint(i + 1, muscleVal, label.trim(), 0, displayDate);
                    }
                    maxMonth = month;
                    minMonth = maxMonth;
                    yearLabel = year;
                    minDay = maxDay;
                } else {
                    int day = !averaged
                            ? DateUtils.parseDayPart(row.get("Date"), false, ((MainActivity) activity).database.dateFormat)
                            : 0;
                    if (maxDay < day)
                        maxDay = day;
                    if (day < minDay)
                        minDay = day;
                    // Take a first row in one year, then a row in the same year, then one in the
                    // next year: yearLabel is 0 for the second row and the new year for the third.
                    if (averaged) {
                        month = Integer.parseInt(row.get("mois"));
                        yearLabel = Integer.parseInt(row.get("annee"));
                        // The year is only shown when it changes
                        if (yearLabel == year) {
                            yearLabel = 0;
                        } else {
                            year = yearLabel;
                        }
                    } else {
                        month = DateUtils.parseMonthPart(row.get("Date"), false, ((MainActivity) activity).database.dateFormat);
                    }
                    if (maxMonth < month)
                        maxMonth = month;
                    if (month < minMonth)
                        minMonth = month;
                    // A bound of 0 counts as unset and is replaced by the next value, so a row
                    // whose value parses as 0 only holds the minimum until the following row.
                    value = HistoryListAdapter.parseFloatSansTexte(row.get(valueKey()));
                    if (value > maxWeight || maxWeight == 0)
                        maxWeight = value;
                    if (value < minWeight || minWeight == 0)
                        minWeight = value;
                    float bmiVal = 0;
                    if ((chartMode == 1 || chartMode == 3) && ((MainActivity) activity).database.showBmiGraph > 0) {
                        bmiVal = weightToBmi(value);
                        if (((MainActivity) activity).database.showBmiGraph == 2) {
                            bmiVal = bodyFatOrEstimate(
                                    HistoryListAdapter.parseFloatSansTexte(row.get("BodyFat")), bmiVal);
                        }
                    }
                    // Later labels are short: day name and day, the jours field when lastPosition
                    // is 7, or nothing for monthly averages. The month name is added on the first
                    // row of a new month, and the year when it changed.
                    String label;
                    if (!averaged) {
                        String dow = getDayLabel(Integer.parseInt(row.get("jours")));
                        label = dow + " " + Integer.toString(day);
                    } else if (((MainActivity) activity).historyHelper.lastPosition == 7) {
                        label = row.get("jours");
                    } else {
                        label = "";
                    }
                    if (lastMonth != month)
                        label = label + " " + getMonthLabel(month);
                    if (yearLabel > 0)
                        label = label + " " + yearLabel;
                    String displayDate = toDisplayDate(row.get("Date"), ((MainActivity) activity).database.dateFormat);
                    if (((MainActivity) activity).historyHelper.lastPosition == 7) {
                        int mo = DateUtils.parseMonthPart(displayDate, false, 0);
                        int yr = DateUtils.parseYearPart(displayDate);
                        displayDate = DateUtils.formatRegionalDate(mo, yr);
                    }
                    if (displayDate.length() == 7)
                        displayDate = "28" + "/" + displayDate;
                    if (!hasRows)
                        lastLabel = displayDate;
                    customPoints[i] = new ChartData.DataPoint(i + 1, value, label.trim(), bmiVal, displayDate);
                    if (chartMode == 3) {
                        float muscleVal = HistoryListAdapter.parseFloatSansTexte(row.get(muscleKey()));
                        // Only muscle values above 0 widen the range; a 0 value is still plotted.
                        if (muscleVal > 0) {
                            if (muscleVal > maxWeight || maxWeight == 0)
                                maxWeight = muscleVal;
                            if (muscleVal < minWeight || minWeight == 0)
                                minWeight = muscleVal;
                        }
                        musclePoints[i] = new ChartData.DataPoint(i + 1, muscleVal, label.trim(), 0, displayDate);
                    }
                }
                // Set once, from the first kept row, with the same conversions as the point dates,
                // except that a 7-character date gets day 01 here rather than 28.
                if (firstChartDate.length() == 0) {
                    firstChartDate = toDisplayDate(row.get("Date"), ((MainActivity) activity).database.dateFormat);
                    if (((MainActivity) activity).historyHelper.lastPosition == 7) {
                        int mo = DateUtils.parseMonthPart(firstChartDate, false, 0);
                        int yr = DateUtils.parseYearPart(firstChartDate);
                        firstChartDate = DateUtils.formatRegionalDate(mo, yr);
                    }
                    firstPosition = i + 1;
                    if (firstChartDate.length() == 7)
                        firstChartDate = "01" + "/" + firstChartDate;
                    // Cleared when DateUtils.isDateAfter(chartDate, firstChartDate, false) is
                    // false. convertToIsoDate then throws in drawTargetLine, whose countdays falls
                    // back to 0, so the target line starts at its reference weight.
                    if (!DateUtils.isDateAfter(chartDate, firstChartDate, false))
                        firstChartDate = "";
                }
                i += 1;
                // lastMonth changes only for kept rows, so a skipped row never triggers a month
                // name.
                lastMonth = month;
            }
        }

        ChartData.DataPoint[] weightPoints;
        ChartData.DataPoint[] musclePoints2;
        // Modes 1 and 3 build the weight series here; modes 0 and 2 take the else branch.
        if (chartMode != 0 && chartMode != 2) {
            lastWeight = value;
            previousPointCount = pointCount;
            // buildChartPoints later moves lastLabel to the date of the last forecast slot, so the
            // last measured date is kept here.
            lastMeasuredDate = lastLabel;
            ChartData.DataPoint[] forecastPoints;
            // Forecast slots are built only in mode 1; mode 3 never gets them.
            if (forecastToggle.isChecked() && chartMode != 3) {
                forecastPoints = buildChartPoints(pointCount + 1, customPoints);
            } else {
                lastDate = lastLabel;
                forecastPoints = null;
            }
            // Measured points come first, then slots: 20 rows and 30 slots give 50 points, with
            // pointCount 50 and previousPointCount 20. No muscle series is built in this branch.
            if (forecastPoints != null && forecastPoints.length > 0) {
                weightPoints = new ChartData.DataPoint[pointCount + forecastPoints.length];
                for (int j = 0; j < customPoints.length; j++) {
                    weightPoints[j] = new ChartData.DataPoint(
                            customPoints[j].xPos,
                            customPoints[j].yValue,
                            customPoints[j].text,
                            customPoints[j].extra,
                            customPoints[j].dateText);
                }
                int length = customPoints.length;
                int j = 0;
                try {
                    for (; j < forecastPoints.length; j++) {
                        weightPoints[length + j] = new ChartData.DataPoint(
                                forecastPoints[j].xPos,
                                forecastPoints[j].yValue,
                                forecastPoints[j].text,
                                forecastPoints[j].extra,
                                forecastPoints[j].dateText);
                    }
                } catch (Exception e) {
                    // A failed copy is logged, and the remaining slots stay null.
                    Log.d("WeighInLuxe", "datasup : " + e.toString());
                }
                pointCount += forecastPoints.length;
                musclePoints2 = null;
            } else {
                // Without slots the arrays are plain copies of the row points, one per adapter
                // row.
                weightPoints = new ChartData.DataPoint[pointCount];
                for (int j = 0; j < customPoints.length; j++) {
                    weightPoints[j] = new ChartData.DataPoint(
                            customPoints[j].xPos,
                            customPoints[j].yValue,
                            customPoints[j].text,
                            customPoints[j].extra,
                            customPoints[j].dateText);
                }
                if (chartMode == 3) {
                    musclePoints2 = new ChartData.DataPoint[pointCount];
                    for (int j = 0; j < musclePoints.length; j++) {
                        musclePoints2[j] = new ChartData.DataPoint(
                                musclePoints[j].xPos,
                                musclePoints[j].yValue,
                                musclePoints[j].text,
                                musclePoints[j].extra,
                                musclePoints[j].dateText);
                    }
                } else {
                    musclePoints2 = null;
                }
            }
        } else {
            // pointCount becomes the kept-row count; the series is built further down from
            // customPoints.
            pointCount = i;
            musclePoints2 = null;
            weightPoints = null;
        }

        // When no row was kept nothing is replaced, so the view keeps its previous series.
        if (i > 0) {
            chartView.removeAllSeries();
            chartView.refreshDrawableState();

            if (chartMode == 1 || chartMode == 3) {
                chartView.addSeries(new ChartSeries(
                        activity.getString(R.string.TextLegendCourbePoids),
                        new ChartSeries.SeriesStyle(
                                getLabelColor(),
                                lineWidth,
                                true,
                                showValueToggle.isChecked(),
                                false,
                                ((MainActivity) activity).database.weightUnit == 2),
                        weightPoints));
                chartView.configureLabels(((MainActivity) activity).database.weightUnit == 2, labelCount, labelStep);
                // drawForecastLine walks this array, so it has to include the forecast slots.
                displayedPoints = weightPoints;

                if (chartMode == 3) {
                    chartView.addSeries(new ChartSeries(
                            activity.getString(R.string.TextLegendCourbePoidsMuscle),
                            new ChartSeries.SeriesStyle(
                                    Color.rgb(255, 153, 0),
                                    lineWidth,
                                    true,
                                    showValueToggle.isChecked(),
                                    false,
                                    ((MainActivity) activity).database.weightUnit == 2),
                            musclePoints2));
                }
            } else {
                // Copies only the first pointCount entries, leaving out the null tail left by
                // skipped rows.
                ChartData.DataPoint[] customData = new ChartData.DataPoint[pointCount];
                for (int j = 0; j < customData.length; j++) {
                    customData[j] = new ChartData.DataPoint(
                            customPoints[j].xPos,
                            customPoints[j].yValue,
                            customPoints[j].text,
                            customPoints[j].extra,
                            customPoints[j].dateText);
                }
                chartView.addSeries(new ChartSeries(
                        activity.getString(R.string.TextLegendCourbeMesure),
                        new ChartSeries.SeriesStyle(
                                getLabelColor(),
                                lineWidth,
                                true,
                                showValueToggle.isChecked(),
                                false,
                                ((MainActivity) activity).database.weightUnit == 2),
                        customData));
                chartView.configureLabels(false, labelCount, labelStep);
                displayedPoints = customData;
            }
        }
        return i > 0;
    }

    // ---- Reference lines ----

    private void drawGoalLine() {
        // Horizontal line at goalWeight from X 1 to pointCount, so it also spans any forecast
        // slots; only mode 1 with a goal above 1 draws it.
        if (chartMode == 1 && goalWeight > 1) {
            ChartData.DataPoint[] goalData = new ChartData.DataPoint[2];
            goalData[0] = new ChartData.DataPoint(1, goalWeight, "", 0, "");
            goalData[1] = new ChartData.DataPoint(pointCount, goalWeight, "", 0, "");
            chartView.addSeries(new ChartSeries(
                    activity.getString(R.string.TextLegendObjectif),
                    new ChartSeries.SeriesStyle(
                            Color.rgb(255, 153, 0),
                            lineWidth,
                            false,
                            false,
                            false,
                            ((MainActivity) activity).database.weightUnit == 2),
                    goalData));
        }
    }

    // Straight line from the starting weight towards the goal weight at the goal date
    private void drawTargetLine() {
        // The line is sampled at the first plotted date, the last measured date and the last slot.
        // It is skipped outside modes 1 and 3, with no goal, or with one point or fewer.
        if (chartMode == 0 || chartMode == 2 || goalWeight < 1)
            return;
        if (pointCount <= 1)
            return;

        // weightLoss compares the kg start and target, whatever unit is shown.
        boolean weightLoss = (((MainActivity) activity).database.startWeightKg
                - ((MainActivity) activity).database.targetWeightKg) > 0;
        String firstDate = ((MainActivity) activity).database.getFirstDate();
        // Days from the first entry to the goal date, or to lastLabel plus one month; lastLabel
        // may already point at the last slot.
        int lastDayFromFirst = daysFromEntry(firstDate);

        float timeTargetValue;
        // The reference weight is the start weight in the display unit, or getWeight of an empty
        // string when DateObjectifStart is set.
        if (((MainActivity) activity).database.DateObjectifStart == null
                || ((MainActivity) activity).database.DateObjectifStart.length() <= 0) {
            timeTargetValue = (((MainActivity) activity).database.weightUnit == 0)
                    ? ((MainActivity) activity).database.startWeightKg
                    : ((MainActivity) activity).database.initialWeightLb;
        } else {
            timeTargetValue = ((MainActivity) activity).database.getWeight("");
        }
        float targetGoal = (((MainActivity) activity).database.weightUnit == 0)
                ? ((MainActivity) activity).database.targetWeightKg
                : ((MainActivity) activity).database.targetWeightLb;
        // Per-day change toward the goal, positive for both loss and gain: going from 90 to 80
        // over 100 days gives 0.1.
        float rateOfChange = weightLoss
                ? (timeTargetValue - targetGoal) / lastDayFromFirst
                : (targetGoal - timeTargetValue) / lastDayFromFirst;

        int countdays;
        try {
            // The line's value at the first plotted date: 30 days after the first entry it is 90 −
            // 30 × 0.1 = 87.
            countdays = daysBetween(firstDate, convertToIsoDate(firstChartDate));
        } catch (ParseException e) {
            e.printStackTrace();
            countdays = 0;
        }
        float iniValue = weightLoss
                ? timeTargetValue - countdays * rateOfChange
                : countdays * rateOfChange + timeTargetValue;

        int daysFromLastWeight;
        try {
            // Value at the last measured date, used as the middle point when forecast slots exist.
            daysFromLastWeight = daysBetween(firstDate, convertToIsoDate(lastMeasuredDate));
        } catch (ParseException e) {
            e.printStackTrace();
            daysFromLastWeight = 0;
        }
        float iniTimeTargetValue2 = weightLoss
                ? timeTargetValue - daysFromLastWeight * rateOfChange
                : daysFromLastWeight * rateOfChange + timeTargetValue;

        int dayValue;
        try {
            // Value at lastLabel, which is the last slot's date when slots were built and the last
            // measured date otherwise.
            dayValue = daysBetween(firstDate, convertToIsoDate(lastLabel));
        } catch (ParseException e) {
            e.printStackTrace();
            dayValue = 0;
        }
        float timeTargetValue2 = weightLoss
                ? timeTargetValue - dayValue * rateOfChange
                : timeTargetValue + dayValue * rateOfChange;

        String desc;
        // A negative start value or a missing goal date collapses the line. A negative start is
        // replaced by the goal, the end becomes the goal, and the legend becomes
        // TextLegendSansObjectif formatted with 1.
        if (iniValue < 0 || ((MainActivity) activity).database.goalDate.length() == 0) {
            if (iniValue < 0)
                iniValue = goalWeight;
            timeTargetValue2 = goalWeight;
            desc = String.format(activity.getString(R.string.TextLegendSansObjectif), 1);
        } else {
            desc = activity.getString(R.string.TextLegendCourbeObjectif);
        }

        if (iniValue < timeTargetValue2) {
            trendMin = iniValue;
            trendMax = timeTargetValue2;
        } else {
            trendMin = timeTargetValue2;
            trendMax = iniValue;
        }

        // With forecast slots the line gets a middle point at the last measured X. X positions
        // count points, not days, so the drawn line can bend at that point when rows and slots are
        // spaced differently, even though every value uses one rate.
        if (previousPointCount != pointCount) {
            ChartData.DataPoint[] targetPoints = new ChartData.DataPoint[3];
            targetPoints[0] = new ChartData.DataPoint(firstPosition, iniValue, "", 0, "");
            targetPoints[1] = new ChartData.DataPoint(previousPointCount, iniTimeTargetValue2, "", 0, "");
            targetPoints[2] = new ChartData.DataPoint(pointCount, timeTargetValue2, "", 0, "");
            chartView.addSeries(new ChartSeries(desc,
                    new ChartSeries.SeriesStyle(
                            getGoalColor(),
                            lineWidth,
                            false,
                            false,
                            true,
                            ((MainActivity) activity).database.weightUnit == 2),
                    targetPoints));
        } else {
            ChartData.DataPoint[] targetPoints = new ChartData.DataPoint[2];
            targetPoints[0] = new ChartData.DataPoint(firstPosition, iniValue, "", 0, "");
            targetPoints[1] = new ChartData.DataPoint(pointCount, timeTargetValue2, "", 0, "");
            chartView.addSeries(new ChartSeries(desc,
                    new ChartSeries.SeriesStyle(
                            getGoalColor(),
                            lineWidth,
                            false,
                            false,
                            true,
                            ((MainActivity) activity).database.weightUnit == 2),
                    targetPoints));
        }
    }

    // Extends the average daily change past the last measurement
    private void drawForecastLine() {
        // The forecast continues the daily rate from dailyRate, starting at the last measured
        // point. Values past a bound around the goal, or around the last weight when there is no
        // kg goal, are set to 0.
        if (chartMode == 0 || chartMode == 2)
            return;
        // A forecast needs at least two rows.
        if (itemCount <= 1)
            return;

        boolean weightLoss = (((MainActivity) activity).database.startWeightKg
                - ((MainActivity) activity).database.targetWeightKg) > 0;
        // A rate above 0 means moving toward the goal; the sign used below depends on weightLoss.
        float rateOfChange = dailyRate();

        // The end date follows the same rule as in buildChartPoints.
        String endDate = "";
        try {
            if (((MainActivity) activity).database.goalDate.length() > 0) {
                if (((MainActivity) activity).database.InitialMaxMoisPrev == 0) {
                    endDate = convertToIsoDate(((MainActivity) activity).database.goalDate);
                } else {
                    Date curDate = DateUtils.parseDate(convertToIsoDate(lastLabel), "yyyy-MM-dd");
                    curDate = DateUtils.addMonths(curDate, ((MainActivity) activity).database.InitialMaxMoisPrev);
                    endDate = DateUtils.formatIsoDate(curDate);
                    if (DateUtils.isDateAfter(convertToIsoDate(((MainActivity) activity).database.goalDate), endDate, true))
                        endDate = convertToIsoDate(((MainActivity) activity).database.goalDate);
                }
            } else {
                Date savedDate = DateUtils.parseDate(convertToIsoDate(lastLabel), "yyyy-MM-dd");
                savedDate = DateUtils.addMonths(savedDate, 1);
                endDate = DateUtils.formatIsoDate(savedDate);
            }
        } catch (Exception e) {
            endDate = "";
        }
        int daysToEnd;
        try {
            // Measured from the last measured date rather than from lastLabel, which may already
            // point at the last slot; with no days left, no forecast line is drawn.
            daysToEnd = daysBetween(convertToIsoDate(lastMeasuredDate), endDate);
        } catch (ParseException e) {
            e.printStackTrace();
            daysToEnd = 0;
        }
        if (daysToEnd <= 0)
            return;

        // endValue starts as the projection at the end date, and the loop replaces it with the
        // last positive value.
        float startValue = lastWeight;
        float endValue = weightLoss
                ? startValue - daysToEnd * rateOfChange
                : daysToEnd * rateOfChange + startValue;
        String desc;
        ChartData.DataPoint[] forecastPoints;
        // A negative start gives a flat line at the goal between the last measured X and
        // pointCount, labelled TextLegendNotCalculated.
        if (startValue < 0) {
            desc = activity.getString(R.string.TextLegendNotCalculated);
            forecastPoints = new ChartData.DataPoint[2];
            forecastPoints[0] = new ChartData.DataPoint(previousPointCount, goalWeight, "", 0, "");
            forecastPoints[1] = new ChartData.DataPoint(pointCount, goalWeight, "", 0, "");
        } else {
            // The margin is 10 in kg and 20 in other units.
            float ecartMaxi = 0;
            if (((MainActivity) activity).database.weightUnit == 0)
                ecartMaxi = 10;
            else
                ecartMaxi = 20;
            // Forecast values beyond this boundary are not drawn
            float boundary = 0;
            // The boundary sits one margin beyond the goal in the direction of travel, or around
            // lastWeight when targetWeightKg is not above 0. For a loss with a goal of 80 kg and a
            // positive rate, the boundary is 70, so projections under 70 become 0.
            if (weightLoss) {
                if (!(((MainActivity) activity).database.targetWeightKg > 0)) {
                    boundary = rateOfChange > 0 ? lastWeight - ecartMaxi : lastWeight + ecartMaxi;
                } else {
                    if (((MainActivity) activity).database.weightUnit == 0)
                        boundary = rateOfChange > 0
                                ? ((MainActivity) activity).database.targetWeightKg - ecartMaxi
                                : ((MainActivity) activity).database.targetWeightKg + ecartMaxi;
                    else
                        boundary = rateOfChange > 0
                                ? ((MainActivity) activity).database.targetWeightLb - ecartMaxi
                                : ((MainActivity) activity).database.targetWeightLb + ecartMaxi;
                }
            } else {
                if (!(((MainActivity) activity).database.targetWeightKg > 0)) {
                    boundary = rateOfChange > 0 ? lastWeight + ecartMaxi : lastWeight - ecartMaxi;
                } else {
                    if (((MainActivity) activity).database.weightUnit == 0)
                        boundary = rateOfChange > 0
                                ? ((MainActivity) activity).database.targetWeightKg + ecartMaxi
                                : ((MainActivity) activity).database.targetWeightKg - ecartMaxi;
                    else
                        boundary = rateOfChange > 0
                                ? ((MainActivity) activity).database.targetWeightLb + ecartMaxi
                                : ((MainActivity) activity).database.targetWeightLb - ecartMaxi;
                }
            }
            desc = activity.getString(R.string.TextLegendPrevision);
            float calculatedValue = 0;
            // fStart is the 0-based index of the last measured point, so the forecast line starts
            // on it. With 20 measured points and 30 slots, fStart is 19 and forecastPoints holds 31 points.
            // With no slots it holds one. displayedPoints is only set by fillChartData in modes 1
            // and 3, and this method returns earlier in other modes.
            int fStart = (int) previousPointCount - 1;
            forecastPoints = new ChartData.DataPoint[
                    (int) (displayedPoints.length - previousPointCount + 1)];
            int fi = 0;
            // Each value is the point's day offset from the last measured date times the rate.
            // Losing 0.1 a day from 86, a slot 30 days later gets 83. The last measured point has
            // offset 0 and so gets lastWeight; a failed date conversion also leaves the offset at
            // 0.
            while (fStart < displayedPoints.length) {
                int daysCur = 0;
                try {
                    daysCur = daysBetween(
                            convertToIsoDate(lastMeasuredDate),
                            DateUtils.displayToIsoDate(displayedPoints[fStart].dateText));
                } catch (ParseException e) {
                }
                if (weightLoss) {
                    calculatedValue = lastWeight - daysCur * rateOfChange;
                    if ((rateOfChange > 0 && calculatedValue < boundary) ||
                            (rateOfChange < 0 && calculatedValue > boundary))
                        calculatedValue = 0;
                } else {
                    calculatedValue = daysCur * rateOfChange + lastWeight;
                    if ((rateOfChange < 0 && calculatedValue < boundary) ||
                            (rateOfChange > 0 && calculatedValue > boundary))
                        calculatedValue = 0;
                }
                if (calculatedValue > 0)
                    endValue = calculatedValue;
                forecastPoints[fi] = new ChartData.DataPoint(displayedPoints[fStart].xPos, calculatedValue, "", 0, "");
                fStart++;
                fi++;
            }
            // forecastMin and forecastMax span lastWeight and endValue, in whichever order they
            // fall.
            if (endValue > 0) {
                if (lastWeight < endValue) {
                    forecastMin = lastWeight;
                    forecastMax = endValue;
                } else {
                    forecastMin = endValue;
                    forecastMax = lastWeight;
                }
            }
        }
        // The forecast series is red in every theme.
        chartView.addSeries(new ChartSeries(desc,
                new ChartSeries.SeriesStyle(
                        Color.RED,
                        lineWidth,
                        false,
                        false,
                        true,
                        ((MainActivity) activity).database.weightUnit == 2),
                forecastPoints));
    }

    /**
     * Returns the change per day from the reference weight to the latest weight over the days
     * since the first entry. It is positive when moving in the goal's direction and
     * 0 when days is 0 or less. Example: 90 to 86 over 40 days gives 0.1.
     */
    private float dailyRate() {
        float startValue = 0;
        float lastVal = 0;
        int days = 0;
        boolean weightLoss = (((MainActivity) activity).database.startWeightKg
                - ((MainActivity) activity).database.targetWeightKg) > 0;
        String firstDate = ((MainActivity) activity).database.getFirstDate();
        // Days since the first entry, as counted by DateUtils.daysSinceDate, and the latest weight
        // from the database.
        days = DateUtils.daysSinceDate(firstDate);
        lastVal = ((MainActivity) activity).database.getLatestWeight();
        // Same reference-weight rule as drawTargetLine.
        if (((MainActivity) activity).database.DateObjectifStart == null
                || ((MainActivity) activity).database.DateObjectifStart.length() <= 0) {
            startValue = (((MainActivity) activity).database.weightUnit == 0)
                    ? ((MainActivity) activity).database.startWeightKg
                    : ((MainActivity) activity).database.initialWeightLb;
        } else {
            startValue = ((MainActivity) activity).database.getWeight("");
        }
        return weightLoss
                ? days > 0 ? (startValue - lastVal) / days : 0
                : days > 0 ? (lastVal - startValue) / days : 0;
    }

    // ---- Bind toggles ----

    private void bindToggles() {
        // Each toggle starts from its saved database flag. Its listener writes 1 or 0 back, saves
        // with saveChartOptions, clears chartDrawn and calls updateChart so the chart is rebuilt.
        graphTypeButton = (Button) activity.findViewById(R.id.ButtonTypeOfGraph);
        graphTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGraphTypeDialog();
            }
        });

        // Zoom only changes the view: its listener sets zoom and redraws without rebuilding the
        // data or clearing chartDrawn.
        zoomToggle = (ToggleButton) activity.findViewById(R.id.toggleButtonZoom);
        zoomToggle.setChecked(((MainActivity) activity).database.ShowZoomGraph == 1);
        chartView.setZoomEnabled(zoomToggle.isChecked());
        zoomToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MainActivity) activity).database.ShowZoomGraph = isChecked ? 1 : 0;
                ((MainActivity) activity).database.saveChartOptions();
                chartView.setZoomEnabled(isChecked);
                chartView.redraw();
            }
        });

        objectifToggle = (ToggleButton) activity.findViewById(R.id.toggleButtonObjectif);
        // The goal and trend toggles start checked only if chartMode is 1 when this runs, which it
        // is when called from the constructor.
        objectifToggle.setChecked((chartMode == 1 && ((MainActivity) activity).database.showObjGraph == 1));
        objectifToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MainActivity) activity).database.showObjGraph = isChecked ? 1 : 0;
                ((MainActivity) activity).database.saveChartOptions();
                ((MainActivity) activity).chartDrawn = false;
                updateChart();
            }
        });

        trendToggle = (ToggleButton) activity.findViewById(R.id.toggleButtonTendanceObjectif);
        trendToggle.setChecked((chartMode == 1 && ((MainActivity) activity).database.ShowTrendGraph == 1));
        trendToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MainActivity) activity).database.ShowTrendGraph = isChecked ? 1 : 0;
                ((MainActivity) activity).database.saveChartOptions();
                ((MainActivity) activity).chartDrawn = false;
                updateChart();
            }
        });

        showValueToggle = (ToggleButton) activity.findViewById(R.id.toggleButtonShowValue);
        showValueToggle.setChecked(((MainActivity) activity).database.ShowValueGraph == 1);
        showValueToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MainActivity) activity).database.ShowValueGraph = isChecked ? 1 : 0;
                ((MainActivity) activity).database.saveChartOptions();
                ((MainActivity) activity).chartDrawn = false;
                updateChart();
            }
        });

        legendToggle = (ToggleButton) activity.findViewById(R.id.toggleButtonLegende);
        legendToggle.setChecked(((MainActivity) activity).database.ShowLegendGraph == 1);
        legendToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MainActivity) activity).database.ShowLegendGraph = isChecked ? 1 : 0;
                ((MainActivity) activity).database.saveChartOptions();
                ((MainActivity) activity).chartDrawn = false;
                updateChart();
            }
        });

        forecastToggle = (ToggleButton) activity.findViewById(R.id.toggleButtonPrevision);
        forecastToggle.setChecked(((MainActivity) activity).database.ShowPrevisionGraph == 1 ? true : false);
        forecastToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MainActivity) activity).database.ShowPrevisionGraph = isChecked ? 1 : 0;
                ((MainActivity) activity).database.saveChartOptions();
                ((MainActivity) activity).chartDrawn = false;
                updateChart();
            }
        });
    }

    /**
     * The muscle entries appear only for muscleDisplay 3 or 4, which shifts later positions. That is
     * why onGraphSelected resolves the mode by label text.
     */
    private void showGraphTypeDialog() {
        // Entries come in this order: weight, then the two muscle entries when muscleDisplay is 3
        // or 4, then every custom column title.
        ArrayList<String> items = new ArrayList<String>();
        items.add(activity.getString(R.string.textItemPoids));
        if (((MainActivity) activity).database.muscleDisplay == 3 || ((MainActivity) activity).database.muscleDisplay == 4)
            items.add(activity.getString(R.string.textItemPoidsMuscle));
        if (((MainActivity) activity).database.muscleDisplay == 3 || ((MainActivity) activity).database.muscleDisplay == 4)
            items.add(activity.getString(R.string.textItemPoidsAndMuscle));
        for (int i = 0; i < ((MainActivity) activity).database.maColonne.nbItems; i++) {
            String name = ((MainActivity) activity).database.maColonne.titres.get(i).get("titre");
            items.add(name);
        }
        final CharSequence[] itemArray = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++)
            itemArray[i] = items.get(i).toString();
        // A stale index left over from a longer list is reset to 0.
        if (selectedGraph > items.size())
            selectedGraph = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.menu_ChoixGraph));
        // Choosing an entry closes the dialog and passes its label and index to onGraphSelected.
        builder.setSingleChoiceItems(itemArray, selectedGraph, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                onGraphSelected(itemArray[item].toString(), item);
            }
        });
        builder.create().show();
    }

    // ---- Overlay drawing on chart ----

    private void refreshOverlays() {
        // Overlays are added after the data series in a fixed order (goal, target, forecast), and
        // redraw then paints everything once.
        if (objectifToggle.isChecked())
            drawGoalLine();
        if (trendToggle.isChecked())
            drawTargetLine();
        if (forecastToggle.isChecked())
            drawForecastLine();
        chartView.redraw();
    }

    // ---- Colors and styling ----

    private int getPrimaryColor() {
        // The second value-label color: green when showBmiGraph is 1, otherwise the color from
        // getAltLineColor.
        return ((MainActivity) activity).database.showBmiGraph == 1
                ? getGreenColor()
                : getAltLineColor();
    }

    private int getGreenColor() {
        int result = Color.rgb(2, 94, 0);
        // && binds tighter than ||. The brighter green applies for an explicit theme with
        // darkGraphBackground, for theme 5, for theme -1 with darkBackground, or when Background is 5.
        if (((MainActivity) activity).database.theme != -1 && AppState.darkGraphBackground
                || ((MainActivity) activity).database.theme == 5
                || ((MainActivity) activity).database.theme == -1 && AppState.darkBackground
                || ((MainActivity) activity).database.Background == 5) {
            result = Color.rgb(0, 169, 0);
        }
        return result;
    }

    private int getAltLineColor() {
        int result = Color.rgb(159, 23, 237);
        if (((MainActivity) activity).database.theme != -1 && AppState.darkGraphBackground
                || ((MainActivity) activity).database.theme == -1 && AppState.darkBackground)
            result = Color.rgb(159, 23, 237);
        return result;
    }

    private int getLabelColor() {
        // Labels are white for theme 6, or for theme -1 with Background 6, and black otherwise.
        int value = ((MainActivity) activity).database.theme != -1
                && ((MainActivity) activity).database.theme == 6
                || ((MainActivity) activity).database.theme == -1
                && ((MainActivity) activity).database.Background == 6 ? 255 : 0;
        return Color.rgb(value, value, value);
    }

    private int getGoalColor() {
        // The target line is blue. It becomes pure blue with darkGraphBackground under an explicit
        // theme, or with darkBackground under theme -1.
        int result = Color.rgb(0, 60, 255);
        if (((MainActivity) activity).database.theme != -1 && AppState.darkGraphBackground
                || ((MainActivity) activity).database.theme == -1 && AppState.darkBackground)
            result = Color.rgb(0, 0, 255);
        return result;
    }

    // ---- Key helpers ----

    private String valueKey() {
        // Row map keys of the adapter: Poids for modes 1 and 3, PoidsMuscle for mode 2, and in
        // custom mode the valeurM key set by onGraphSelected.
        if (chartMode == 1 || chartMode == 3)
            return "Poids";
        if (chartMode == 2)
            return "PoidsMuscle";
        return ((MainActivity) activity).database.maColonne.selectedKey;
    }

    private String muscleKey() {
        return "PoidsMuscle";
    }

    /**
     * The mode title, a space, then the period text for the history view's lastPosition. Positions
     * 4, 7 and 8 format buildPeriodLabel into that text; any other position leaves only the
     * trailing space.
     */
    private String buildTitle() {
        StringBuilder sb = new StringBuilder();
        if (chartMode == 1)
            sb.append(activity.getString(R.string.Titre_Graph));
        else if (chartMode == 2)
            sb.append(activity.getString(R.string.Titre_Graph_muscle));
        else if (chartMode == 3)
            sb.append(activity.getString(R.string.Titre_Graph_PoidsAndmuscle));
        else
            sb.append(((MainActivity) activity).database.maColonne.description);
        sb.append(" ");

        switch (((MainActivity) activity).historyHelper.lastPosition) {
            case 1:
                sb.append(activity.getString(R.string.TextCourbeByJrs));
                break;
            case 2:
                sb.append(activity.getString(R.string.TextCourbeBy30Jrs));
                break;
            case 3:
                sb.append(activity.getString(R.string.TextCourbeByObj));
                break;
            case 4:
                sb.append(String.format(activity.getString(R.string.TextCourbeBySem), buildPeriodLabel()));
                break;
            case 5:
                sb.append(activity.getString(R.string.TextCourbeByMois));
                break;
            case 6:
                sb.append(activity.getString(R.string.TextCourbeByMoisAvg));
                break;
            case 0:
                sb.append(activity.getString(R.string.TextCourbeByJrsM));
                break;
            case 7:
                sb.append(String.format(activity.getString(R.string.TextCourbeBySemaineAvg), buildPeriodLabel()));
                break;
            case 8:
                sb.append(String.format(activity.getString(R.string.TextCourbeByJrMCustom), buildPeriodLabel()));
                break;
        }
        return sb.toString();
    }

    /**
     * Returns the period in parentheses. Both dates set gives TextCourbeDu start TextCourbeAu end;
     * only a start gives TextCourbeDu start TextCourbeAToday; only an end gives TextCourbeAu end.
     * With neither set it returns an empty string.
     */
    private String buildPeriodLabel() {
        String result = "";
        if (((MainActivity) activity).database.periodStart.length() != 0
                || ((MainActivity) activity).database.periodEnd.length() != 0) {
            if (((MainActivity) activity).database.periodStart.length() != 0) {
                result = activity.getString(R.string.TextCourbeDu)
                        + " " + ((MainActivity) activity).database.periodStart;
                if (((MainActivity) activity).database.periodEnd.length() != 0)
                    result = result + " " + activity.getString(R.string.TextCourbeAu)
                            + " " + ((MainActivity) activity).database.periodEnd;
                else
                    result = result + " " + activity.getString(R.string.TextCourbeAToday);
            } else if (((MainActivity) activity).database.periodEnd.length() != 0) {
                result = activity.getString(R.string.TextCourbeAu)
                        + " " + ((MainActivity) activity).database.periodEnd;
            } else {
                result = result + " " + activity.getString(R.string.TextCourbeAToday);
            }
        }
        if (result.length() != 0)
            result = "(" + result + ")";
        return result;
    }

    // ---- Image capture and save ----

    public Bitmap captureView(View chart, int chartWidth, int chartHeight) {
        // layout forces the view to the given size before drawing. The background is black when
        // AppState.darkGraphBackground is set. A width or height of 0 makes createBitmap throw, which
        // saveChartImage catches before showing nothing.
        Bitmap imageBitmap = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new android.graphics.Canvas(imageBitmap);
        imageCanvas.drawColor(!AppState.darkGraphBackground ? Color.WHITE : Color.BLACK);
        chart.layout(0, 0, chartWidth, chartHeight);
        chart.draw(imageCanvas);
        return imageBitmap;
    }

    // ---- Day and month label strings ----

    public String getDayLabel(int day) {
        // Maps 0 to 6 onto the strings Chartjrs01 to Chartjrs07 and any other number to an empty
        // string; callers pass the jours field or DateUtils.getDayOfWeek.
        switch (day) {
            case 0:
                return activity.getString(R.string.Chartjrs01);
            case 1:
                return activity.getString(R.string.Chartjrs02);
            case 2:
                return activity.getString(R.string.Chartjrs03);
            case 3:
                return activity.getString(R.string.Chartjrs04);
            case 4:
                return activity.getString(R.string.Chartjrs05);
            case 5:
                return activity.getString(R.string.Chartjrs06);
            case 6:
                return activity.getString(R.string.Chartjrs07);
        }
        return "";
    }

    // ---- Update chart: draw data and overlays ----

    public void updateChart() {
        // Without the history helper or adapter there is nothing to read.
        if (((MainActivity) activity).historyHelper == null || HistoryView.historyAdapter == null)
            return;
        // updateChart exits while chartDrawn is true and sets it after a successful draw. Every
        // toggle listener clears it before calling updateChart so the redraw is not skipped.
        if (((MainActivity) activity).chartDrawn)
            return;
        // An empty adapter returns without any message.
        if (HistoryView.historyAdapter.getCount() == 0)
            return;

        // The container is emptied before the view is added back, since adding a view that already
        // has a parent throws IllegalStateException.
        chartContainer = (LinearLayout) activity.findViewById(R.id.ChartOffline);
        chartContainer.removeAllViews();
        chartContainer.addView(chartView);
        // fillChartData must run before refreshOverlays. The overlays read pointCount,
        // previousPointCount, displayedPoints, firstPosition, lastLabel and lastMeasuredDate, and
        // fillChartData sets all of them.
        boolean hasData = fillChartData();
        if (hasData) {
            refreshOverlays();
            // The legend follows its toggle only in modes 1 and 3.
            chartView.setShowLegend(
                    (chartMode == 1 || chartMode == 3) ? legendToggle.isChecked() : false);
            chartView.setTitle(buildTitle());
            chartView.setLabelColor(getLabelColor());
            chartView.setColorLabelValue1(getLabelColor());
            chartView.setColorLabelValue2(getPrimaryColor());

            // The base range pads the data by 1.5: values from 80 to 86 give 78.5 to 87.5.
            double maxVal = maxWeight + 1.5;
            double minVal = minWeight - 1.5;

            // A goal outside the padded range becomes that bound; a goal of 75 lowers the minimum
            // to 75.
            if (chartMode == 1 && objectifToggle.isChecked() && goalWeight > 0) {
                if (goalWeight < minWeight - 1.5)
                    minVal = goalWeight;
                else if (goalWeight > maxWeight + 1.5)
                    maxVal = goalWeight;
            }
            // trendMin and trendMax come from drawTargetLine and are widened by 1; a trendMin of 0
            // or less is ignored.
            if (chartMode == 1 && trendToggle.isChecked()) {
                if (trendMin > 0 && trendMin - 1 < minVal)
                    minVal = trendMin - 1;
                if (trendMax + 1 > maxVal)
                    maxVal = trendMax + 1;
            }
            if (chartMode == 1 && forecastToggle.isChecked()) {
                if (forecastMin > 0 && forecastMin - 1 < minVal)
                    minVal = forecastMin - 1;
                if (forecastMax + 1 > maxVal)
                    maxVal = forecastMax + 1;
            }
            // Mode 3 gets one more unit of margin on each side.
            if (chartMode == 3) {
                maxVal += 1;
                minVal -= 1;
            }

            // The upper bound comes first, then the lower.
            chartView.setManualYAxisBounds(maxVal, minVal);

            // Number of X labels that fit: a 1080-pixel screen with 50 sp equal to 150 pixels fits
            // 7. A width of 0 pixels makes the integer division throw ArithmeticException, which
            // leaves 10. The count is then capped at pointCount − 1.
            float labelOnScreen = ((MainActivity) activity).isTablet ? 40f : 50f;
            int labelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    labelOnScreen, ((MainActivity) activity).resources.getDisplayMetrics());
            int maxLabels = 10;
            try {
                maxLabels = ((MainActivity) activity).screenWidth / labelWidth;
            } catch (Exception e) {
            }
            if (pointCount - 1 < maxLabels)
                maxLabels = pointCount - 1;
            // The viewport starts at X 1 and spans maxLabels points.
            chartView.setViewPort(1.0, maxLabels);
            ((MainActivity) activity).chartDrawn = true;
        } else {
            // The no-data message shows only while the chart tab is current.
            if (MainActivity.currentTab == MainActivity.TAB_CHART)
                DialogHelper.showMessageDialog(R.string.menu_information,
                        String.format(activity.getString(R.string.NoGraphData),
                                ((MainActivity) activity).database.maColonne.description), activity);
        }
    }

    // ---- Month label ----

    public String getMonthLabel(int month) {
        // Maps 1 to 12 onto the strings Chartmois01 to Chartmois12, and any other number to an
        // empty string.
        switch (month) {
            case 1:
                return activity.getString(R.string.Chartmois01);
            case 2:
                return activity.getString(R.string.Chartmois02);
            case 3:
                return activity.getString(R.string.Chartmois03);
            case 4:
                return activity.getString(R.string.Chartmois04);
            case 5:
                return activity.getString(R.string.Chartmois05);
            case 6:
                return activity.getString(R.string.Chartmois06);
            case 7:
                return activity.getString(R.string.Chartmois07);
            case 8:
                return activity.getString(R.string.Chartmois08);
            case 9:
                return activity.getString(R.string.Chartmois09);
            case 10:
                return activity.getString(R.string.Chartmois10);
            case 11:
                return activity.getString(R.string.Chartmois11);
            case 12:
                return activity.getString(R.string.Chartmois12);
        }
        return "";
    }

    // ---- Save chart image ----

    public void saveChartImage() {
        // Saves the chart as a JPEG at quality 100 in the WeighIn folder, then offers to share it.
        // A capture failure returns without any message; a write error is told in a toast.
        Bitmap chartBitmap = null;
        try {
            chartBitmap = captureView(chartView, chartView.getWidth(), chartView.getHeight());
        } catch (Exception e) {
            chartBitmap = null;
        }
        if (chartBitmap != null) {
            try {
                AlertDialog.Builder dlg;
                // Saving needs mounted external storage; otherwise a dialog shows TextNosdcard.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File root = Environment.getExternalStorageDirectory();
                    File dir = new File(root, "WeighIn");
                    // mkdir returns false for a folder that already exists, so only a folder that
                    // cannot be created ends the method silently.
                    if (!dir.mkdir()) {
                        if (!dir.exists()) {
                            return;
                        }
                    }
                    // filePath is relative to the storage root: the write opens it under /sdcard,
                    // and the share step resolves it against getExternalStorageDirectory.
                    final String filePath = "/WeighIn/" + activity.getString(R.string.nom_fichier)
                            + ((MainActivity) activity).timestampFor(1) + ".jpg";
                    String fullPath = "/sdcard" + filePath;
                    FileOutputStream fOut = new FileOutputStream(fullPath);
                    if (null == fOut)
                        return;
                    chartBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.close();
                    dlg = new AlertDialog.Builder(activity);
                    dlg.setIcon(R.drawable.infos);
                    dlg.setTitle(R.string.menu_information);
                    dlg.setMessage(String.format(activity.getString(R.string.TextSaveFilePic), fullPath));
                    // Yes shares the image; the stream is attached through FileProvider with the
                    // com.Health.WeighIn.fileprovider authority, and only if the file exists.
                    dlg.setPositiveButton(activity.getString(R.string.ButtonYes),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    sendIntent.putExtra(Intent.EXTRA_EMAIL, "");
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                                            activity.getString(R.string.subject_send_chart));
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                                    sendIntent.setType("text/plain");
                                    File fileWithinMyDir = new File(Environment.getExternalStorageDirectory(), "");
                                    File media = new File(fileWithinMyDir, filePath);
                                    if (media.exists()) {
                                        try {
                                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                                    ((MainActivity) activity).appContext,
                                                    "com.Health.WeighIn.fileprovider",
                                                    media));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // When no app can handle the chooser, the exception is logged
                                    // and the dialog still closes.
                                    try {
                                        activity.startActivity(Intent.createChooser(sendIntent,
                                                activity.getString(R.string.jpg_send)));
                                    } catch (ActivityNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            });
                    dlg.setNegativeButton(activity.getString(R.string.ButtonNo),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                } else {
                    dlg = new AlertDialog.Builder(activity);
                    dlg.setIcon(R.drawable.infos);
                    dlg.setTitle(R.string.menu_information);
                    dlg.setMessage(activity.getString(R.string.TextNosdcard));
                    dlg.setPositiveButton("Ok",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
                dlg.show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(activity, R.string.SaveKO, Toast.LENGTH_LONG).show();
            }
        }
    }

    // ---- Set toggle button colors based on theme ----

    public void updateToggleColors() {
        // The text is black only for theme 0; every other theme, -1 included, gets white.
        int textColor = (((MainActivity) activity).database.theme == -1
                || ((MainActivity) activity).database.theme != 0)
                ? Color.WHITE : Color.BLACK;
        zoomToggle.setTextColor(textColor);
        objectifToggle.setTextColor(textColor);
        trendToggle.setTextColor(textColor);
        showValueToggle.setTextColor(textColor);
        legendToggle.setTextColor(textColor);
        forecastToggle.setTextColor(textColor);
    }
}
