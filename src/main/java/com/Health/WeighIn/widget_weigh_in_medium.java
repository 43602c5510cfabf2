/*
 * Draws a medium home-screen widget that shows the latest weigh-in, the change since the start,
 * the weight still to go, and two percentage bars. onReceive handles a refresh broadcast and a few
 * system broadcasts by collecting this provider's widget ids and passing them to onUpdate, which
 * calls updateWidget for each id. updateWidget builds a RemoteViews, fills it through
 * populateViews, and attaches a tap action. populateViews opens the database and loads settings
 * before any read, then sets the process locale through shared AppState. It then computes and
 * writes every text and bar, and closes the database in all cases.
 */
package com.Health.WeighIn;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no instance state: each helper is static and recomputes every value from the database on
 * each update.
 */
public class widget_weigh_in_medium extends AppWidgetProvider {

    /**
     * onReceive treats this broadcast action as a request to redraw every instance of this widget;
     * it is a public non-final static, so reassigning it changes which action triggers the
     * refresh.
     */
    public static String mAppWidgetRefreshAction_medium = "com.Health.WeighIn.UPDATE_MY_WIDGET_MEDIUM";

    /**
     * A new RemoteViews from the layout is built on every call, so any view that populateViews
     * does not reach, for example after an exception, shows the layout's default rather than an
     * earlier value.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weigh_in_layout_medium);

        // Get all widgets elements
        populateViews(views, context);

        // Register an onClickListener
        Intent intent = new Intent(context, MainActivity.class);

        // Request code 0 with the same MainActivity intent gives every widget id the same
        // PendingIntent, so tapping any instance opens the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // The click is bound to the LayoutWeighIn_widget_Medium view, so a tap anywhere inside
        // that view fires it.
        views.setOnClickPendingIntent(R.id.LayoutWeighIn_widget_Medium, pendingIntent);

        // Sends the whole view set for this id to the host, replacing what it displayed before.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Parses goalDate with the day/month/year pattern as local midnight and subtracts the current
     * time. It then divides the milliseconds by 86,400,000 per day. A goal 2.5 days in the past
     * gives -2 after truncation, which becomes -1; populateViews treats any value of 0 or less as
     * no time left for the trend.
     */
    private static int daysUntilGoalDate(WeighInDatabase db) {
        Date currentDate;
        SimpleDateFormat formatter;
        Date objectiveDate;
        long diffDays;

        try {
            currentDate = new Date();

            formatter = new SimpleDateFormat("dd/MM/yyyy");

            objectiveDate = formatter.parse(db.goalDate);

            diffDays = (objectiveDate.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24);
        } catch (Exception e) {
            return 0;
        }

        // Integer division truncates toward zero, so the +1 counts a goal later today or tomorrow
        // as at least one day. For example a goal at midnight nine hours away gives 0 + 1 = 1. A
        // parse failure, including an empty goalDate, returns 0, which populateViews treats
        // as no days left.
        return (int) diffDays + 1;
    }

    /**
     * Returns the whole days elapsed since dateString, truncated toward zero. For example, a first
     * entry 3 days and 20 hours ago gives 3. A 10-character string is read as yyyy-MM-dd and any
     * other length as yy-MM-dd. A null string throws on length() and, like a parse failure, is
     * caught and gives 0.
     */
    private static int daysSinceDate(String dateString) {
        Date currentDate;
        SimpleDateFormat formatter = null;
        Date oldDate;
        long diffDays;

        try {
            currentDate = new Date();

            if (dateString.length() == 10)
                formatter = new SimpleDateFormat("yyyy-MM-dd");
            else
                formatter = new SimpleDateFormat("yy-MM-dd");

            oldDate = formatter.parse(dateString);

            diffDays = (currentDate.getTime() - oldDate.getTime()) / (1000 * 60 * 60 * 24);
        } catch (Exception e) {
            return 0;
        }

        return (int) diffDays;
    }


