/*
 * An immutable description of one chart series. ChartData reads the style's colour and thickness
 * into its paint and passes the three drawing flags on to drawSeries. The points array is drawn in
 * order, and the description becomes the legend text.
 */
package com.Health.WeighIn;

/**
 * One line of the offline chart: its legend text, its drawing style and its points, in ascending
 * x.
 */
public class ChartSeries {

    /** How a series is drawn; the three booleans are handed to ChartData.drawSeries as they are. */
    public static class SeriesStyle {
        public final int color;
        /** Line width in dp. */
        public final float thickness;
        public final boolean drawDataPoints;
        public final boolean drawDataLabels;
        /** True for the projection lines, which WeightGraphView draws dashed. */
        public final boolean dashed;
        public final boolean inStone;

        public SeriesStyle(int color, float thickness, boolean drawDataPoints,
                boolean drawDataLabels, boolean dashed, boolean inStone) {
            this.color = color;
            this.thickness = thickness;
            this.drawDataPoints = drawDataPoints;
            this.drawDataLabels = drawDataLabels;
            this.dashed = dashed;
            this.inStone = inStone;
        }
    }

    public final String description;
    public final SeriesStyle style;
    /**
     * The points must be in ascending x, because ChartData.visiblePoints scans from both ends
     * assuming that order.
     */
    public final ChartData.DataPoint[] values;

    public ChartSeries(String description, SeriesStyle style, ChartData.DataPoint[] values) {
        this.description = description;
        this.style = style;
        // A null array becomes an empty one, so ChartData's loops never meet null. The given array
        // is stored as it is.
        this.values = values == null ? new ChartData.DataPoint[0] : values;
    }
}
