/* Stand-in for the achartengine chart library: the members the chart screens call, and what its view needs to draw them. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/** Draws each series as a polyline, scaled so the renderer's X/Y axis ranges fill the view. */
public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double sx = getWidth() / (renderer.getXAxisMax() - renderer.getXAxisMin());
        double sy = getHeight() / (renderer.getYAxisMax() - renderer.getYAxisMin());
        Paint paint = new Paint();
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
            paint.setColor(r.getColor());
            paint.setStrokeWidth(r.getLineWidth());
            for (int i = 1; i < series.getItemCount(); i++) {
                canvas.drawLine((float) ((series.getX(i - 1) - renderer.getXAxisMin()) * sx),
                        (float) (getHeight() - (series.getY(i - 1) - renderer.getYAxisMin()) * sy),
                        (float) ((series.getX(i) - renderer.getXAxisMin()) * sx),
                        (float) (getHeight() - (series.getY(i) - renderer.getYAxisMin()) * sy), paint);
            }
        }
    }
}