    /**
     * Turns a yyyy-MM-dd string into a label that ends in " :". The label holds the day name, day,
     * abbreviated month and year. dateFormat 0 puts the day before the month, and any other value
     * puts it after. Names follow the default locale set by applyLocale just before. Null or empty
     * gives an empty label. An unparsable string throws ParseException out to populateViews, which
     * then stops filling views.
     */
    private static String formatDateLabel(String dateString, WeighInDatabase db) throws ParseException {
        SimpleDateFormat formatter;
        SimpleDateFormat sdf2;
        Date oldDate;

        if (dateString == null || dateString.length() == 0)
            return "";

        formatter = new SimpleDateFormat("yyyy-MM-dd");

        oldDate = formatter.parse(dateString);

        if (db.dateFormat == 0)
            sdf2 = new SimpleDateFormat("E, d MMM yyyy");
        else
            sdf2 = new SimpleDateFormat("E, MMM d yyyy");

        return sdf2.format(oldDate) + " :";
    }

    private static void applyLocale(Context context) {
        try {
            // AppState.systemLanguage is filled with the default two-letter language and kept in
            // AppState. A non-empty AppState.appLanguage takes precedence as the locale. This
            // changes the process-wide default locale. Any failure is swallowed and the current
            // locale is kept.
            if (AppState.systemLanguage.length() == 0) {
                // Le nom de la langue sur 2 lettres.
                AppState.systemLanguage = Locale.getDefault().getLanguage();
            }

            Locale myLocale = null;

            if (AppState.appLanguage.length() > 0)
                myLocale = new Locale(AppState.appLanguage);
            else
                myLocale = new Locale(AppState.systemLanguage);

            // Both steps are needed: the JVM default drives SimpleDateFormat names and
            // String.format, while the resources configuration decides which translated strings
            // getString returns.
            Locale.setDefault(myLocale);
            Configuration config = context.getResources().getConfiguration();
            config.locale = myLocale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        } catch (Exception e) {
        }
    }

