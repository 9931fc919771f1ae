/* Stand-in for the achartengine chart library: the members the chart screens call, and what its view needs to draw them. */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** Keeps the series renderers and the axis ranges, which the chart view draws with; the other settings are accepted and not drawn. */
public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private double xMin, xMax, yMin, yMax;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public void setXAxisMin(double min) { xMin = min; }
    public void setXAxisMax(double max) { xMax = max; }
    public void setYAxisMin(double min) { yMin = min; }
    public void setYAxisMax(double max) { yMax = max; }
    public double getXAxisMin() { return xMin; }
    public double getXAxisMax() { return xMax; }
    public double getYAxisMin() { return yMin; }
    public double getYAxisMax() { return yMax; }

    public void setXLabels(int count) {}
    public void addXTextLabel(double x, String text) {}
    public void setMargins(int[] margins) {}
    public void setMarginsColor(int color) {}
    public void setYLabels(int count) {}
    public void setYLabelsPadding(float padding) {}
    public void setShowGrid(boolean show) {}
    public void setShowGridY(boolean show) {}
    public void setShowCustomTextGrid(boolean show) {}
    public void setGridColor(int color) {}
    public void setAxesColor(int color) {}
    public void setXLabelsColor(int color) {}
    public void setYLabelsColor(int scale, int color) {}
    public void setLabelsTextSize(float size) {}
    public void setYLabelsAlign(Paint.Align align) {}
    public void setZoomEnabled(boolean x, boolean y) {}
    public void setPanEnabled(boolean enabled) {}
    public void setShowLegend(boolean show) {}
    public void setApplyBackgroundColor(boolean apply) {}
    public void setBackgroundColor(int color) {}
    public void setXTitle(String title) {}
    public void setYTitle(String title) {}
    public void setAxisTitleTextSize(float size) {}
}
