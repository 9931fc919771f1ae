/* Stand-in for the achartengine chart library: the members the chart screens call, and what its view needs to draw them. */
package org.achartengine.chart;

public enum PointStyle {
    POINT
}
