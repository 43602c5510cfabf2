/*
 * A custom View that works out its whole layout from the data on every onDraw. It scans all series
 * for the x range and the positive y range, picks the visible x window and sizes the left column
 * from the y labels. It then draws the grid, the x labels and each series, which the subclass
 * draws through drawSeries inside a clip, with the legend on top. The draw stores its geometry in
 * fields. Touch scrolling and pinch zoom read that geometry, write viewStart and viewSize back,
 * and invalidate, so each gesture step takes effect on the next draw.
 */
package com.Health.WeighIn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The offline chart view: a title, a y axis with grid, x labels taken from the points' texts, a
 * legend and the series, each drawn through the {@link #drawSeries} hook that the subclass writes. Only the x
 * range of the viewport is shown; it scrolls with one finger and zooms with two.
 */
public abstract class ChartData extends View {

    /** Where the legend box sits. */
    public enum LegendAlign { TOP }

    /** One chart point: its x, its value and an extra value printed under it (0 for none). */
    public static class DataPoint {
        /**
         * extra is kept only for subclasses; nothing in this class reads it.
         */
        public final double xPos, yValue, extra;
        /** Label printed under the x axis, "" for none. */
        public final String text;
        /** The point's date as dd/MM/yyyy, "" for none. */
        public final String dateText;

        public DataPoint(double xPos, double yValue, String text, double extra, String dateText) {
            this.xPos = xPos;
            this.yValue = yValue;
            this.extra = extra;
            this.text = text;
            this.dateText = dateText;
        }
    }

    /** Added to the dip sizes of the text; subclasses read it in applyTextSizes. */
    protected int baseTextSize;
    /** Larger text mode; nothing turns it on. */
    protected boolean largeText = false;
    /** Paint used for series lines; its colour and width are set before each drawSeries call. */
    protected Paint seriesPaint;

    /**
     * The list order is both the drawing order, so later series paint over earlier ones, and the
     * legend's row order.
     */
    final List<ChartSeries> series = new ArrayList<>();
    private final Paint textPaint;
    private final Paint gridPaint;
    private final Paint legendPaint;
    private String title;
    private float density;
    /**
     * This guards the single lazy call of applyTextSizes in onDraw; setScalePhone sets it too, so
     * the hook is not run twice.
     */
    private boolean textSizesApplied = false;
    private int border = 0;
    private int legendWidth = 0;
    /**
     * onDraw uses at least 2 rows, so a count below 2 still gives a top and a bottom label.
     */
    private int verticalLabelCount = 3;
    private int labelColor = Color.DKGRAY;
    private boolean showLegend = false;
    private boolean manualYBounds = false;
    private double manualMaxY, manualMinY;
    private boolean inStone = false;
    /**
     * With both values 0, every visible point with a text gets an x label, because a labelStep of
     * 0 or less forces every to 1.
     */
    private int labelCount = 0;
    private int labelStep = 0;
    /**
     * viewSize 0 means the whole data range is shown and viewStart is ignored.
     */
    private double viewStart = 0;
    private double viewSize = 0;
    private boolean scalable = false;
    private boolean zoomEnabled = false;
    /**
     * The zoom state and detector are built once, by the first setZoomEnabled(true), and kept when
     * zoom is turned off; onTouchEvent then ignores them through zoomEnabled.
     */
    private ZoomState zoomState;
    private ZoomGestureDetector zoomDetector;
    private boolean dragging = false;
    private float lastTouchX;

    // Geometry of the last draw, used by scrolling and zooming.
    private double dataMinX, dataMaxX, shownStart, shownSize;
    /**
     * plotWidth stays 0 until a draw gets past the size checks, and zoom and drag do nothing while
     * it is 0.
     */
    private float plotLeft, plotWidth;

    public ChartData(Context context, String title, int baseTextSize) {
        super(context);
        this.title = title;
        this.baseTextSize = baseTextSize;
        // This is the default scale for text, strokes and padding until setScalePhone replaces it.
        this.density = context.getResources().getDisplayMetrics().density;

        seriesPaint = new Paint();
        seriesPaint.setAntiAlias(true);
        seriesPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        gridPaint = new Paint();
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1);

        legendPaint = new Paint();
        legendPaint.setStyle(Paint.Style.FILL);
        // The legend is filled with a light grey at alpha 150 of 255, so the series stay partly
        // visible through it.
        legendPaint.setColor(Color.argb(150, 200, 200, 200));
        // applyTextSizes is not called here: subclass paints do not exist yet.
    }

    /** Returns 1 in large text mode, else 0. */
    public int getFTextSizeUp() {
        return largeText ? 1 : 0;
    }

    /** True when values are pounds to be shown as stones and pounds (set by configureLabels). */
    public boolean getInStone() {
        return inStone;
    }

    /** Hook for subclasses to size their text paints; runs before the first draw and on setScalePhone. */
    public void applyTextSizes() {
    }

    /**
     * Draws one series. values holds the points in the viewport (plus at most one neighbour on
     * each side, clipped away); plotBottom is the plot's bottom y, paddedTop its top y and left
     * its left x; xScale is maxX-minX (may be 0) and yScale maxY-minY (never 0).
     */
    public abstract void drawSeries(Canvas canvas, DataPoint[] values, float paddedWidth,
            float paddedHeight, float plotBottom, float paddedTop, double minX,
            double maxX, double minY, double maxY, double xScale,
            double yScale, float left, boolean drawDataPoints,
            boolean drawDataLabels, boolean dashed, float density);

    public void addSeries(ChartSeries s) {
        series.add(s);
        // No bounds are computed here; the next onDraw rescans every series.
        invalidate();
    }

    /** Removes every series, overlays included, before the chart is filled again. */
    public void removeAllSeries() {
        series.clear();
        invalidate();
    }

    public void redraw() {
        invalidate();
    }

    /** Height in pixels of the band above the plot (title) and below it (x labels). */
    public void setBorder(int px) {
        border = px;
        invalidate();
    }

    /** Minimum legend box width in pixels. */
    public void setLegendWidth(int px) {
        legendWidth = px;
        invalidate();
    }

    /** The series' own drawSeries sizes the dots. */
    public void setPointRadius(int radius) {
    }

    public void setVerticalLabelCount(int count) {
        verticalLabelCount = count;
        invalidate();
    }

    /** Colour of the axis labels, title and legend text. */
    public void setLabelColor(int color) {
        labelColor = color;
        invalidate();
    }

    /** The legend has one place, at the top right of the plot. */
    public void setLegendAlign(LegendAlign align) {
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /** Fixes the y range; note the maximum comes first. */
    public void setManualYAxisBounds(double max, double min) {
        manualMaxY = max;
        manualMinY = min;
        manualYBounds = true;
        invalidate();
    }

    /** Lets a one-finger drag scroll the viewport. */
    public void setScalable(boolean scalable) {
        // There is no invalidate here, because nothing drawn changes until a drag happens.
        this.scalable = scalable;
    }

    /** Sets the density used for text, lines and dots, and resizes the text paints. */
    public void setScalePhone(float density) {
        this.density = density;
        applyTextSizes();
        // The flag is set after the hook runs, so the first onDraw won't call applyTextSizes
        // again.
        textSizesApplied = true;
        invalidate();
    }

    /** Shows x from start to start+size; a size of 0 or less shows the whole range. */
    public void setViewPort(double start, double size) {
        viewStart = start;
        viewSize = size;
        invalidate();
    }

    /** Lets a pinch change the viewport size. */
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
        // The null check stops a second detector from being built when zoom is toggled off and on
        // again.
        if (enabled && zoomDetector == null) {
            zoomState = new ZoomState();
            zoomDetector = new ZoomGestureDetector(getContext(), zoomState, new ZoomState.ZoomCallback() {
                @Override
                public boolean onZoom(ZoomState state) {
                    // The pinch's scale factor and focus x go to zoom, which always reports the
                    // event as handled.
                    return zoom(state.getScaleFactor(), state.getFocusX());
                }
            });
            zoomState.setDetector(zoomDetector);
        }
    }

    /**
     * Sets the y label unit (stones and pounds when inStone) and the x label density: with at
     * most labelCount visible points all are labelled, else about labelStep of them.
     */
    public void configureLabels(boolean inStone, int labelCount, int labelStep) {
        this.inStone = inStone;
        this.labelCount = labelCount;
        this.labelStep = labelStep;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // On the first draw the subclass's paints exist, so the hook can safely size them here.
        if (!textSizesApplied) {
            applyTextSizes();
            textSizesApplied = true;
        }
        float w = getWidth(), h = getHeight();
        float pad = 4 * density;
        // Text size is (baseTextSize + 11) dp, or + 14 in large text. For example, baseTextSize 2
        // at density 2 gives 26 px.
        float textSize = (baseTextSize + (largeText ? 14 : 11)) * density;
        textPaint.setTextSize(textSize);
        textPaint.setColor(labelColor);
        textPaint.setTextAlign(Paint.Align.LEFT);

        if (title != null && title.length() > 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The baseline is at (border + 0.7 × textSize) / 2, which centres the text's body in
            // the top band. For example, border 60 and textSize 26 give y = 39.1.
            canvas.drawText(title, w / 2, (border + textSize * 0.7f) / 2, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }

        // Data x range and y range.
        boolean hasPoints = false;
        // Both values start inverted, so the first positive value sets each of them. If no value
        // is positive, minY stays above maxY, which is caught below.
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (ChartSeries s : series) {
            for (DataPoint p : s.values) {
                if (!hasPoints) {
                    dataMinX = p.xPos;
                    dataMaxX = p.xPos;
                    hasPoints = true;
                }
                dataMinX = Math.min(dataMinX, p.xPos);
                dataMaxX = Math.max(dataMaxX, p.xPos);
                // Only values above 0 set the y range, so 0 or negative values don't pull the axis
                // down. They still count toward the x range.
                if (p.yValue > 0) {
                    minY = Math.min(minY, p.yValue);
                    maxY = Math.max(maxY, p.yValue);
                }
            }
        }
        // With no points at all, only the title is drawn, and the stored geometry keeps the
        // previous draw's values.
        if (!hasPoints)
            return;
        // Manual bounds win even when no value was positive.
        if (manualYBounds) {
            minY = manualMinY;
            maxY = manualMaxY;
        } else if (minY > maxY) {
            // Every value was 0 or below and there are no manual bounds, so the axis falls back to
            // 0..1.
            minY = 0;
            maxY = 1;
        }
        // A flat range is widened by 5 % each way, so yScale is never 0. For example, all values
        // 80 give 76..84, and 0 gives -1..1. Equal manual bounds are widened the same way.
        if (maxY == minY) {
            double d = maxY == 0 ? 1 : Math.abs(maxY) * 0.05;
            minY -= d;
            maxY += d;
        }

        // Viewport.
        double span = dataMaxX - dataMinX;
        // A positive viewSize shows that width clamped into the data; otherwise the full span is
        // shown starting at dataMinX.
        shownSize = viewSize > 0 ? viewSize : span;
        // Example with data 0..100: start 90 and size 30 are clamped to 70, so the window ends at
        // the last point.
        shownStart = viewSize > 0 ? clampStart(viewStart, shownSize) : dataMinX;
        double minX = shownStart, maxX = shownStart + shownSize;

        // Y labels, from maxY down to minY, set the width of the left column.
        int rows = Math.max(2, verticalLabelCount);
        String[] yLabels = new String[rows];
        float labelWidth = 0;
        for (int i = 0; i < rows; i++) {
            // Row i holds the value maxY - i × (maxY - minY) / (rows - 1). For example, 70..90
            // over 3 rows gives 90, 80, 70, top to bottom.
            yLabels[i] = formatValue(maxY - i * (maxY - minY) / (rows - 1));
            labelWidth = Math.max(labelWidth, textPaint.measureText(yLabels[i]));
        }
        // The plot starts after the widest y label plus a pad on each side, so labels never
        // overlap the grid.
        float left = labelWidth + 2 * pad;
        float rightMargin = 2 * pad;
        float paddedTop = border;
        // A band of height border is removed above for the title and below for the x labels.
        float paddedHeight = h - 2 * border;
        float bottom = paddedTop + paddedHeight;
        float paddedWidth = w - left - rightMargin;
        // When the view is too small to plot, the rest is skipped and plotLeft and plotWidth keep
        // their last values for touch handling.
        if (paddedWidth <= 0 || paddedHeight <= 0)
            return;
        plotLeft = left;
        plotWidth = paddedWidth;

        for (int i = 0; i < rows; i++) {
            // Rows are spaced evenly from paddedTop to bottom, in the same top-down order as
            // yLabels.
            float y = paddedTop + i * paddedHeight / (rows - 1);
            canvas.drawLine(left, y, left + paddedWidth, y, gridPaint);
            // Adding a third of textSize to the baseline centres the label vertically on its grid
            // line.
            canvas.drawText(yLabels[i], pad, y + textSize / 3, textPaint);
        }

        // X labels come from the first series that has texts, thinned by configureLabels.
        double xScale = maxX - minX;
        for (ChartSeries s : series) {
            DataPoint[] v = s.values;
            // A series is used for x labels only if its first point has a text; series without
            // texts are skipped.
            if (v.length == 0 || v[0].text == null || v[0].text.length() == 0)
                continue;
            int visible = 0;
            for (DataPoint p : v)
                if (p.xPos >= minX && p.xPos <= maxX)
                    visible++;
            // Example: 30 visible points, labelCount 10 and labelStep 6 give every = ceil(30 / 6)
            // = 5, so about 6 labels. The index i counts the whole array, not only the visible
            // points.
            int every = (visible <= labelCount || labelStep <= 0) ? 1
                    : (int) Math.ceil((double) visible / labelStep);
            for (int i = 0; i < v.length; i++) {
                DataPoint p = v[i];
                if (p.xPos < minX || p.xPos > maxX || i % every != 0 || p.text == null || p.text.length() == 0)
                    continue;
                // xScale is 0 when the shown range has no width, for example when there is a
                // single point; all labels then sit at the plot's left edge, and this also avoids
                // a division by 0. The + 1 shifts labels off the axis line.
                float x = xScale == 0 ? left + 1 : (float) (paddedWidth * (p.xPos - minX) / xScale) + left + 1;
                float tw = textPaint.measureText(p.text);
                // The label is centred on its x, then held inside 0..w - tw so it never runs off
                // either side of the view.
                float tx = Math.max(0, Math.min(x - tw / 2, w - tw));
                canvas.drawLine(x, paddedTop, x, bottom, gridPaint);
                canvas.drawText(p.text, tx, bottom + textSize + pad, textPaint);
            }
            // Only the first series with texts supplies x labels.
            break;
        }

        // Series, in insertion order, each limited to the viewport.
        canvas.save();
        // The clip reaches one pad left of the plot and over the right margin, so dots on the edge
        // points still show, while the neighbour points that visiblePoints adds are cut off.
        canvas.clipRect(left - pad, 0, left + paddedWidth + rightMargin, h);
        for (ChartSeries s : series) {
            // visiblePoints expects ascending x, as ChartSeries requires.
            DataPoint[] v = visiblePoints(s.values, minX, maxX);
            if (v.length == 0)
                continue;
            // The paint is reset for each series, so a style or path effect that a subclass sets
            // in drawSeries does not carry over to the next series.
            seriesPaint.setColor(s.style.color);
            seriesPaint.setStrokeWidth(s.style.thickness * density);
            seriesPaint.setStyle(Paint.Style.FILL);
            seriesPaint.setPathEffect(null);
            drawSeries(canvas, v, paddedWidth, paddedHeight, bottom, paddedTop, minX, maxX,
                    minY, maxY, xScale, maxY - minY, left, s.style.drawDataPoints,
                    s.style.drawDataLabels, s.style.dashed, density);
        }
        // Restoring here keeps the clip off the legend.
        canvas.restore();

        // The legend is drawn last, so it covers the series under its box.
        if (showLegend)
            drawLegend(canvas, textSize, pad, left + paddedWidth, paddedTop, bottom);
    }

    /** A box at the plot's right edge with a colour swatch and the description of each series. */
    private void drawLegend(Canvas canvas, float textSize, float pad, float right, float top, float bottom) {
        if (series.isEmpty())
            return;
        float swatch = 3 * textSize / 2;
        float rowHeight = textSize * 1.5f;
        float boxWidth = legendWidth;
        // The box is as wide as the widest row (swatch, three pads and the text), and never
        // narrower than legendWidth.
        for (ChartSeries s : series)
            boxWidth = Math.max(boxWidth, swatch + 3 * pad + textPaint.measureText(s.description));
        float boxHeight = series.size() * rowHeight + pad;
        // The box's right edge is aligned with the plot's right edge.
        float x = right - boxWidth;
        float y = top + pad;
        canvas.drawRect(x, y, x + boxWidth, y + boxHeight, legendPaint);
        for (ChartSeries s : series) {
            float mid = y + pad + rowHeight / 2;
            seriesPaint.setColor(s.style.color);
            // Swatches are at least 2 px thick, so thin series stay visible. The paint is left in
            // this state, but the next draw resets it per series.
            seriesPaint.setStrokeWidth(Math.max(2, s.style.thickness * density));
            canvas.drawLine(x + pad, mid, x + pad + swatch, mid, seriesPaint);
            canvas.drawText(s.description, x + 2 * pad + swatch, mid + textSize / 3, textPaint);
            y += rowHeight;
        }
    }

    /**
     * The points with x in [minX, maxX]; a neighbour on each side is kept when the visible ones do
     * not reach that edge, so lines crossing the viewport edge are still drawn (then clipped).
     */
    private static DataPoint[] visiblePoints(DataPoint[] v, double minX, double maxX) {
        // from moves to the first point with x >= minX, and to moves back to the last point with x
        // <= maxX.
        int from = 0;
        while (from < v.length && v[from].xPos < minX)
            from++;
        int to = v.length - 1;
        while (to >= 0 && v[to].xPos > maxX)
            to--;
        // One point before the window is added unless a point lies exactly on minX. Example: x =
        // 1, 3, 5, 7, 9 with a 4..6 window gives from 1 and to 3, so the result is 3, 5, 7.
        if (from > 0 && (from >= v.length || v[from].xPos > minX))
            from--;
        // If every point lies left of the window, from ends on the last point and that single
        // point is returned, then clipped away.
        if (to < v.length - 1 && (to < 0 || v[to].xPos < maxX))
            to++;
        // An empty array gives from 0 and to -1, so an empty result comes back.
        return from > to ? new DataPoint[0] : Arrays.copyOfRange(v, from, to + 1);
    }

    /** "%.1f", or stones and pounds ("11s5") when inStone. */
    private String formatValue(double value) {
        // String.format without a locale uses the default one, so the decimal separator follows
        // the device language.
        if (!inStone)
            return String.format("%.1f", value);
        WeightValue wv = new WeightValue((float) value);
        return String.format("%ds%.0f", wv.stones, wv.remainderPounds);
    }

    private double clampStart(double start, double size) {
        // When size is larger than the data span, the lower bound wins and the window starts at
        // dataMinX.
        return Math.max(dataMinX, Math.min(start, dataMaxX - size));
    }

    /** Scales the viewport size by 1/factor around the focus x, within the data range. */
    private boolean zoom(float factor, float focusX) {
        double span = dataMaxX - dataMinX;
        // With no finished draw, no x span or a bad factor, nothing changes but the event is still
        // consumed.
        if (plotWidth <= 0 || span <= 0 || shownSize <= 0 || factor <= 0)
            return true;
        // A factor above 1 narrows the window (zoom in). The size stays between min(2, span) x
        // units and the full span. For example, span 100, shown 50 and factor 2 give 25.
        double size = Math.max(Math.min(shownSize / factor, span), Math.min(2, span));
        // focus is the data x under the fingers, found from their fraction across the plot width.
        double focus = shownStart + (focusX - plotLeft) / plotWidth * shownSize;
        viewSize = size;
        // The new start keeps focus at the same fraction of the window. Example: start 20, size
        // 50, plotLeft 40, plotWidth 400 and focusX 240 give focus 45; size 25 then gives start
        // 32.5.
        viewStart = clampStart(focus - (focus - shownStart) * size / shownSize, size);
        // The shown fields are updated at once, so the next pinch event builds on this window even
        // before the redraw.
        shownStart = viewStart;
        shownSize = viewSize;
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first; while a pinch is in progress, dragging stops and
        // the event is consumed.
        if (zoomEnabled && zoomDetector != null) {
            zoomDetector.onTouchEvent(event);
            if (zoomDetector.isInProgress()) {
                dragging = false;
                return true;
            }
        }
        // Without scrolling, events are still consumed when zoom is on, so the detector keeps
        // receiving the gesture.
        if (!scalable)
            return zoomEnabled || super.onTouchEvent(event);
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                lastTouchX = event.getX();
                // Without this, a scrolling parent could take the horizontal drag away from the
                // chart.
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && plotWidth > 0 && shownSize > 0) {
                    float dx = event.getX() - lastTouchX;
                    // Moving right shifts the window left by dx × shownSize / plotWidth. For
                    // example, 40 px with size 50 over 400 px moves the start back by 5.
                    viewStart = clampStart(shownStart - dx * shownSize / plotWidth, shownSize);
                    viewSize = shownSize;
                    shownStart = viewStart;
                    invalidate();
                }
                // lastTouchX is updated even when not dragging, so a drag that resumes doesn't
                // jump.
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The parent may intercept touches again once the finger lifts or the gesture is
                // cancelled.
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(false);
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger drags again only after it is lifted.
                dragging = false;
                break;
        }
        return true;
    }
}
