/*
 * Draws a line chart of the weighing history, or of one other history column, in a WebView. It
 * turns the history adapter's rows into Google chart service parameters and posts them from an
 * HTML form that submits itself on load. It can also capture the rendered chart as a JPEG, either
 * to share it or to show it again as a zoomable image. showChart drives the flow: fillSeriesData
 * walks the rows into series, label and marker strings and min/max fields, then getChartSize and
 * computeLayout derive the pixel size and densityLevel, and buildChartHtml reads all of these
 * fields. Because the steps pass data only through instance fields, their call order matters.
 */
package com.Health.WeighIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Holds its chart state in fields that showChart's helpers fill one after another. Each instance
 * is bound to one MainActivity. It reads that activity's database, history helper and screen
 * fields, and getChartSize writes the screen and orientation fields back.
 */
public class WeightChart {

    /**
     * With 1 the chart uses the "Poids" key and enables the goal line, BMI or body-fat labels and
     * stone formatting. Any other value charts the column selected in MainActivity. Only 0 also
     * skips rows holding "-" and sets pointCount from the points actually kept.
     */
    public int chartType = 1;

    private static final FrameLayout.LayoutParams BOTTOM_LAYOUT =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

    /**
     * Set to 0, 1 or 2 by computeLayout from the point count. It picks the label text sizes and
     * how per-point labels are built, and at 2 buildChartHtml leaves out the marker field
     * entirely.
     */
    private int densityLevel;
    /**
     * fillSeriesData rebuilds these label and value strings on every draw by assigning them at the
     * first point, so nothing carries over from a previous chart. Labels carry axis prefixes such
     * as "1:|", "|2:|" and "|3:|" so buildChartHtml can join them directly.
     */
    private String topAxisLabels = "";
    private String leftAxisLabels = "";
    private String rightAxisLabels = "";
    /**
     * Comma-joined raw values exactly as stored in the rows. The matching 1-based x positions go
     * in valueIndexes.
     */
    private String valueSeries = "";
    private String valueIndexes = "";
    /**
     * Set by showChart according to the chosen background, before any marker string is built with
     * them.
     */
    private String weightLineColor;
    private String bodyFatLineColor;
    private String secondLineColor;
    /**
     * Each of these two strings is a run of "|"-prefixed marker entries, one per point. They are
     * appended after the fixed first marker entry in the chm field.
     */
    private String bodyFatSeries;
    private String markerSeries;
    /**
     * Built only by computeAxisScale, which runs only when weights are shown in stones. They hold
     * axis 0's labels and positions.
     */
    private String valueAxisLabels;
    private String valueAxisPositions;
    private String textColor;
    /**
     * Holds one colour, or two when the goal line adds a second series.
     */
    private String seriesColors;
    private String backgroundColor;

    private Activity activity;
    /**
     * Counts every adapter row, including the rows later skipped. The label builders also compare
     * it with 7 to decide whether a point gets an annotation.
     */
    private Integer maxDayCount;
    /**
     * Gives the number of x positions. For chartType 1 it equals maxDayCount. Otherwise
     * fillSeriesData sets it after the walk to the number of points kept. computeLayout unboxes
     * it, so fillSeriesData must run before any size computation.
     */
    private Integer pointCount;
    /**
     * Incremented once for the first point and once for every change of month during the walk.
     */
    private Integer labelCount;
    WebView webView;

    /**
     * Chosen in the constructor and scaled by the screen density in computeLayout. It is
     * subtracted from the screen height to leave room above the chart.
     */
    private int topMargin;

    public final int sizeSmall = 100;
    public final int sizeMedium = 200;
    public final int sizeLarge = 1000;
    /**
     * Serves as the scale factor in computeLayout when a chart area reaches 299990 pixels.
     */
    public final int pixelLimit = 299;

    private boolean needsRefresh = false;

