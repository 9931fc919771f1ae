/* Stand-in for the achartengine chart library: the members the chart screens call, and what its view needs to draw them. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

    private int color;
    private float lineWidth = 1;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setFillPoints(boolean fill) {
    }
}
