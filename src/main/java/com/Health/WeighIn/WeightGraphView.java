/*
 * Draws one weight series on a chart whose axes, scaling and shared seriesPaint come from
 * ChartData. applyTextSizes sets the label and value text sizes and the minimum gap between labels
 * in dp, using larger values when largeText is set. drawSeries maps each positive reading to
 * pixels and joins consecutive readings with solid or dashed lines. It also draws dots, a weight
 * label above each point and an optional extra value below, skipping labels that would crowd the
 * previous one. An optional background fills the area under the curve with thin vertical strokes,
 * and the label colours and background switch set through the setters are read on the next draw.
 */
package com.Health.WeighIn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

public class WeightGraphView extends ChartData {
	private final Paint linePaint;
	private final Paint pointPaint;
	private final Paint labelPaint;
	private final Paint valuePaint;
	/**
	 * Stones-and-pounds label: 11 stones with a remainder of 4.3 pounds gives "11s4".
	 */
	private final String labelFormat = "%ds%.0f";
	/**
	 * Minimum horizontal pixel gap between two drawn labels; applyTextSizes replaces it with a
	 * dp-converted value.
	 */
	private float labelSpacing=35;
	private int colorLabel1=Color.BLACK;
	private int colorLabel2=Color.GREEN;
	private boolean drawBackground=false;
	
	public WeightGraphView(Context context, String title, int baseTextSize) {
		super(context, title,baseTextSize);

		this.linePaint = new Paint();
		this.linePaint.setARGB(255, 20, 40, 60);
		this.linePaint.setStrokeWidth(4);

		this.pointPaint = new Paint();
		this.pointPaint.setStyle(Paint.Style.FILL);
		this.pointPaint.setColor(Color.RED);

		this.labelPaint = new Paint();
		this.labelPaint.setStyle(Paint.Style.STROKE);
		this.labelPaint.setColor(colorLabel1);
		this.labelPaint.setAntiAlias(true);

		this.valuePaint = new Paint();
		this.valuePaint.setStyle(Paint.Style.STROKE);
		this.valuePaint.setColor(colorLabel2);
		this.valuePaint.setAntiAlias(true);

	}