    /**
     * Casts the activity to MainActivity throughout, so only that activity can host the chart. It
     * also looks up views that must exist in its current layout.
     */
    public WeightChart(Activity activity) {

        this.activity = activity;

        this.webView = (WebView) this.activity.findViewById(R.id.charviewgoogle);

        // Only large screens get the zoom button, which is wired to saveChartImage, and the larger
        // top margin.
        if (((MainActivity)this.activity).isLargeScreen)
        {
            // ajouter les marge
            topMargin = 200;

            final ImageButton buttonZoom = (ImageButton) this.activity.findViewById(R.id.buttonZoomGraph);

            buttonZoom.setOnClickListener(zoomClickListener);
        }
        else
        {
            // ajouter les marge
            topMargin = 100;
        }

        // avec barre de progression
        final Activity hostActivity = this.activity;
        // The title shows a loading text while the page loads and returns to the app name once
        // progress reaches 100.
        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress)
            {
                hostActivity.setTitle(R.string.TextLoadProgress);
                // WebChromeClient reports progress from 0 to 100, while Activity.setProgress takes
                // 0 to 10000, so 50 percent becomes 5000.
                hostActivity.setProgress(progress * 100);
                if(progress == 100)
                    hostActivity.setTitle(R.string.app_name);
            }
        });

        // Built-in zoom lets the user pinch the posted chart or the reloaded JPEG.
        this.webView.getSettings().setBuiltInZoomControls(true);

        final ImageView imageViewAide = (ImageView)this.activity.findViewById(R.id.imageViewAideChartOnline);
        imageViewAide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // The help icon opens a dialog that shows the chart help text with the help
                // drawable.
                DialogHelper.showRateDialog(R.string.menu_aide, R.string.TextAideGraph, R.drawable.aide, activity);
            }
        });

        final ImageView imageViewOptionMenu = (ImageView)this.activity.findViewById(R.id.imageViewSelectChartOnline);
        imageViewOptionMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // The select icon opens the activity's options menu, the same menu the hardware
                // menu key would open.
                activity.openOptionsMenu();
            }
        });

        // The font is loaded from the app's assets and applied only to the chart title label.
        Typeface typeFace = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Roboto_medium.ttf");

        TextView lblTitre = (TextView)this.activity.findViewById(R.id.primaryNiveauChartOnLine);
        lblTitre.setTypeface(typeFace);
    }

    /**
     * Converts a chart weight to BMI as kilograms divided by height in metres squared. Any
     * weightUnit of 1 or more is first converted from pounds. If reading the stored height throws,
     * the result is 0.
     */
    private float toBmi(float weight)
    {
        float heightCm;

        if (((MainActivity) activity).database.weightUnit >= 1) {
            weight = ((MainActivity) activity).lbsToKg(weight);
        } // fin du if (database.weightUnit >= 1)

        try
        {
            heightCm = ((MainActivity) activity).database.initialHeightCm;
        } catch (Exception ex)
        {
            return 0;
        }

        // For example, 70 kg with a stored height of 175 cm gives 1.75 m and 70 / 3.0625 = 22.86.
        float heightM = heightCm / 100;

        return weight / (heightM * heightM);
    }

    /**
     * Returns the stored body fat when it is positive. Otherwise it estimates body fat from the
     * BMI and the stored age and sex, and returns 0 when the age is 0 or the estimate throws.
     */
    private float estimateBodyFat(float bodyFat, float bmi) {

        double fatPercent = 0;

        // si non présent, on calcule la masse grasse
        if (bodyFat > 0)
        {
            fatPercent = bodyFat;
        }
        else
        {
            // estimation : (1.39 x IMC) + (0.16 x age) - 9, moins 10.34 pour les hommes
            int age = ((MainActivity)activity).database.age;

            if (age != 0)
            {
                try
                {
                    // pour les hommes
                    if (((MainActivity)activity).database.sex == 0)
                    {
                        // For a man aged 40 with BMI 22.86, this gives 31.78 + 6.4 - 10.34 - 9.0 =
                        // 18.84. The other branch keeps the 10.34 and gives 29.18.
                        fatPercent = bmi * 1.39 + age * 0.16 - 10.34 - 9.0;
                    }
                    // pour les femmes
                    else
                    {
                        fatPercent = bmi * 1.39 + age * 0.16 - 0.0 - 9.0;
                    }

                } catch (Exception ex)
                {

                }
            } // fin du  (database.age != 0)
        } // fin du if (bodyFat > 0)

        return (float) fatPercent;

    }

    /**
     * Builds one chm entry for the BMI label of a point, drawn in weightLineColor. The weight
     * argument does not affect the result. An exception from formatting yields "", and the caller
     * still prepends its '|'.
     */
    private String buildBmiData(float bmi, float weight, int position, boolean showValues, boolean showMarker) {

        // ajouter la série de l'IMC
        String arg_txtSize = null;

        // Uses a text size of 9 at densityLevel 0 and 7 otherwise. BMI labels are never built at
        // densityLevel 2.
        if (densityLevel == 0) {
            arg_txtSize = "9";
        } else {
            arg_txtSize = "7";
        }

        try
        {
            // dernier point : annotation
            if (showMarker && maxDayCount.intValue() > 7) {
                return "A" + ((MainActivity)activity).formatOneDecimal(bmi) + "," + weightLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize;
            }

            // check upward or downward positioning
            if (!showValues) {
                // positionner vers le haut
                return "t" + ((MainActivity)activity).formatOneDecimal(bmi) + "," + weightLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize + ",,hb::-13";
            }

            // positionner vers le bas
            return "t" + ((MainActivity)activity).formatOneDecimal(bmi) + "," + weightLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize + ",,hb::-22";

        } catch (Exception ex)
        {
            return "";
        }

    }

    /**
     * Same entry shape as buildBmiData, but for the value itself. Its distances 8 and 17 have
     * the opposite sign to the BMI and body-fat distances -13 and -22, so the two label sets sit
     * on different sides of the point.
     */
    private String buildSeriesData(float dataValue, int position, boolean showValues, boolean showMarker) {

        // ajouter la série du poids
        String arg_txtSize = null;

        // Stone display only applies to the weight chart. Values of other columns always fall
        // through to the decimal branch.
        if ((chartType == 1) && (((MainActivity)activity).database.weightUnit == 2)) {
            WeightValue weightValue = new WeightValue(dataValue);
            // WeightValue splits the value into whole stones and remaining pounds. For example, 11
            // stones and 3.5 pounds give the label "11s3.5".
            String valueSeriesStone = String.format("%ds%.1f", weightValue.stones, weightValue.remainderPounds);

            if (densityLevel == 0) {
                arg_txtSize = "9";
            } else {
                arg_txtSize = "7";
            }

            try
            {
                // dernier point : annotation
                if (showMarker && maxDayCount.intValue() > 7) {
                    return "A" + valueSeriesStone + "," + secondLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize;
                }

                // check upward or downward positioning
                if (!showValues) {
                    // positionner vers le haut
                    return "t" + valueSeriesStone + "," + secondLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize + ",,hb::8";
                }

                // positionner vers le bas
                return "t" + valueSeriesStone + "," + secondLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize + ",,hb::17";

            } catch (Exception ex)
            {
                return "";
            }

        }
        else {
            // Decimal values get a slightly larger text size, 10, at densityLevel 0 than stone
            // values do.
            if (densityLevel == 0) {
                arg_txtSize = "10";
            } else {
                arg_txtSize = "7";
            }

            try
            {
                // dernier point : annotation
                if (showMarker && maxDayCount.intValue() > 7) {
                    return "A" + ((MainActivity)activity).formatOneDecimal(dataValue) + "," + secondLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize;
                }

                // check upward or downward positioning
                if (!showValues) {
                    // positionner vers le haut
                    return "t" + ((MainActivity)activity).formatOneDecimal(dataValue) + "," + secondLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize + ",,hb::8";
                }

                // positionner vers le bas
                return "t" + ((MainActivity)activity).formatOneDecimal(dataValue) + "," + secondLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize + ",,hb::17";

            } catch (Exception ex)
            {
                return "";
            }

        }
    }

    /**
     * The argument is ignored, so every chart is sent with the same type code in the cht field.
     */
    private String getAxisCode(Integer positionHistorique) {

        return "lxy";
    }

    /**
     * Titles longer than 25 characters use size 10 instead of 12.5. A 30-character title therefore
     * gives textColor + ",10".
     */
    private String buildTitleStyle(String graphTitle) {
        String arg_titreStyle = null;

        /* Mise en forme du titre du graph */

        // réduire la taille du titre pour l'impression
        if (graphTitle.length() > 25) {
            arg_titreStyle = this.textColor + ",10";
        } else {
            arg_titreStyle = this.textColor + ",12.5";
        }
        return arg_titreStyle;
    }

    /**
     * Besides returning "widthxheight", this refreshes MainActivity's orientation and screen sizes
     * and recomputes chartWidth, chartHeight and densityLevel through computeLayout. The argument
     * does not change the result.
     */
    private String getChartSize(boolean widthWithAxis)
    {
        String arg_size = "";

        // determiner le width et le height du chart
        // avoir la taille de l'ecran
        Display display = ((WindowManager)this.activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();

        // Get orientation
        MainActivity.orientation = display.getOrientation();
        ((MainActivity)activity).screenWidth = display.getWidth();
        ((MainActivity)activity).screenHeight = display.getHeight();

        // orientation selon les dimensions de l'ecran : 0 portrait, 1 paysage
        if (((MainActivity)activity).screenHeight 	> ((MainActivity)activity).screenWidth) {
            MainActivity.orientation = 0;
        } else {
            MainActivity.orientation = 1;
        }

        // par defaut
        densityLevel = 0;

        computeLayout();

        if (MainActivity.orientation == 0)
        {
            arg_size = Integer.toString(chartWidth) + "x" + Integer.toString(chartHeight);
        } else {
            arg_size = Integer.toString(chartWidth) + "x" + Integer.toString(chartHeight);
        }

        return arg_size;
    }

    /**
     * minDate and maxDate bound the day-of-month values, and minMonth and maxMonth the month
     * values, seen during the walk. For monthly histories the day values stay 0.
     */
    private Integer minDate = 0;
    private Integer maxDate = 0;
    private Integer minMonth = 0;
    private Integer maxMonth = 0;

    /**
     * The value range seen in the walk, widened by the goal weight when the goal line is on.
     * buildChartHtml pads both ends by 1.5.
     */
    private float minValue = 0;
    private float maxValue = 0;

    /**
     * The chart pixel size computed by computeLayout. loadChartHtml also reuses it for the
     * viewport width of the zoomed image.
     */
    private int chartWidth = 0;
    private int chartHeight = 0;

    /**
     * Builds the chart page only when the history adapter has rows and MainActivity.chartDrawn
     * is false. After loading, it sets that flag to true, so repeated calls draw nothing while it
     * stays true.
     */
    public void showChart()
    {
        boolean bContinue = false;

        // Nothing is drawn without a history helper, without an adapter, or when the adapter is
        // empty. In those cases no dialog is shown either.
        if (((MainActivity)activity).historyHelper != null)
        {
            if (HistoryView.historyAdapter == null)
            {
                return;
            }

            // recréer le graphique a chaque fois sinon il ne se repositionne pas
            if (((MainActivity)activity).chartDrawn == false)
            {
                if (HistoryView.historyAdapter.getCount() != 0)
                {
                    bContinue = true;
                }
            }
        }

        // si un refresh n'est pas en cours alors on relance
        // pour être certain qu'on se positionne au bon endroit dans l'historique
        if (bContinue == true)
        {
            // This first walk only tests whether any point exists. It returns false when no row
            // was kept, for example when every row of a column chart holds "-".
            if (fillSeriesData() == false)
            {
                AlertDialog.Builder alert_show_data_graph = new AlertDialog.Builder(activity);
                alert_show_data_graph.setIcon(R.drawable.infos);
                alert_show_data_graph.setTitle(R.string.menu_information);
                alert_show_data_graph.setMessage(activity.getString(R.string.ChartNoData));
                alert_show_data_graph.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                });

                alert_show_data_graph.show();

            }
            else
            {
                // couleurs du graphique selon le fond choisi
                if (((MainActivity)activity).database.Background == 6)
                {
                    this.backgroundColor = "000000";
                    this.textColor = "FFFFFF";
                    this.weightLineColor = "00A900";
                    this.bodyFatLineColor = "9f17ed";
                    this.secondLineColor = "3072F3";

                    // changer les couleur de la courbe poids
                    if ((chartType == 1) && (((MainActivity)activity).database.showObjGraph == 1))
                    {
                        this.seriesColors = "FFFFFF,FF9900";
                    }
                    else
                    {
                        this.seriesColors = "FFFFFF";
                    }
                }
                else
                {
                    this.backgroundColor = "FFFFFF";
                    this.textColor = "000000";
                    this.weightLineColor = "00BC00";
                    this.bodyFatLineColor = "9f17ed";
                    this.secondLineColor = "0000FF";

                    // changer les couleur de la courbe poids
                    if ((chartType == 1) && (((MainActivity)activity).database.showObjGraph == 1))
                    {
                        this.seriesColors = "000000,FF9900";
                    }
                    else
                    {
                        this.seriesColors = "000000";
                    }
                }

                // The view is cleared and caching is turned off before the new page is loaded.
                webView.clearFormData();
                webView.clearView();
                webView.clearCache(true);
                webView.getSettings().setLoadsImagesAutomatically(true);

                // ne pas utiliser le cache
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // JavaScript must be on, because the generated page submits its form from the
                // body's onload handler.
                webView.getSettings().setJavaScriptEnabled(true);

                // vider la page au début
                webView.loadUrl("about:blank");

                // initialiser a false car peut etre a true selon la demande graphique de l'utilisateur
                hasOffset = false;

                // This call must come after the first fillSeriesData, which sets pointCount, and
                // before the second, which builds its labels with the densityLevel computed here.
                getChartSize(false);

                // tous initialiser et calculer les positions necessaires avant de construire la page html
                fillSeriesData();

                // determiner le taille du graphique HTML
                String chartHtml = buildChartHtml();
                needsRefresh = false;

                // The loaded page posts the form to the chart service as soon as it loads.
                webView.loadData(chartHtml, "text/html", "utf-8");

                ((MainActivity)activity).chartDrawn = true;
            }
        }

    }

    /**
     * Derives chartHeight from the screen, chartWidth from the point count, and densityLevel. For
     * example, density 2, a 1080x1920 portrait screen, topMargin 100 and 30 points give 537x852
     * dp, scaled to 351x557, then width 857, density 0 and height 350.
     */
    private void computeLayout() {
        int maxPoint = pointCount;
        int height = 0, width = 0;

        /* Spin out dimensions and density */
        double desity = ((MainActivity)activity).density;

        /* Calculate margins */
        int arg_margin1 = 0;
        int arg_margin2 = 0;

        // The side margins shrink as the density grows above 1 and also shrink when it falls below
        // 1. Density 2 gives 5 and 15, and density 0.75 gives 7 and 22.
        if (desity >= 1.0) {
            arg_margin1 = (int) (10.0 / desity);
            arg_margin2 = (int) (30.0 / desity);
        } else {
            arg_margin1 = (int) (10.0 * desity);
            arg_margin2 = (int) (30.0 * desity);
        }

        int arg_margin3 = (int) (topMargin * desity);

        /* Check orientation (0 = portrait) */
        if (MainActivity.orientation == 0) {
            width = ((MainActivity)activity).screenWidth - arg_margin1;
            height = ((MainActivity)activity).screenHeight - arg_margin3 - arg_margin2;
        } else {
            width = ((MainActivity)activity).screenWidth - arg_margin1;
            height = ((MainActivity)activity).screenHeight - arg_margin3 - arg_margin1;
        }

        /* Convert density */
        height = (int) (height / desity);
        width = (int) (width / desity);

        long pixelCount = width * height;

        // Large areas are scaled down by pixelLimit over the area in thousands. 537x852 is 457524,
        // which gives 457, so each side is multiplied by 299/457 with integer division: 537
        // becomes 351 and 852 becomes 557.
        if (pixelCount >= 299990)
        {
            /* Calculate scale */
            int value = Math.round(pixelCount / 1000L);
            int argScale = Math.round(pixelLimit);
            width = Math.round(width * argScale / value);
            height = Math.round(height * argScale / value);
        }

        // limiter a 1000 a cause des widescreen
        if (width > 1000)
        {
            width = 1000;
        }

        // limiter a 1000
        if (height > 1000)
        {
            height = 1000;
        }

        chartHeight = height;

        /* Reset data */
        chartWidth = maxPoint * 1000 / 35;

        // si text 4 ou 5  regular ou medium
        if (maxPoint > 50)
        {
            densityLevel = 2;
        }
        else if (maxPoint > 35)
        {
            densityLevel = 1;
        } else
        {
            densityLevel = 0;
        }

        // A short series still fills at least the width available on screen.
        if (chartWidth < width)
        {
            chartWidth = width;
        }

        if (chartWidth > 1000)
        {
            chartWidth = 1000;
        }

        // The area is kept below 299990 by shortening the height: 857 by 557 exceeds it, so the
        // height becomes 299990 / 857 = 350.
        if ((chartWidth * chartHeight) > 299990)
        {
            chartHeight = 299990 / chartWidth;
        }

    }

    /**
     * Walks the adapter rows in display order and rebuilds every series, label, marker and bounds
     * field for buildChartHtml, counting kept points in pointIndex. It returns true when at least
     * one point was kept. Rows skipped as "-" take no x position, so x positions stay consecutive.
     */
    private boolean fillSeriesData()
    {
        // ajouter la series du poids
        Integer pointIndex = 0;
        Integer month_value = 0;
        Integer day_value = 0;

        Integer current_month = 0;

        markerSeries = "";

        boolean hasData = false;

        // The count is read from the live adapter on each call, so the chart follows the current
        // history selection.
        maxDayCount = HistoryView.historyAdapter.getCount();

        if (chartType == 1)
        {
            pointCount = maxDayCount;
        }

        labelCount = 0;

        Integer i = 0;

        // verifier si historique mensuel
        boolean isMonthlyHistory = false;

        // History positions 6 and 7 hold monthly rows. Their month comes from the "mois" field and
        // they carry no day of the month.
        if ((((MainActivity)activity).historyHelper.lastPosition == 6) || (((MainActivity)activity).historyHelper.lastPosition == 7))
        {
            isMonthlyHistory = true;
        }
        else
        {
            isMonthlyHistory = false;
        }

        // At densityLevel 1 this flips after every point, so the value and BMI labels swap sides
        // from one point to the next.
        boolean isFirstIteration = true;
        // hasNext is worked out before the loop and again right after each row is fetched. As a
        // result, !hasNext is true exactly while the last row of the walk is being processed, and
        // that is how the last point gets its marker.
        boolean hasNext = true;

        // When sortAscending is false the adapter is walked backwards from its last row, otherwise
        // forwards. With an offset, both directions cover only the last offsetCount rows. For
        // example, 10 rows with offsetCount 3 give rows 9, 8, 7 backwards or 7, 8, 9 forwards.
        if (((MainActivity)activity).database.sortAscending == false)
        {
            i = maxDayCount - 1;

            if (hasOffset)
            {
                if (i >= (maxDayCount - offsetCount))
                {
                    hasNext = true;
                }
                else
                {
                    hasNext = false;
                }
            }
            else
            {
                if (i >= 0)
                {
                    hasNext = true;
                }
                else
                {
                    hasNext = false;
                }
            }
        }
        else
        {
            if (hasOffset)
            {
                i = maxDayCount - offsetCount;
            }
            else
            {
                i = 0;
            }

            if (i < maxDayCount)
            {
                hasNext = true;
            }
            else
            {
                hasNext = false;
            }
        }

        // The row index moves before the row is processed, so hasNext already describes the row
        // after the current one.
        while (hasNext)
        {
            // get current activity data
            HashMap<String, String> chartDataPoint = null;

            // ajouter
            chartDataPoint = (HashMap<String, String>) HistoryView.historyAdapter.getItem(i);

            if (((MainActivity)activity).database.sortAscending == false)
            {
                i = i - 1;

                if (hasOffset)
                {
                    if (i >= (maxDayCount - offsetCount))
                    {
                        hasNext = true;
                    }
                    else
                    {
                        hasNext = false;
                    }
                }
                else
                {
                    if (i >= 0)
                    {
                        hasNext = true;
                    }
                    else
                    {
                        hasNext = false;
                    }
                }
            }
            else
            {
                i = i + 1;

                if (i < maxDayCount)
                {
                    hasNext = true;
                }
                else
                {
                    hasNext = false;
                }
            }

            // ignorer les valeurs manquantes des autres colonnes
            boolean hasValue = true;
            // Only column charts skip "-" values. A skipped row leaves pointIndex, the bounds and
            // every string unchanged.
            if ((chartType == 0) && "-".equals(chartDataPoint.get(getValueKey())))
            {
                hasValue = false;
            }
            else
            {
                hasValue = true;
            }

            if (hasValue == true)
            {
                // first point
                if (pointIndex == 0)
                {
                    // avec objectif graphique, l'objectif fait partie des bornes
                    if ((chartType == 1) && (((MainActivity)activity).database.showObjGraph == 1))
                    {
                        boolean isAboveTarget = (((MainActivity)activity).database.startWeightKg - ((MainActivity)activity).database.targetWeightKg) > 0;

                        // A weightUnit of 0 uses the goal in kilograms, and any other unit uses
                        // the goal in pounds.
                        if (((MainActivity)activity).database.weightUnit == 0)
                        {
                            if (!isAboveTarget)
                            {
                                minValue = HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get(getValueKey()));
                                maxValue = ((MainActivity)activity).database.targetWeightKg;
                            }
                            else
                            {
                                minValue = ((MainActivity)activity).database.targetWeightKg;
                                maxValue = HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get(getValueKey()));
                            }
                        }
                        else if (!isAboveTarget)
                        {
                            minValue = HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get(getValueKey()));
                            maxValue = ((MainActivity)activity).database.targetWeightLb;
                        }
                        else
                        {
                            minValue = ((MainActivity)activity).database.targetWeightLb;
                            maxValue = HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get(getValueKey()));
                        }
                    }
                    else
                    {
                        // specifier les valeurs min et max
                        minValue = HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get(getValueKey()));
                        maxValue = minValue;
                    }

                    // Monthly rows have no day, so the day bounds stay at 0.
                    if (isMonthlyHistory)
                    {
                        minDate = 0;
                    }
                    else
                    {
                        minDate = DateUtils.parseDayPart(chartDataPoint.get("Date"), false, ((MainActivity)activity).database.dateFormat);
                    }

                    maxDate = minDate;

                    if (isMonthlyHistory)
                    {
                        minMonth = Integer.parseInt(chartDataPoint.get("mois"));
                    }
                    else
                    {
                        minMonth = DateUtils.parseMonthPart(chartDataPoint.get("Date"), false, ((MainActivity)activity).database.dateFormat);
                    }

                    maxMonth = minMonth;
                    current_month = minMonth;

                    labelCount += 1;
                    valueSeries = chartDataPoint.get(getValueKey());
                    // Chart x values are 1-based, because chds scales x from 1 to pointCount. The
                    // marker strings instead get the zero-based pointIndex, since marker point
                    // indexes count from 0.
                    valueIndexes = Integer.toString(pointIndex + 1);

                    if (!isMonthlyHistory)
                    {
                        // label vertical
                        try
                        {
                            // The "jours" field selects the weekday label. If it cannot be parsed,
                            // the axis starts with an empty first label.
                            leftAxisLabels = "1:|" + getDayLabel(Integer.parseInt(chartDataPoint.get("jours")));
                        }
                        catch (Exception ex)
                        {
                            leftAxisLabels = "1:|";
                        }

                        // label horizontal mois
                        topAxisLabels = "|2:|" + minDate;
                        rightAxisLabels = "|3:|" + getMonthLabel(minMonth);

                        // x position axis des donnes
                        xSeriesPositions = "1," + Integer.toString(pointIndex + 1);

                        // x position axis des marqueurs
                        xAxisMarkers = "|2," + Integer.toString(pointIndex + 1);

                        // positionne des jours vers le bas
                        yAxisSeries = "|3," + Integer.toString(pointIndex + 1);
                    }
                    else
                    {
                        // label vertical
                        leftAxisLabels = "";

                        // label horizontal mois
                        if ((((MainActivity)activity).historyHelper.lastPosition == 7))
                        {
                            leftAxisLabels = "1:|" + Integer.parseInt(chartDataPoint.get("jours"));
                            rightAxisLabels = "|2:|" + getMonthLabel(minMonth);
                        }
                        else
                        {
                            rightAxisLabels = "1:|" + getMonthLabel(minMonth);
                        }

                        // position axis jours
                        topAxisLabels = "";

                        // position axis jours marqueurs
                        xAxisMarkers = "";

                        // positionne les jours vers le bas
                        if ((((MainActivity)activity).historyHelper.lastPosition == 7))
                        {
                            // x position axis des donnes
                            xSeriesPositions = "1," + Integer.toString(pointIndex + 1);

                            // positionne les mois vers le bas
                            yAxisSeries = "|2," + Integer.toString(pointIndex + 1);
                        }
                        else
                        {
                            xSeriesPositions = "";

                            // positionne la liste des jours vers le bas
                            yAxisSeries = "1," + Integer.toString(pointIndex + 1);
                        }
                    }

                    float pointValue = 0;

                    // conversion en numérique
                    pointValue = HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get(getValueKey()));

                    // The first point passes true for both flags, so it gets an "A" annotation
                    // just like the last one when there are more than 7 rows. At densityLevel 2 no
                    // labels are built.
                    if (densityLevel == 1)
                    {
                        // obtenir la valeur a marquer
                        float bmi = toBmi(pointValue);

                        // afficher la courbe du pourcentage de masse grasse ou de l'IMC
                        if ((chartType == 1) && (((MainActivity) activity).database.showBmiGraph == 2)) {
                            bodyFatSeries = '|' + buildBodyFatData(estimateBodyFat(HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get("BodyFat")), bmi), pointValue, pointIndex.intValue(), true, true);
                        } else {
                            bodyFatSeries = '|' + buildBmiData(bmi, pointValue, pointIndex.intValue(), true, true);
                        }

                        // ajouter la serie des valeurs
                        markerSeries = "|" + buildSeriesData(pointValue, pointIndex.intValue(), true, true);

                        // After this flip the second point starts on the opposite sides, giving
                        // the alternation.
                        isFirstIteration = !isFirstIteration;

                    }
                    else if (densityLevel == 0)
                    {
                        // obtenir la valeur a marquer
                        float bmi = toBmi(pointValue);

                        // afficher la courbe du pourcentage de masse grasse ou de l'IMC
                        if ((chartType == 1) && (((MainActivity) activity).database.showBmiGraph == 2)) {
                            bodyFatSeries = '|' + buildBodyFatData(estimateBodyFat(HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get("BodyFat")), bmi), pointValue, pointIndex.intValue(), true, true);
                        } else {
                            bodyFatSeries = '|' + buildBmiData(bmi, pointValue, pointIndex.intValue(), true, true);
                        }

                        // ajouter la serie des valeurs
                        markerSeries = "|" + buildSeriesData(pointValue, pointIndex.intValue(), true, true);
                    }
                }
                else
                {
                    // verifier si historique mensuel
                    if (isMonthlyHistory)
                    {
                        day_value = 0;
                    }
                    else
                    {
                        // extraire day
                        day_value = DateUtils.parseDayPart(chartDataPoint.get("Date"), false, ((MainActivity) activity).database.dateFormat);
                    }

                    // mettre a jour les bornes des jours
                    if (maxDate < day_value)
                    {
                        maxDate = day_value;
                    }

                    if (day_value < minDate)
                    {
                        minDate = day_value;
                    }

                    if (isMonthlyHistory)
                    {
                        month_value = Integer.parseInt(chartDataPoint.get("mois"));
                    }
                    else
                    {
                        month_value = DateUtils.parseMonthPart(chartDataPoint.get("Date"), false, ((MainActivity) activity).database.dateFormat);
                    }

                    if (maxMonth < month_value)
                    {
                        maxMonth = month_value;
                    }

                    if (month_value < minMonth)
                    {
                        minMonth = month_value;
                    }

                    // conversion en numérique
                    float pointValue = 0;

                    pointValue = HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get(getValueKey()));

                    // max
                    if (pointValue > maxValue)
                    {
                        maxValue = pointValue;
                    }

                    // min
                    if (pointValue < minValue)
                    {
                        minValue = pointValue;
                    }

                    // The BMI label gets !isFirstIteration and the value label gets
                    // isFirstIteration, so on each point they sit at opposite offsets. On point
                    // two, for example, BMI uses -22 and the value uses 8.
                    if (densityLevel == 1)
                    {
                        // obtenir la valeur a marquer
                        float bmi = toBmi(pointValue);

                        // afficher la courbe du pourcentage de masse grasse ou de l'IMC
                        if ((chartType == 1) && (((MainActivity) activity).database.showBmiGraph == 2)) {
                            // The body-fat value comes from the row's "BodyFat" field. When that
                            // is not positive, it is estimated from the BMI computed just above.
                            bodyFatSeries += '|' + buildBodyFatData(estimateBodyFat(HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get("BodyFat")), bmi), pointValue, pointIndex.intValue(), !isFirstIteration, !hasNext);
                        } else {
                            bodyFatSeries += '|' + buildBmiData(bmi, pointValue, pointIndex.intValue(), !isFirstIteration, !hasNext);
                        }

                        // ajouter la serie des valeurs
                        markerSeries += "|" + buildSeriesData(pointValue, pointIndex.intValue(), isFirstIteration, !hasNext);

                        isFirstIteration = !isFirstIteration;

                    }
                    else if (densityLevel == 0)
                    {
                        // obtenir la valeur a marquer
                        float bmi = toBmi(pointValue);

                        // afficher la courbe du pourcentage de masse grasse ou de l'IMC
                        if ((chartType == 1) && (((MainActivity) activity).database.showBmiGraph == 2)) {
                            // isFirstIteration never flips at this level, so body-fat labels keep
                            // the -13 offset up to the last point, where they too become an
                            // annotation.
                            bodyFatSeries += '|' + buildBodyFatData(estimateBodyFat(HistoryListAdapter.parseFloatSansTexte(chartDataPoint.get("BodyFat")), bmi), pointValue, pointIndex.intValue(), !isFirstIteration, !hasNext);
                        } else {
                            bodyFatSeries += '|' + buildBmiData(bmi, pointValue, pointIndex.intValue(), !hasNext, !hasNext);
                        }

                        // ajouter la serie des valeurs
                        markerSeries += "|" + buildSeriesData(pointValue, pointIndex.intValue(), !hasNext, !hasNext);
                    }

                    // ajouter les autres points de donnes
                    valueSeries += "," + chartDataPoint.get(getValueKey());

                    // valueSeries
                    valueIndexes += "," + Integer.toString(pointIndex + 1);

                    // verifier si historique mensuel
                    if (!isMonthlyHistory)
                    {
                        // label day
                        leftAxisLabels += "|" + getDayLabel(Integer.parseInt(chartDataPoint.get("jours")));

                        // positionner l'axe jours
                        xSeriesPositions += "," + Integer.toString(pointIndex + 1);

                        // label jour du mois
                        topAxisLabels += "|" + Integer.toString(day_value);

                        // positionner l'axe mois
                        xAxisMarkers += "," + Integer.toString(pointIndex + 1);
                    }
                    else
                    {
                        // position axis jours
                        if ((((MainActivity)activity).historyHelper.lastPosition == 7))
                        {
                            // label jours
                            leftAxisLabels += "|" + Integer.parseInt(chartDataPoint.get("jours"));

                            // positionner l'axe jours sur le bas
                            xSeriesPositions += "," + Integer.toString(pointIndex + 1);
                        }
                        else
                        {
                            // For history position 6 the day-axis strings are cleared on every
                            // point, so only the month axis carries labels.
                            leftAxisLabels = "";
                            xSeriesPositions = "";
                        }

                        // label de mois
                        topAxisLabels = "";

                        // position axis jours marqueurs
                        xAxisMarkers = "";
                    }

                    // positionner l'axe mois
                    if (current_month != month_value)
                    {
                        labelCount += 1;

                        // label mois
                        rightAxisLabels += "|" + getMonthLabel(month_value);

                        // positionner l'axe mois
                        yAxisSeries += ("," + Integer.toString(pointIndex + 1));

                        current_month = month_value;
                    }
                }

                // incrementer le compteur de valeur
                pointIndex += 1;

            }

        } // while (hasNext)

        // Column charts count only the kept points, so the x scaling in buildChartHtml matches
        // valueIndexes.
        if (chartType == 0)
        {
            pointCount = pointIndex;
        }

        if (pointIndex > 0)
        {
            hasData = true;
        }

        return hasData;
    }
    /**
     * Assembles a page whose form posts every chart parameter as a hidden input, using the fields
     * filled by fillSeriesData and computeLayout, so it must run after both. The returned HTML is
     * passed to loadData by showChart.
     */
    private String buildChartHtml() {

        /* Create HTML */
        StringBuilder graphHtml = new StringBuilder();

        graphHtml.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>");
        graphHtml.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");

        graphHtml.append("</head>");

        // The body's onload handler submits the form right away, so the user sees the service's
        // response in place of this page.
        graphHtml.append("<body bgcolor=\"#" + backgroundColor
                + "\" onload=\"post_form.submit();\">");
        graphHtml
                .append("<form action='http://chart.apis.google.com/chart' method='POST' id='post_form'");
        // On every submit, including the refresh button below, the action gains a chid parameter
        // holding the current milliseconds, which changes the requested URL.
        graphHtml
                .append("onsubmit=\"this.action = 'http://chart.apis.google.com/chart?chid=' + (new Date()).getMilliseconds(); return true;\">");

        // si imperial
        if (((MainActivity)activity).database.weightUnit == 2) {
            // positions des valeurs sur l'axe des valeurs: valeurs espacees d'un intervalle fixe ; en stone
            computeAxisScale();
            graphHtml.append(String.format(
                    "<input type='hidden' name='%s' value='%s'/>", "chxl",
                    valueAxisLabels + "|"
                            + leftAxisLabels + topAxisLabels + rightAxisLabels));
            graphHtml.append(String.format(
                    "<input type='hidden' name='%s' value='%s'/>", "chxp",
                    valueAxisPositions));
        }
        else
        {
            // Without stones, axis 0 has no custom labels, and only the labels built during the
            // walk are sent.
            graphHtml.append(String.format(
                    "<input type='hidden' name='%s' value='%s'/>", "chxl",
                    leftAxisLabels + topAxisLabels + rightAxisLabels));
        }

        // plage de chaque axe
        String arg_range = "0," + ((MainActivity)activity).formatOneDecimal(minValue - 1.5) + "," + ((MainActivity)activity).formatOneDecimal(maxValue + 1.5);

        // The number of axis ranges here must match getAxisTypes and the chxs styles below: 2 axes
        // for position 6, 3 for position 7 and 4 otherwise. Each x axis spans 1 to pointCount.
        if (((MainActivity)activity).historyHelper.lastPosition == 6)
        {
            // cas 2 axes
            arg_range += "|1,1," + Integer.toString(pointCount);
        }
        else if (((MainActivity)activity).historyHelper.lastPosition == 7)
        {
            // cas 3 axes
            arg_range += "|1,1," + Integer.toString(pointCount)
                    + "|2,1," + Integer.toString(pointCount);
        }
        else
        {
            // cas 4 axes
            arg_range += "|1,1," + Integer.toString(pointCount)
                    + "|2,1," + Integer.toString(pointCount)
                    + "|3,1," + Integer.toString(pointCount);
        }

        graphHtml.append(String.format(
                "<input type='hidden' name='%s' value='%s'/>", "chxr",
                arg_range));

        graphHtml.append(String.format(
                "<input type='hidden' name='%s' value='%s'/>", "chxt",
                getAxisTypes()));
        // Calling getChartSize again re-reads the display and recomputes the layout, so the size
        // always reflects the current orientation.
        graphHtml.append(String.format(
                "<input type='hidden' name='%s' value='%s'/>", "chs",
                getChartSize(true)));
        graphHtml.append(String.format(
                "<input type='hidden' name='%s' value='%s'/>", "cht",
                getAxisCode(0)));
        graphHtml.append(String.format(
                "<input type='hidden' name='%s' value='%s'/>", "chco",
                seriesColors));

        // specifier le type d'axe
        String arg_axes = "";

        // avec objectif graphic active
        if ((chartType == 1) && (((MainActivity)activity).database.showObjGraph == 1))
        {
            arg_axes = ",-1,-1," + ((MainActivity)activity).formatOneDecimal(minValue - 1.5) + "," + ((MainActivity)activity).formatOneDecimal(maxValue + 1.5);
        }
        else
        {
            arg_axes = "";
        }

        // specifier le min et max de l'axes des valeurs et des abscisses de données
        graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>", "chds", "1," + Integer.toString(pointCount) + ","
                + ((MainActivity)activity).formatOneDecimal(minValue - 1.5) + "," + ((MainActivity)activity).formatOneDecimal(maxValue + 1.5) + arg_axes));

        String arg_objectif = "";

        // ajouter les series
        if ((chartType == 1) && (((MainActivity)activity).database.showObjGraph == 1))
        {
            // The goal series is the value -1 for x followed by the goal weight twice. The weight
            // is in kilograms for weightUnit 0 and in pounds otherwise, matching the bounds chosen
            // in fillSeriesData.
            if (((MainActivity)activity).database.weightUnit == 0) {
                arg_objectif = "|-1|" + ((MainActivity)activity).database.targetWeightKg + "," + ((MainActivity)activity).database.targetWeightKg;
            } else {
                arg_objectif = "|-1|" + ((MainActivity)activity).database.targetWeightLb + "," + ((MainActivity)activity).database.targetWeightLb;
            }
        }
        else
        {
            arg_objectif = "";
        }

        // specifier les donnees de la courbe
        graphHtml.append(String.format(
                "<input type='hidden' name='%s' value='%s'/>", "chd",
                "t:" + valueIndexes + "|" + valueSeries + arg_objectif));

        // specifier la ligne horizontale en pointillé
        graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>","chg", "0,-1,1,2"));

        // specifier le type des donnees de la ligne
        if ((chartType == 1) && (((MainActivity)activity).database.showObjGraph == 1))
        {
            graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>","chls", "1,4,0|2"));
        }
        else
        {
            graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>","chls", "1,4,0"));
        }

        // At densityLevel 2 the chm field is left out entirely, so no point symbols or labels are
        // drawn.
        if (densityLevel < 2)
        {
            // le premier definit le series de la courbe
            // le deuxieme definit le symbole affiché a la place de la valeur
            if ((chartType == 1) && (((MainActivity)activity).database.showBmiGraph >= 1))
            {
                 graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>","chm", "o,FF0000,0,-1,5" + bodyFatSeries + markerSeries));
            }
            else
            {
                graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>", "chm", "o,FF0000,0,-1,5" + markerSeries));
            }
        }

        // Titre du graphique
        String arg_titre = getChartTitle();

        // The title is HTML-encoded because it is placed inside a quoted attribute of the page.
        graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>","chtt", TextUtils.htmlEncode(arg_titre)));

        // specifier les marges
        graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>", "chma", "30,10,10,10"));

        graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>", "chts", buildTitleStyle(arg_titre)));

        // Each branch styles the same axes that chxt declares for that history position. Axis 0
        // uses size 11 and the bottom axis uses size 9.
        if (((MainActivity)activity).historyHelper.lastPosition == 6)
        {
            // cas 2 axes
            graphHtml.append(String.format(
                    "<input type='hidden' name='%s' value='%s'/>", "chxs",
                    "0," + textColor + ",11,0,lt," + textColor + // gridline 0
                            "|1,000000,9,0,l," + textColor));   // gridline 1
        }
        else if (((MainActivity)activity).historyHelper.lastPosition == 7)
        {
            // cas 3 axes
            graphHtml.append(String.format(
                    "<input type='hidden' name='%s' value='%s'/>", "chxs",
                    "0," + textColor + ",11,0,lt," + textColor + // gridline 0
                            "|1," + textColor + ",10.5,0,l," + textColor + // gridline 1
                            "|2," + textColor + ",9,0,l," + textColor));   // gridline 2
        }
        else
        {
            // cas 4 axes
            graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>","chxs", "0," + textColor +
                    ",11,0,lt," + textColor + "|1," + textColor + // la ligne
                    ",10.5,0,l," + textColor + "|2," + textColor + // la ligne
                    ",10.5,0,l," + textColor + "|3," + textColor +    // la ligne
                    ",9,0,l," + textColor + "")); //la ligne
        }

        // gérer la couleur de fond du graphique
        if (((MainActivity)activity).database.Background == 6)
        {
            // The dark background fills both the whole image and the chart area with black. Other
            // backgrounds get a vertical gradient in the chart area only.
            graphHtml.append(String.format(
                    "<input type='hidden' name='%s' value='%s'/>", "chf",
                    "bg,s,000000|c,s,000000"));
        }
        else
        {
            // fond en dégradé
            graphHtml.append(String.format("<input type='hidden' name='%s' value='%s'/>","chf", "c,lg,90,FAFAFA,0,DFDFDF,1"));
        }

        // message information sur le relancement
        graphHtml.append(String.format("<input name='rafraichir' Value='%s' type='submit'/>",activity.getString(R.string.TextRafraichirGraph)));
        graphHtml.append("<font color=\"#" + this.textColor
                + "\" size=\"2\"><p>"
                + activity.getString(R.string.textgraphinforefresh)
                + "</p></font>");

        graphHtml.append("</form>");

        graphHtml.append("</body></html>");

        return graphHtml.toString();
    }

    /**
     * Returns "(" + text + ")" built from the stored period start S and end E, or "" when both are
     * empty. With S and no E the text is TextCourbeDu + " S " + TextCourbeAToday. With only E it
     * is TextCourbeAu + " E".
     */
    private String getPeriodSuffix()
    {
        String sValue = "";

        // construction de la chaine avec date si valide
        if ((((MainActivity)activity).database.periodStart.length() != 0) || (((MainActivity)activity).database.periodEnd.length() != 0))
        {
            // date de début si définie
            if (((MainActivity)activity).database.periodStart.length() != 0)
            {
                sValue = activity.getString(R.string.TextCourbeDu) + " " + ((MainActivity)activity).database.periodStart;

                if (((MainActivity)activity).database.periodEnd.length() != 0)
                {
                    sValue += " " + activity.getString(R.string.TextCourbeAu) + " " + ((MainActivity)activity).database.periodEnd;
                }
                else
                {
                    sValue += " " + activity.getString(R.string.TextCourbeAToday);
                }
            }
            else if  (((MainActivity)activity).database.periodEnd.length() != 0)
            {
                sValue += activity.getString(R.string.TextCourbeAu) + " " + ((MainActivity)activity).database.periodEnd;
            }
            else
            {
                sValue += " " + activity.getString(R.string.TextCourbeAToday);
            }
        }

        if (sValue.length() != 0)
        {
            sValue = "(" + sValue + ")";
        }

        return sValue;
    }

    /**
     * The title starts with the weight chart title or the selected column's description, followed
     * by a space. History positions 0 to 8 each add a text, and positions 4, 7 and 8 insert the
     * period suffix into it. Other positions leave just the prefix.
     */
    private String getChartTitle()
    {
        //determine le titre du graph
        String arg_titre = "";

        if (chartType == 1)
        {
            arg_titre = activity.getString(R.string.Titre_Graph) + " ";
        }
        else
        {
            arg_titre =  ((MainActivity)activity).database.maColonne.description + " ";
        }

        switch (((MainActivity)activity).historyHelper.lastPosition)
        {
            case 0:
                arg_titre = arg_titre + activity.getString(R.string.TextCourbeByJrsM);
                break;
            case 1:
                arg_titre = arg_titre + activity.getString(R.string.TextCourbeByJrs);
                break;
            case 2:
                arg_titre = arg_titre + activity.getString(R.string.TextCourbeBy30Jrs);
                break;
            case 3:
                arg_titre = arg_titre + activity.getString(R.string.TextCourbeByObj);
                break;
            case 4:
                arg_titre = arg_titre + String.format(activity.getString(R.string.TextCourbeBySem), getPeriodSuffix());
                break;
            case 5:
                arg_titre = arg_titre + activity.getString(R.string.TextCourbeByMois);
                break;
            case 6:
                arg_titre = arg_titre + activity.getString(R.string.TextCourbeByMoisAvg);
                break;
            case 7:
                arg_titre = arg_titre + String.format(activity.getString(R.string.TextCourbeBySemaineAvg), getPeriodSuffix());
                break;
            case 8:
                arg_titre = arg_titre + String.format(activity.getString(R.string.TextCourbeByJrMCustom), getPeriodSuffix());
                break;
            default:
                break;
        }

        return arg_titre;
    }

    // graduations de l'axe des valeurs en stones
    private void computeAxisScale()
    {

        // Both strings start with the entry for axis 0, in the same index form as the "1:|"
        // prefixes built in fillSeriesData.
        valueAxisLabels = "0:";
        valueAxisPositions = "0";
        int newMinPosition = 0;
        float position = 0;
        float maxPosition = 0;
        float horizontalGap = 0;

        try
        {
            // Rounding minValue - 1.0 gives the lower bound, so 150.0 gives 149.
            newMinPosition = (int)Math.round(minValue - 1.5 + 0.5);
        }
        catch (Exception ex)
        {
            newMinPosition = (int)(minValue - 1.5);
        }

        // modifier ces valeur selon le reglage utilisateur
        position = newMinPosition;
        maxPosition = (int)(maxValue + 1.5);

        // gerer les problemes de rafraichir en gerant la précision
        String decimalType = "%ds%.0f";

        // ecart calcule avant un eventuel ajustement des bornes
        float delta = (maxPosition - position);

        // The first three step sizes apply only to charts taller than 220 pixels. A shorter chart
        // with a range of 8 falls through to a step of 1. A range of 2 or less gets no
        // intermediate labels.
        if (delta <= 2 && chartHeight > 220)
        {
            horizontalGap = 0;
        }
        else if ((delta < 4)  && chartHeight > 220)
        {
            // For ranges below 4, the bounds are recomputed more tightly, but delta keeps the old
            // range, which still controls the loop.
            horizontalGap = 0.2f;
            decimalType = "%ds%.1f";

            position = minValue - 1.3f;
            maxPosition = maxValue + 1.2f;
        }
        else if(delta <= 8  && chartHeight > 220)
        {
            horizontalGap = 0.5f;
            decimalType = "%ds%.1f";
        }
        else if (delta <= 15 )
        {
            horizontalGap = 1;
        }
        else if (delta <= 25)
        {
            horizontalGap = 2;
        }
        else if (delta <= 40)
        {
            horizontalGap = 4;
        }
        else
        {
            horizontalGap = 8;
        }

        float newPosition = position;

        // gerer le premier point
        WeightValue weightValue = new WeightValue(newPosition);
        String valueSeriesStone = String.format(decimalType, weightValue.stones, weightValue.remainderPounds);

        valueAxisLabels += ("|" + valueSeriesStone);

        // Each pass records the current position and then steps. The loop ends once the remaining
        // distance to maxPosition is no longer larger than the step, so the recorded positions
        // never pass maxPosition.
        do
        {
            // gerer plusieurs points
            valueAxisPositions = valueAxisPositions + "," + newPosition;

            if ((delta > horizontalGap) && (horizontalGap != 0))
            {
                newPosition += horizontalGap;

                // verifie si on depasse pas la position imagine
                delta = (maxPosition - newPosition);

                // gerer la position intermediaire
                weightValue = new WeightValue(newPosition);
                valueSeriesStone = String.format(decimalType, weightValue.stones, weightValue.remainderPounds);

                valueAxisLabels = valueAxisLabels += "|" + valueSeriesStone;
            }
            else break;
        }
        while (true);

        // gerer le dernier point
        weightValue = new WeightValue(maxPosition);
        valueSeriesStone = String.format(decimalType, weightValue.stones, weightValue.remainderPounds);

        valueAxisLabels = valueAxisLabels += "|" + valueSeriesStone;
        valueAxisPositions = valueAxisPositions += ("," + maxPosition);
    }

    /**
     * Returns the axis types that the chxr and chxs branches in buildChartHtml assume, keyed on
     * the same history positions.
     */
    private String getAxisTypes()
    {
        String arg_axes = "";

        if (((MainActivity)activity).historyHelper.lastPosition == 6)
        {
            arg_axes = "y,x";
        }
        else if (((MainActivity)activity).historyHelper.lastPosition == 7)
        {
            arg_axes = "y,x,x";
        }
        else
        {
            arg_axes = "y,x,x,x";
        }

        return arg_axes;
    }

    /**
     * This key selects the value field of each adapter row throughout fillSeriesData.
     */
    private String getValueKey()
    {
        if (chartType == 1)
        {
            return "Poids";
        }
        else
        {
            return ((MainActivity) activity).database.maColonne.selectedKey;
        }
    }

    /**
     * Months 1 to 12 map to the Chartmois strings, and any other value gives "", which still
     * produces an empty label slot in the axis.
     */
    public String getMonthLabel(int givenMonth)
    {
        String sMonth = "";

        switch (givenMonth)
        {
            case 1:
                sMonth = activity.getString(R.string.Chartmois01);
                break;
            case 2:
                sMonth = activity.getString(R.string.Chartmois02);
                break;
            case 3:
                sMonth = activity.getString(R.string.Chartmois03);
                break;
            case 4:
                sMonth = activity.getString(R.string.Chartmois04);
                break;
            case 5:
                sMonth = activity.getString(R.string.Chartmois05);
                break;
            case 6:
                sMonth = activity.getString(R.string.Chartmois06);
                break;
            case 7:
                sMonth = activity.getString(R.string.Chartmois07);
                break;
            case 8:
                sMonth = activity.getString(R.string.Chartmois08);
                break;
            case 9:
                sMonth = activity.getString(R.string.Chartmois09);
                break;
            case 10:
                sMonth = activity.getString(R.string.Chartmois10);
                break;
            case 11:
                sMonth = activity.getString(R.string.Chartmois11);
                break;
            case 12:
                sMonth = activity.getString(R.string.Chartmois12);
                break;
            default:
                sMonth = "";
        }

        return sMonth;
    }

    /**
     * Values 0 to 6 map to Chartjrs01 to Chartjrs07, one higher in the resource name. Any other
     * value gives "".
     */
    public String getDayLabel(int day)
    {
        String sDay = "";

        switch (day)
        {
            case 0:
                sDay = activity.getString(R.string.Chartjrs01);
                break;
            case 1:
                sDay = activity.getString(R.string.Chartjrs02);
                break;
            case 2:
                sDay = activity.getString(R.string.Chartjrs03);
                break;
            case 3:
                sDay = activity.getString(R.string.Chartjrs04);
                break;
            case 4:
                sDay = activity.getString(R.string.Chartjrs05);
                break;
            case 5:
                sDay = activity.getString(R.string.Chartjrs06);
                break;
            case 6:
                sDay = activity.getString(R.string.Chartjrs07);
                break;
            default:
                sDay = "";
        }

        return sDay;
    }

    /**
     * Copies what the WebView currently shows into a JPEG under the WeighIn folder of external
     * storage. It then asks whether to share the file, and if the user agrees it opens a chooser
     * with the file attached through FileProvider.
     */
    public void shareChart()
    {
        // the bitmap we want to handle
        Bitmap bitmapGoogle = null;

        Picture picture = webView.capturePicture();

        try
        {
            // If the bitmap cannot be created, for example because the picture has no size, the
            // method quietly does nothing.
            bitmapGoogle = Bitmap.createBitmap(picture.getWidth(),
                    picture.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapGoogle);
            picture.draw(canvas);
        }
        catch (Exception e)
        {
            bitmapGoogle = null;
        }

        try
        {
            // continuer seulement si la capture a reussi
            if (bitmapGoogle != null)
            {
                String state = Environment.getExternalStorageState();

                // Without mounted external storage, a dialog explains this and nothing is written.
                if (!state.equals(Environment.MEDIA_MOUNTED))
                {
                    AlertDialog.Builder alert_show_data_graph = new AlertDialog.Builder(activity);
                    alert_show_data_graph.setIcon(R.drawable.infos);
                    alert_show_data_graph.setTitle(R.string.menu_information);
                    alert_show_data_graph.setMessage(activity.getString(R.string.TextNosdcard));
                    alert_show_data_graph.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    });

                    alert_show_data_graph.show();

                    return;
                }

                // stocker sur la carte sd
                File extStore = Environment.getExternalStorageDirectory();
                File file = new File(extStore, "WeighIn");

                // mkdir fails when the folder already exists, so exists() lets writing go ahead in
                // that case too.
                if (file.mkdir() || file.exists())
                {
                    // The timestamp in the name gives each capture its own file. The relative name
                    // is kept final so the share handler can find the file again.
                    final String fichierName = "/WeighIn" + "/" + activity.getString(R.string.nom_fichier) + ((MainActivity)activity).timestampFor(1) + ".jpg";
                    String fichierPathShow = "/sdcard" + fichierName;
                    FileOutputStream out = new FileOutputStream(fichierPathShow);

                    if (out != null)
                    {
                        bitmapGoogle.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();

                        AlertDialog.Builder alert_show_data_graph = new AlertDialog.Builder(activity);
                        alert_show_data_graph.setIcon(R.drawable.infos);
                        alert_show_data_graph.setTitle(R.string.menu_information);
                        alert_show_data_graph.setMessage(String.format(activity.getString(R.string.TextSaveFilePic), fichierPathShow));
                        // Saving happens before the dialog appears. The Yes button only builds and
                        // sends the share intent, and No leaves the saved file in place.
                        alert_show_data_graph.setPositiveButton(activity.getString(R.string.ButtonYes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // on ouvre la fenetre des choix pour l'envoi
                                Intent sendInt = new Intent(Intent.ACTION_SEND);
                                sendInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                sendInt.putExtra(Intent.EXTRA_EMAIL, "");
                                sendInt.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.subject_send_chart));
                                sendInt.putExtra(Intent.EXTRA_TEXT, "");
                                sendInt.setType("plain/text");

                                // joindre l'image si le fichier existe
                                final File extStore = new File(Environment.getExternalStorageDirectory(), "");

                                File file = new File(extStore, fichierName);

                                if (file.exists())
                                {
                                    try
                                    {
                                        sendInt.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // The authority string must match the one declared for the
                                        // app's FileProvider, otherwise getUriForFile throws and
                                        // the intent goes out without the image.
                                        sendInt.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(((MainActivity)activity).appContext, "com.Health.WeighIn.fileprovider", file));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                try
                                {
                                    // A chooser lets the user pick the app that receives the
                                    // image. If no app can handle the intent, the stack trace is
                                    // printed and the dialog still closes.
                                    activity.startActivity(Intent.createChooser(sendInt, activity.getString(R.string.jpg_send)));
                                }
                                catch (ActivityNotFoundException ex)
                                {
                                    ex.printStackTrace();
                                }

                                dialog.dismiss();
                            }
                        });

                        alert_show_data_graph.setNegativeButton(activity.getString(R.string.ButtonNo), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {

                            }
                        });

                        alert_show_data_graph.show();

                    } // fin du if (out != null)
                } // fin du if (file.mkdir() || file.exists())

            } // fin du if (bitmapGoogle != null)
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This listener is registered only on large screens, for the zoom button.
     */
    private View.OnClickListener zoomClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            saveChartImage();
        }
    };

    /**
     * Captures the current WebView content into a temporary JPEG, which every call overwrites, and
     * reloads the WebView with a page showing only that image so built-in zoom can act on it.
     * Running it again captures the image page itself.
     */
    public void saveChartImage()
    {
        // the bitmap we want to handle
        Bitmap bitmapGoogle = null;

        Picture picture = webView.capturePicture();

        try
        {
            bitmapGoogle = Bitmap.createBitmap(picture.getWidth(),
                    picture.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapGoogle);
            picture.draw(canvas);
        }
        catch (Exception e)
        {
            bitmapGoogle = null;
        }

        try
        {
            // continuer seulement si la capture a reussi
            if (bitmapGoogle != null)
            {
                String state = Environment.getExternalStorageState();
                if (!state.equals(Environment.MEDIA_MOUNTED))
                {
                    AlertDialog.Builder alert_show_data_graph = new AlertDialog.Builder(activity);
                    alert_show_data_graph.setIcon(R.drawable.infos);
                    alert_show_data_graph.setTitle(R.string.menu_information);
                    alert_show_data_graph.setMessage(activity.getString(R.string.TextNosdcard));
                    alert_show_data_graph.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    });

                    alert_show_data_graph.show();

                    return;
                }

                // stocker sur la carte sd
                File extStore = Environment.getExternalStorageDirectory();
                File file = new File(extStore, "WeighIn");

                if (file.mkdir() || file.exists())
                {
                    // Store the file on sdcard
                    FileOutputStream out = new FileOutputStream("/sdcard/WeighIn/tmp.jpg");
                    if (out != null)
                    {
                        bitmapGoogle.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.close();

                        // recharger
                        loadChartHtml("file://" + Environment.getExternalStorageDirectory() + "/WeighIn/", "tmp.jpg");
                    }
                }

            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows one image file on a page with the chart's background colour, resetting the WebView the
     * same way showChart does.
     */
    private void loadChartHtml(String base, String file)
    {
        StringBuilder html = new StringBuilder();

        /* Compose HTML */
        html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>");
        html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");

        // en paysage
        if (MainActivity.orientation == 1)
        {
            html.append(String.format("<meta name=\"viewport\" content=\"width=%d\" />", chartWidth + 100));
        }
        else
        {
            html.append(String.format("<meta name=\"viewport\" content=\"width=%d\" />", chartHeight));
        }

        html.append("</head>");

        /* Append file */
        html.append("<body bgcolor=\"#" + backgroundColor + "\">");
        html.append("<img src=\"" + base + file + "\" />");
        html.append("</body>");
        html.append("</html>");

        webView.clearFormData();
        webView.clearView();
        webView.clearCache(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        // ne pas utiliser le cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        // Using the folder as the base URL ties the page to that location when the image is
        // loaded.
        webView.loadDataWithBaseURL(base, html.toString(), "text/html", "utf-8", "");
    }

    // offset permet de ne prendre que les derniers points de l'historique
    private int offsetCount = 0;
    private boolean hasOffset = false;

    /**
     * Body-fat counterpart of buildBmiData, printed with two decimals in bodyFatLineColor.
     */
    private String buildBodyFatData(float dataValue, float weight, int position, boolean showValues, boolean showMarker) {

        // ajouter la série de la masse grasse
        String arg_txtSize = null;

        // As for BMI, text size 9 applies only at densityLevel 0, and body-fat labels are never
        // built at densityLevel 2.
        if (densityLevel == 0) {
            arg_txtSize = "9";
        } else {
            arg_txtSize = "7";
        }

        try
        {
            // dernier point : annotation
            if (showMarker && maxDayCount.intValue() > 7) {
                return "A" + ((MainActivity)activity).formatTwoDecimals(dataValue) + "," + bodyFatLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize;
            }

            // check upward or downward positioning
            if (!showValues) {
                // positionner vers le haut
                return "t" + ((MainActivity)activity).formatTwoDecimals(dataValue) + "," + bodyFatLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize + ",,hb::-13";
            }

            // positionner vers le bas
            return "t" + ((MainActivity)activity).formatTwoDecimals(dataValue) + "," + bodyFatLineColor + ",0," + Integer.toString(position) + "," + arg_txtSize + ",,hb::-22";

        } catch (Exception ex)
        {
            return "";
        }
    }


    /**
     * Comma lists of 1-based x positions, each behind an axis prefix such as "|2,". fillSeriesData
     * builds them alongside the matching label strings.
     */
    private String xAxisMarkers;

    private String xSeriesPositions;
    private String yAxisSeries;

}