    protected static void populateViews(RemoteViews views, Context context) {
        boolean loseWeight;
        int daysUntilGoal;
        int daysSinceFirst;
        float latestWeight;
        WeightValue latestWeightFormatted;
        String currentWeightStr;
        boolean hasObjDate;
        float startWeight;
        float objectiveWeight;
        float diffWeight;
        float remainWeight;
        WeightValue remainWeightFormatted;
        WeightValue diffWeightFormatted;
        String valueText;
        String title;
        float maxDiff;
        float diffRealDays;
        float progress;

        WeighInDatabase db = new WeighInDatabase(context);
        try {
            db.open();
            db.loadSettings();

            applyLocale(context);

            String metrique = "";
            String metrique2 = "";

            // metrique follows single-unit values and sits between stones and pounds in "%d %s
            // %.01f". metrique2 is the pounds suffix used when a stone value has no whole stones.
            // For kg (0) and lbs (1) both are the same unit. Any other weightUnit takes the stone
            // branch.
            if (db.weightUnit == 0) {
                metrique = " " + context.getString(R.string.EPoidsKg);
                metrique2 = " " + context.getString(R.string.EPoidsKg);
            } else if (db.weightUnit == 1) {
                metrique = " " + context.getString(R.string.EPoidsLbs);
                metrique2 = " " + context.getString(R.string.EPoidsLbs);
            } else {
                metrique = context.getString(R.string.EPoidsStoneAbr);
                metrique2 = " " + context.getString(R.string.EPoidsLbs);
            }

            // The goal direction comes only from the kilogram start and target. A target equal to
            // or above the start counts as gaining, so every later branch then uses the gain
            // wording and sign conventions.
            loseWeight = (db.startWeightKg - db.targetWeightKg) > 0;

            daysUntilGoal = daysUntilGoalDate(db);
            // A failed parse of the first date makes daysSinceFirst 0, which later stops the
            // average daily change from dividing by zero.
            daysSinceFirst = daysSinceDate(db.getFirstDate());

            latestWeight = db.getLatestWeight();

            // Unit 2 prints the stones and remainderPounds fields of a WeightValue built from the
            // latest weight. Every other unit prints the raw number with one decimal.
            if (db.weightUnit == 2) {
                latestWeightFormatted = new WeightValue(latestWeight);
                currentWeightStr = String.format("%d %s %.01f", latestWeightFormatted.stones, metrique, latestWeightFormatted.remainderPounds);
            } else {
                currentWeightStr = String.format("%.01f", latestWeight) + metrique;
            }

            views.setTextViewText(R.id.wid_text_poids, currentWeightStr);

            // If formatDateLabel throws here, the catch below is reached and no later view in this
            // method is set.
            views.setTextViewText(R.id.wid_text_titre_poids, formatDateLabel(db.getLatestDate(), db));

            // Only checks that goalDate is non-empty, so a non-empty but unparsable goalDate still
            // counts as a set date while daysUntilGoal is 0.
            hasObjDate = db.goalDate.length() > 0;

            // With DateObjectifStart set, the start weight comes from db.getWeight(""). Otherwise
            // it is the stored start value, kg for unit 0 and the pound field for every other
            // unit, stone included.
            if (db.DateObjectifStart != null && db.DateObjectifStart.length() > 0)
                startWeight = db.getWeight("");
            else {
                if (db.weightUnit == 0)
                    startWeight = db.startWeightKg;
                else
                    startWeight = db.initialWeightLb;
            }

            // The target follows the same unit split as the start weight: kg only for unit 0,
            // pounds otherwise.
            if (db.weightUnit == 0)
                objectiveWeight = db.targetWeightKg;
            else
                objectiveWeight = db.targetWeightLb;

            // A signed change since the start: start 80 and latest 77 give -3. The variable is
            // reused further down as the average daily change.
            diffWeight = latestWeight - startWeight;

            if (db.weightUnit == 2) {
                diffWeightFormatted = new WeightValue(diffWeight);

                if (diffWeightFormatted.stones < 1)
                    valueText = String.format("%.01f", diffWeightFormatted.remainderPounds) + metrique2;
                else
                    valueText = String.format("%d %s %.01f", diffWeightFormatted.stones, metrique, diffWeightFormatted.remainderPounds);
            } else {
                valueText = String.format("%.01f", diffWeight) + metrique;
            }

            // When losing, a gain gets an explicit "+". For kg and lbs a loss already prints its
            // minus sign from the format. When gaining, no sign is added.
            if (loseWeight) {
                title = String.format(context.getString(R.string.Widget_PoidsPerduPerdu), daysSinceFirst);

                if (diffWeight > 0)
                    valueText = "+" + valueText;
            } else {
                title = String.format(context.getString(R.string.Widget_PoidsPerduGain), daysSinceFirst);
            }

            views.setTextViewText(R.id.wid_text_titre_poids_perdu, title);
            views.setTextViewText(R.id.wid_text_poids_perdu, valueText);

            // Oriented so the value is positive while the goal is unmet. For example, losing with
            // latest 77 and target 70 gives 7. Once past the target the value goes negative and is
            // clamped to 0 just below.
            if (db.weightUnit == 0) {
                if (!loseWeight)
                    remainWeight = db.targetWeightKg - latestWeight;
                else
                    remainWeight = latestWeight - db.targetWeightKg;
            } else {
                if (!loseWeight)
                    remainWeight = db.targetWeightLb - latestWeight;
                else
                    remainWeight = latestWeight - db.targetWeightLb;
            }

            if (remainWeight < 0)
                remainWeight = 0;

            // A kg target of 0 or less is shown as zero remaining. This test uses the kg field for
            // every unit, including stone.
            if (db.weightUnit == 2) {
                if (db.targetWeightKg > 0)
                    remainWeightFormatted = new WeightValue(remainWeight);
                else
                    remainWeightFormatted = new WeightValue(0);

                if (remainWeightFormatted.stones < 1)
                    valueText = String.format("%.01f", remainWeightFormatted.remainderPounds) + metrique2;
                else
                    valueText = String.format("%d %s %.01f", remainWeightFormatted.stones, metrique, remainWeightFormatted.remainderPounds);
            } else {
                if (db.targetWeightKg > 0)
                    valueText = String.format("%.01f", remainWeight) + metrique;
                else
                    valueText = String.format("%.01f", 0.0F) + metrique;
            }

            // The title depends on the direction and on whether a goal date exists. With a date,
            // daysUntilGoal fills the format, and it can be 0 or negative when the date has passed
            // or could not be parsed.
            if (loseWeight)
                if (hasObjDate)
                    title = String.format(context.getString(R.string.Widget_PoidsPerdre), daysUntilGoal);
                else
                    title = context.getString(R.string.Widget_PoidsPerdreSansDate);
            else {
                if (hasObjDate)
                    title = String.format(context.getString(R.string.Widget_PoidsPrendre), daysUntilGoal);
                else
                    title = context.getString(R.string.Widget_PoidsPrendreSansDate);
            }

            views.setTextViewText(R.id.wid_text_titre_objectif, title);
            views.setTextViewText(R.id.wid_text_poids_obj, valueText);

            // maxDiff is the full distance from start to target, and progress is the distance
            // covered, both positive in the goal direction. diffRealDays holds the weight still to
            // go, but only when a date exists. progress over daysSinceFirst gives the average
            // daily change. Example: start 80, target 70, latest 77 and 30 days give maxDiff 10,
            // progress 3, 7 to go and 0.1 per day.
            if (loseWeight) {
                maxDiff = startWeight - objectiveWeight;

                if (hasObjDate)
                    diffRealDays = latestWeight - objectiveWeight;
                else
                    diffRealDays = 0;

                progress = startWeight - latestWeight;

                if (daysSinceFirst <= 0)
                    diffWeight = 0;
                else
                    diffWeight = progress / daysSinceFirst;
            } else {
                maxDiff = objectiveWeight - startWeight;

                if (hasObjDate)
                    diffRealDays = objectiveWeight - latestWeight;
                else
                    diffRealDays = 0;

                progress = latestWeight - startWeight;

                if (daysSinceFirst <= 0)
                    diffWeight = 0;
                else
                    diffWeight = progress / daysSinceFirst;
            }

            if (diffRealDays < 0)
                diffRealDays = 0;

            // Progress becomes a percentage of the full distance, so 3 / 10 gives 30. With a date
            // set and nothing left to go, it is fixed at 100.
            if (diffRealDays > 0 || !hasObjDate)
                progress = (progress / maxDiff) * 100;
            else
                progress = 100;

            // The text is written before clamping, so it can read below 0 or above 100 while the
            // bar is held to 0..100. A kg target of 0 or less shows Widget_NoPoidsObj and an empty
            // bar.
            if (db.targetWeightKg > 0)
                views.setTextViewText(R.id.wid_text_progressProgression, String.format(context.getString(R.string.Widget_BarProgress), progress));
            else
                views.setTextViewText(R.id.wid_text_progressProgression, context.getString(R.string.Widget_NoPoidsObj));

            if (progress < 0 || db.targetWeightKg <= 0)
                progress = 0;

            if (progress > 100) {
                progress = 100;
            }

            // The progression color setting picks which one of the pre-laid bars is shown and
            // filled.
            updateProgressionBars(views, db.InitialProgressionBarColor, progress);

            // This turns diffRealDays from a remaining weight into a projection: average daily
            // change times days left, divided by the weight still to go, later times 100. For
            // example 0.1 kg/day with 30 days left and 5 kg to go gives 3 / 5, so 60%. With nothing
            // left to go it is 1, so 100%, as on the small widget.
            if (daysUntilGoal > 0) {
                if (diffRealDays > 0)
                    diffRealDays = (diffWeight * daysUntilGoal) / diffRealDays;
                else
                    diffRealDays = 1;
            } else
                diffRealDays = 0;

            diffRealDays *= 100;

            // As with the progression row, the text shows the unclamped percentage, and only the
            // bar is limited to 0..100.
            if (hasObjDate)
                views.setTextViewText(R.id.wid_text_progressTendance, String.format(context.getString(R.string.Widget_BarTendance), diffRealDays));
            else
                views.setTextViewText(R.id.wid_text_progressTendance, context.getString(R.string.Widget_NoDate));

            if (diffRealDays < 0)
                diffRealDays = 0;

            if (diffRealDays > 100)
                diffRealDays = 100;

            updateTendanceBars(views, db.InitialSuccessBarColor, diffRealDays);

            // Any exception above leaves the remaining views as they were and is only logged;
            // the database is closed either way.
            Log.d("WeighInLuxe", "widget update");
        } catch (Exception e) {
            Log.d("WeighInLuxe", "exception widget : " + e.toString());
        } finally {
            db.close();
        }
    }