	@Override
	public void applyTextSizes() {
		// Example: baseTextSize 4 on a density-2 screen gives a 30 px label, a 28 px value and 70
		// px spacing; the large set gives 36 px, 34 px and 120 px.
		if (this.largeText==false)
		{
			float textSize = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, baseTextSize+11,
					getResources().getDisplayMetrics());
			this.labelPaint.setTextSize(textSize);
			float valueTextSize = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, baseTextSize+10,
					getResources().getDisplayMetrics());
			this.valuePaint.setTextSize(valueTextSize);
			labelSpacing = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 35,
					getResources().getDisplayMetrics());			
		}
		else
		{
			float textSize = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, baseTextSize+14,
					getResources().getDisplayMetrics());
			this.labelPaint.setTextSize(textSize);
			float valueTextSize = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, baseTextSize+13,
					getResources().getDisplayMetrics());
			this.valuePaint.setTextSize(valueTextSize);
			labelSpacing = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 60,
					getResources().getDisplayMetrics());						
		}
	}

	@Override
	public void drawSeries(Canvas canvas, DataPoint[] values, float paddedWidth,
			float paddedHeight, float plotBottom, float paddedTop, double minX,
			double maxX, double minY, double maxY, double xScale,
			double yScale, float left, boolean drawDataPoints,
			boolean drawDataLabels, boolean dashed,float density) {
		// Colours are re-applied on every draw so that setColorLabelValue1/2 take effect at the
		// next redraw.
		labelPaint.setColor(colorLabel1);
		valuePaint.setColor(colorLabel2);

		//dessin du background du graph
		if (drawBackground==true)
		{
			double prevx = 0;
			double prevy = 0;		
			float bottom=paddedHeight+paddedTop;

			//comme ça on va dessiner en partant de la gauche!
			for ( int index = 0; index < values.length; index++ ) {
				double scaledy = paddedHeight * ( ( values[index].yValue - minY ) / yScale);
				float x = (float)(paddedWidth * ((values[index].xPos - minX) / xScale)) + (left + 1);			
				float y = (float)(paddedTop - scaledy) + paddedHeight + 2;
				if (index>0)
				{
					//dessin d un stick profile...
					double i=1;
					// Strokes are spaced about 3 px apart: a 30 px gap gives max 11, so dx steps
					// from prevx to x in 3 px increments, each stroke rising from the bottom to
					// the straight line between the two points.
					int max=(int)((x-prevx)/3)+1;
					while (i<=max)
					{
						float dx=(float)(prevx+(x-prevx)*(i-1.0)/(max-1.0));
						float dy=(float)(prevy+(y-prevy)*(i-1.0)/(max-1.0));
						if (dx-left>1)
							canvas.drawLine(dx, bottom,dx, dy, this.linePaint);
						i++;
					}
				}
				prevy=y;
				prevx=x;
			}
		}

		// A flat range (maxY equal to minY) gives 0 pixels per unit, which puts every point on
		// plotBottom instead of dividing by zero.
		double yPixelsPerUnit = (maxY-minY)>0?(paddedHeight / (maxY-minY)):0;
		float lastx=0;
		float prevNormalPointy = 0;
		float prevNormalPointx = 0;
		double prevPoint=0;
		//dessin des points
		for ( int index = 0; index < values.length; index++ ) {

			double scaledDataX = values[index].xPos;
			// With xScale 0, every point sits at the left edge.
			if (xScale==0)
				scaledDataX=0;
			if (xScale!=0)
				scaledDataX=(scaledDataX-minX)/xScale;
			float normalPointx = (float)(paddedWidth * scaledDataX)+(left+1);
			
			float normalPointy = (float)(plotBottom-(values[index].yValue - minY)*yPixelsPerUnit);
			// Non-positive readings are skipped before the prev* fields update, so the next line
			// joins the last positive reading across the gap.
			if (values[index].yValue<=0)
				continue;

			// Dot radius is 2.6 dp truncated to whole pixels when getFTextSizeUp() is 0, and a
			// fixed 5 px otherwise; for example, density 3 gives 7.
			int pointSize=getFTextSizeUp()==0?(int)(2.6*density):5;

			double value = values[index].yValue;

			if (index==0)
				prevPoint=value;

			// dashed connecting line when requested
			if (index>0)
			{
				if (dashed)
				{
					this.seriesPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					// The dash pattern follows the gap to the previous point. Over 20 px it uses
					// 10 on/10 off and pulls this point 10 px left, which also moves its dot, its
					// label and the start of the next line. Over 10 px it uses 4/20, and otherwise
					// 2/30.
					if (normalPointx-prevNormalPointx>20)
					{
						seriesPaint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
						normalPointx-=10;
					}
					else if (normalPointx-prevNormalPointx>10)
					{
						seriesPaint.setPathEffect(new DashPathEffect(new float[]{4, 20}, 0));
					}
					else
						seriesPaint.setPathEffect(new DashPathEffect(new float[]{2, 30}, 0));
				}
				else
				{
					this.seriesPaint.setStyle(Paint.Style.FILL);
					seriesPaint.setPathEffect(null);
				}
				// prevPoint is 0 only when index 0 was skipped as non-positive; then the first
				// drawn reading has no predecessor, and this check keeps a line from running to
				// (0,0).
				if (prevPoint>0)
					canvas.drawLine(normalPointx, normalPointy, prevNormalPointx, prevNormalPointy, seriesPaint);					
				prevPoint=value;
			}

			// && binds before ||, so a positive first reading is always marked. Later readings are
			// marked only when they lie more than labelSpacing past the last label and more than 5
			// px past the previous point.
			if ((value>0) && (normalPointx-lastx>labelSpacing) && (normalPointx-prevNormalPointx>5) || (index==0))
			{
				if ( drawDataPoints ) {
					canvas.drawOval( new RectF( normalPointx-pointSize, normalPointy-pointSize, normalPointx+pointSize, normalPointy+pointSize ), pointPaint);
				}
				if ( drawDataLabels ) {
					int xOffset=0;
					int yLegendOffset=8;
					int yValueOffset=12;
					// The first label is left-aligned and the last right-aligned so their text
					// grows inward from the plot edges; all others are centred.
					if (index>0)
					{
						if (index == values.length - 1 ) {
							labelPaint.setTextAlign( Paint.Align.RIGHT );
							valuePaint.setTextAlign( Paint.Align.RIGHT );
							xOffset=3;
						} else {
							labelPaint.setTextAlign( Paint.Align.CENTER );
							valuePaint.setTextAlign( Paint.Align.CENTER );
						}
					}
					else
					{
						labelPaint.setTextAlign( Paint.Align.LEFT );
						valuePaint.setTextAlign( Paint.Align.LEFT );
						xOffset=-2;
					}
					String dataLabel="%.1f";
					double weight=values[index].yValue;
					if (getInStone()==true)
					{
						WeightValue wvs=new WeightValue((float)weight);
						dataLabel = String.format(labelFormat, wvs.stones, wvs.remainderPounds);
					}
					else
						dataLabel = String.format(dataLabel, values[index].yValue);

					// The weight label sits 8 dp above the point, and the optional extra value 12
					// dp below it.
					canvas.drawText( dataLabel, normalPointx-xOffset, normalPointy-yLegendOffset*density, labelPaint );				
					if (values[index].extra>0) 
					{
						dataLabel=String.format("%.1f", values[index].extra);
						canvas.drawText( dataLabel, normalPointx-xOffset, normalPointy+yValueOffset*density, valuePaint );
					}
				}
				lastx=normalPointx;
			}				
			prevNormalPointy=normalPointy;
			prevNormalPointx=normalPointx;
		}
		// Resets the shared seriesPaint so the dashing set for this series does not carry into
		// later drawing.
		this.seriesPaint.setStyle(Paint.Style.FILL);
		this.seriesPaint.setPathEffect(null);
	}

	public boolean getDrawBackground()
	{
		return drawBackground;
	}
	
	public void setColorLabelValue1(int value)
	{
		this.colorLabel1=value;
	}

	public void setColorLabelValue2(int value)
	{
		this.colorLabel2=value;
	}

	public void setDrawBackground(boolean value)
	{
		this.drawBackground=value;
	}
}
