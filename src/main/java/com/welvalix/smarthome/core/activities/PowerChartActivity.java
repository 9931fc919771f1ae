/*
 * Draws one terminal's power readings for a chosen day as an achartengine line chart. The caller
 * supplies the terminal id, device type and title through the intent. A seven-slot segment control
 * labelled with the last seven dates sets span, the number of days back from today. Each segment
 * tap, or the refresh button, calls loadChartData, which posts id and span. The reply reaches
 * onTaskExcuted, and renderChart builds the dataset and renderer and swaps the new chart view into
 * chartHolder.
 */
package com.welvalix.smarthome.core.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.SegmentControl;
import com.welvalix.smarthome.core.tasks.HttpTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONObject;

public class PowerChartActivity extends BaseActivity {

    /**
     * 0 means no terminal was passed; loadChartData then sends nothing.
     */
    private int terminalId = 0;
    /**
     * 1 selects request 26005 and any other value selects 21193, for both the request and the task
     * id.
     */
    private int deviceType = 1;
    /**
     * Days back from today: 0 is today, and the highest value, 6, is six days ago.
     */
    private int span = 0;
    private FrameLayout chartHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_chart);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((ImageButton) findViewById(R.id.btn_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadChartData();
            }
        });

        Intent intent = getIntent();
        terminalId = intent.getIntExtra("id", 0);
        deviceType = intent.getIntExtra("type", 1);
        ((TextView) findViewById(R.id.lb_title)).setText(intent.getStringExtra("name"));
        chartHolder = findViewById(R.id.chartHolder);

        SegmentControl segmentControl = findViewById(R.id.segment);
        segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int i) {
                // Segment index i counts from the oldest day, so it is reversed: tapping index 4
                // gives span 2, matching the label two days before today.
                span = 6 - i;
                loadChartData();
            }
        });
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        String[] labels = new String[7];
        labels[6] = sdf.format(date);
        // Steps back a fixed 24 hours per slot, filling labels from index 5 down to index 0, which
        // ends six days before today.
        for (int i = 1; i < 7; i ++) {
            date = new Date(date.getTime() - 24 * 3600 * 1000l);
            labels[6 - i] = sdf.format(date);
        }
        segmentControl.setText(labels);
        // Index 6 is today, which matches the initial span of 0 used by the first load.
        segmentControl.setSelectedIndex(6);
        loadChartData();
    }

    private void loadChartData() {
        if (terminalId == 0) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", terminalId);
            jsonObject.put("span", span);
        }catch (Exception e) {

        }
        HttpMethod httpMethod = new HttpMethod(deviceType == 1 ? 26005 : 21193, jsonObject);
        new HttpTask(this, this, deviceType == 1 ? 26005 : 21193,
                getString(R.string.msg_loading)).execute(httpMethod);
    }

    @Override
    public void onTaskExcuted(int taskId, Object result, Object extra) {
        if (result == null) {
            Toast.makeText(PowerChartActivity.this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
            return;
        }
        // Every non-null reply is handed to renderChart whichever task id produced it.
        renderChart((JSONObject)result);
    }

    private void renderChart(JSONObject json) {
        String[] titles = new String[] { "First" };
        List<double[]> x = new ArrayList<double[]>();
        List<double[]> values = new ArrayList<double[]>();
        try {
            JSONArray data = json.getJSONArray("Data");
            if (data == null) {
                Toast.makeText(PowerChartActivity.this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
                return;
            }
            // The reply's Data array is read by position: index 1 is the lowest Y, index 2 the
            // highest Y, and index 3 the array of points.
            double minY = data.getDouble(1), maxY = data.getDouble(2);
            // widen the Y range symmetrically to at least 10
            if (maxY - minY < 10) {
                // With min 100 and max 104 the gap is 4, so delta is 3 and the range becomes 97 to
                // 107, exactly 10 wide.
                double delta = (10 - maxY + minY) / 2;
                minY -= delta;
                maxY += delta;
            }
            JSONArray points = data.getJSONArray(3);
            int count = points.length();
            // An empty point list gets one point at X 0 and Y equal to minY, so a chart with axes
            // is still drawn.
            if (count == 0) {
                JSONObject point = new JSONObject();
                point.put("IsEmpty", false);
                point.put("X", 0);
                point.put("Y", minY);
                points.put(point);
                count = 1;
            }

            double[] valueX = new double[count];
            double[] valueY = new double[count];
            for (int i = 0; i < count; i++) {
                JSONObject point = points.getJSONObject(i);
                // X is read as an int and Y as a double. The X axis runs from 0 to 287, with 12
                // units per labelled hour.
                valueX[i] = point.getInt("X");
                valueY[i] = point.getDouble("Y");
            }

            x.add(valueX);
            values.add(valueY);

            XYMultipleSeriesDataset dataset = buildDataset(titles, x, values);
            int[] colors = new int[] { Color.BLUE};
            PointStyle[] styles = new PointStyle[] { PointStyle.POINT };

            XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles, true);
            // floor and ceil round the Y range outward to whole numbers; for example 97.4 to 107.4
            // becomes 97 to 108.
            setChartSettings(renderer, "", "X", "Y", 0, 287, Math.floor(minY), Math.ceil(maxY), Color.WHITE,
                    getResources().getColor(R.color.colorPrimaryDark));

            GraphicalView view = ChartFactory.getLineChartView(this, dataset, renderer);
            // Clearing chartHolder first makes the new view replace the old chart rather than
            // stack below it.
            chartHolder.removeAllViews();
            chartHolder.addView(view);
        }
        catch (Exception e) {

        }
    }

    /**
     * Each titles[i] is paired with xValues.get(i) and yValues.get(i). The X array's length sets
     * the point count, so the Y array must be at least as long.
     */
    private XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        int length = titles.length;
        for (int i = 0; i < length; i++) {
            XYSeries series = new XYSeries(titles[i]);
            double[] xV = xValues.get(i);
            double[] yV = yValues.get(i);
            int seriesLength = xV.length;
            for (int k = 0; k < seriesLength; k++) {
                series.add(xV[k], yV[k]);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * colors sets the number of series renderers, and styles needs an entry for each color.
     */
    private XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles, boolean fillPoint) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            r.setFillPoints(fillPoint);
            r.setLineWidth(4);
            renderer.addSeriesRenderer(r);
        }

        // Passing 0 turns off the automatic numeric X labels, so only the hour labels added below
        // appear.
        renderer.setXLabels(0);
        for (int k = 0; k <= 24; k++) {
            // Labels 0 to 24 sit at X = 0, 12, … 288, one every 12 units, matching the 0 to 287
            // axis.
            renderer.addXTextLabel(12.0 * k, Integer.toString(k));
        }
        return renderer;
    }

    /**
     * Sets a few of the series renderer settings.
     *
     * @param renderer the renderer to set the properties to
     * @param title the chart title
     * @param xTitle the title for the X axis
     * @param yTitle the title for the Y axis
     * @param xMin the minimum value on the X axis
     * @param xMax the maximum value on the X axis
     * @param yMin the minimum value on the Y axis
     * @param yMax the maximum value on the Y axis
     * @param axesColor the axes color
     * @param labelsColor the labels color
     */
    private void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
                                  double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        // achartengine reads margins as top, left, bottom, right; the wide left margin leaves room
        // for the right-aligned Y labels.
        renderer.setMargins(new int[]{40, 75, 10, 20});
        renderer.setMarginsColor(getResources().getColor(R.color.colorChart));
        renderer.setYLabels(16);
        renderer.setYLabelsPadding(6);
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setShowGrid(true);
        renderer.setShowGridY(true);
        renderer.setShowCustomTextGrid(true);
        renderer.setGridColor(Color.rgb(180, 180, 180));
        renderer.setAxesColor(getResources().getColor(R.color.colorLine));
        renderer.setXLabelsColor(getResources().getColor(R.color.colorPrimaryDark));
        renderer.setYLabelsColor(0, getResources().getColor(R.color.colorPrimaryDark));
        renderer.setLabelsTextSize(32);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        // With zoom and pan off, the view stays fixed to the axis range set above.
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false);
        renderer.setShowLegend(false);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setXTitle("Hour");
        renderer.setYTitle("Power(W)");
        renderer.setAxisTitleTextSize(28);
    }

}