    /**
     * Shows exactly one of seven bars, indexed 0 to 6 by the color setting, and gives it the
     * 0..100 value truncated to int, so 59.9 shows as 59. Any other color value hides all seven
     * and fills none.
     */
    protected static void updateProgressionBars(RemoteViews views, int progressionBarColor, float progress) {
        views.setInt(R.id.progressBarProgression_blue, "setVisibility", (progressionBarColor == 0) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarProgression_green, "setVisibility", (progressionBarColor == 1) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarProgression_pink, "setVisibility", (progressionBarColor == 2) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarProgression_purple, "setVisibility", (progressionBarColor == 3) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarProgression_mengata, "setVisibility", (progressionBarColor == 4) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarProgression_turquoise, "setVisibility", (progressionBarColor == 5) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarProgression_orange, "setVisibility", (progressionBarColor == 6) ? View.VISIBLE : View.INVISIBLE);

        switch (progressionBarColor) {
            case 0:
                views.setProgressBar(R.id.progressBarProgression_blue, 100, (int) progress, false);
                break;
            case 1:
                views.setProgressBar(R.id.progressBarProgression_green, 100, (int) progress, false);
                break;
            case 2:
                views.setProgressBar(R.id.progressBarProgression_pink, 100, (int) progress, false);
                break;
            case 3:
                views.setProgressBar(R.id.progressBarProgression_purple, 100, (int) progress, false);
                break;
            case 4:
                views.setProgressBar(R.id.progressBarProgression_mengata, 100, (int) progress, false);
                break;
            case 5:
                views.setProgressBar(R.id.progressBarProgression_turquoise, 100, (int) progress, false);
                break;
            case 6:
                views.setProgressBar(R.id.progressBarProgression_orange, 100, (int) progress, false);
                break;
            default:
                break;
        }
    }

    /**
     * Follows the same seven-bar scheme as updateProgressionBars, applied to the trend row with
     * its own color setting.
     */
    protected static void updateTendanceBars(RemoteViews views, int successBarColor, float progress) {
        views.setInt(R.id.progressBarTendance_blue, "setVisibility", (successBarColor == 0) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarTendance_green, "setVisibility", (successBarColor == 1) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarTendance_pink, "setVisibility", (successBarColor == 2) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarTendance_purple, "setVisibility", (successBarColor == 3) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarTendance_mengata, "setVisibility", (successBarColor == 4) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarTendance_turquoise, "setVisibility", (successBarColor == 5) ? View.VISIBLE : View.INVISIBLE);
        views.setInt(R.id.progressBarTendance_orange, "setVisibility", (successBarColor == 6) ? View.VISIBLE : View.INVISIBLE);

        switch (successBarColor) {
            case 0:
                views.setProgressBar(R.id.progressBarTendance_blue, 100, (int) progress, false);
                break;
            case 1:
                views.setProgressBar(R.id.progressBarTendance_green, 100, (int) progress, false);
                break;
            case 2:
                views.setProgressBar(R.id.progressBarTendance_pink, 100, (int) progress, false);
                break;
            case 3:
                views.setProgressBar(R.id.progressBarTendance_purple, 100, (int) progress, false);
                break;
            case 4:
                views.setProgressBar(R.id.progressBarTendance_mengata, 100, (int) progress, false);
                break;
            case 5:
                views.setProgressBar(R.id.progressBarTendance_turquoise, 100, (int) progress, false);
                break;
            case 6:
                views.setProgressBar(R.id.progressBarTendance_orange, 100, (int) progress, false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an action yields null here, and the null check passes it to the
        // parent class.
        final String action = intent.getAction();

        // Check in the onReceive() method whether the intent's action is mAppWidgetRefreshAction_medium. If it is, then update the widgets
        if (action != null && (action.equals(mAppWidgetRefreshAction_medium) || action.equals(Intent.ACTION_DATE_CHANGED) || action.equals(Intent.ACTION_PACKAGE_REPLACED) || action.equals(Intent.ACTION_LOCALE_CHANGED) || action.equals(Intent.ACTION_PACKAGE_CHANGED))) {
            // Retrieve the widget ids
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Ids are looked up for this provider class only, so widget sizes served by other
            // provider classes are not redrawn here.
            int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, widget_weigh_in_medium.class));

            // Update all widgets
            this.onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            // let the parent class handle non-widget actions i.e ACTION_APPWIDGET_UPDATE
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array updates nothing. Each id gets its own full database read and view
        // build through updateWidget.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
