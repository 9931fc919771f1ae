/*
 * Shows a line chart of one terminal's temperature readings. onCreate reads the terminal id and
 * name from the launching intent, wires the back and refresh buttons and calls loadData, which
 * starts an HttpTask. The reply arrives in onTaskExcuted, which parses the Data array, stores the
 * hour field and then builds the dataset, the renderer and the axis settings before swapping the
 * new chart view into chartHolder. The hour field must be set before buildRenderer runs, because
 * the x-axis labels are derived from it.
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
import com.welvalix.smarthome.core.tasks.HttpTask;

import java.util.ArrayList;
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

public class TemperatureChartActivity extends BaseActivity {

    /**
     * Zero means no terminal id came with the intent, and loadData then sends no request.
     */
    private int terminalId = 0;
    /**
     * The last hour of the charted window. It is overwritten from each reply and read by
     * buildRenderer to label the x axis.
     */
    private int hour = 24;
    private FrameLayout chartHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_temperature_chart);

        View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        View.OnClickListener refreshClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh re-requests the data, and the chart is replaced only once the reply
                // parses.
                loadData();
            }
        };

        findViewById(R.id.btn_back).setOnClickListener(backClickListener);
        ((ImageButton)findViewById(R.id.btn_refresh)).setOnClickListener(refreshClickListener);

        Intent intent = getIntent();
        terminalId = intent.getIntExtra("id", 0);
        ((TextView)findViewById(R.id.lb_title)).setText(intent.getStringExtra("name"));

        chartHolder = (FrameLayout) findViewById(R.id.chartHolder);

        loadData();
    }

    private void loadData() {
        if(terminalId == 0)
            return;

        // 26004: temperature chart data request
        HttpMethod method = new HttpMethod(26004, Integer.valueOf(terminalId));
        // The result comes back through onTaskExcuted.
        new HttpTask(this,this, 26004, getString(R.string.msg_loading)).execute(method);
    }

    @Override
    public void onTaskExcuted(int method, Object result, Object extra) {

        // A null result shows a toast and leaves any existing chart in place.
        if(result == null) {
            Toast.makeText(TemperatureChartActivity.this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
            return;
        }

        JSONArray data = null;
        // There is a single series, and its title never shows because the legend is turned off.
        String[] titles = new String[] { "First" };
        List<double[]> x = new ArrayList<double[]>();
        List<double[]> y = new ArrayList<double[]>();

        try {
            data = ((JSONObject)result).getJSONArray("Data");

            if(data == null) {
                Toast.makeText(TemperatureChartActivity.this, getString(R.string.msg_loadfailed), Toast.LENGTH_LONG).show();
                return;
            }

            // Data is positional: index 0 holds the current hour, 1 and 2 the minimum and maximum
            // temperature, and 3 an array of objects with X and Y fields.
            hour = data.getInt(0);
            double minY = data.getDouble(1);
            double maxY = data.getDouble(2);

            // Widen the Y range to at least 10 degrees, centred on the data
            if(maxY - minY < 10) {
                // For example, a minimum of 20 and a maximum of 24 give h = 3, so the range
                // becomes 17 to 27.
                double h = (10 - maxY + minY) / 2;
                minY = minY - h;
                maxY = maxY + h;
            }

            JSONArray pointArray = data.getJSONArray(3);
            int nCount = pointArray.length();
            // An empty reply gets one point at X 0 on the lower bound, so the series always has at
            // least one value.
            if(nCount == 0) {
                JSONObject pObj = new JSONObject();
                pObj.put("IsEmpty", false);
                pObj.put("X", 0);
                pObj.put("Y", minY);
                pointArray.put(pObj);
                nCount = 1;
            }
            double[] xVal = new double[nCount];
            double[] yVal = new double[nCount];

            for(int i = 0; i < nCount; i++) {
                JSONObject p = pointArray.getJSONObject(i);
                xVal[i] = p.getInt("X");
                yVal[i] = p.getDouble("Y");
            }

            x.add(xVal);
            y.add(yVal);

            XYMultipleSeriesDataset dataset = buildDataset(titles, x, y);

            int[] colors = new int[] { Color.BLUE };
            PointStyle[] styles = new PointStyle[] { PointStyle.POINT };
            XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles, true);

            // The Y bounds are rounded outward to whole degrees, so 16.4 to 27.2 becomes 16 to 28.
            setChartSettings(renderer, "", "X", "Y", 0, 287, Math.floor(minY), Math.ceil(maxY), Color.WHITE, getResources().getColor(R.color.colorPrimaryDark));

            GraphicalView view = ChartFactory.getLineChartView(this, dataset, renderer);
            // The old chart is removed only after the new view is built, so an exception thrown
            // earlier leaves the previous chart showing.
            chartHolder.removeAllViews();
            chartHolder.addView(view);
        }catch (Exception ex) {
        }
    }

    /**
     * Builds one XYSeries per title by pairing xValues.get(i)[k] with yValues.get(i)[k]. Each y
     * array must be at least as long as its x array, and each list needs an entry for every title.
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
     * Creates one series renderer per colour and reads styles at the same index, so styles needs
     * at least as many entries as colors.
     */
    private XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles, boolean fill) {

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        int length = colors.length;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            r.setFillPoints(fill);
            r.setLineWidth(4);
            renderer.addSeriesRenderer(r);
        }
        // Turns off the automatic numeric x labels, so only the text labels added below appear.
        renderer.setXLabels(0);
        // One label per hour over the last 24 hours, 12 points per hour
        for (int i = 0; i <= 24; i++) {
            int _hour = hour - 24 + i;
            // This wraps past midnight. With hour 10, i = 0 gives -14, which becomes 10, and i =
            // 13 gives 23. Then i = 14 gives 0 and i = 24 gives 10.
            if(_hour < 0) {
                _hour = hour + i;
            }
            // The labels sit at x = 0, 12, 24 and so on up to 288, one every 12 points.
            renderer.addXTextLabel(i * 60 / 5, Integer.toString(_hour));
        }
        return renderer;
    }

    private void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                  String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor,
                                  int labelsColor) {

        // The margins are top, left, bottom and right, with the widest on the left to fit the
        // right-aligned y labels.
        renderer.setMargins(new int[] { 40, 75, 10, 20 });
        renderer.setMarginsColor(getResources().getColor(R.color.colorWhite));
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
        // With zoom and pan turned off, the view stays on the axis ranges set here.
        renderer.setZoomEnabled(false, false);
        renderer.setPanEnabled(false);
        renderer.setShowLegend(false);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.WHITE);
        renderer.setXTitle("Hour");
        renderer.setYTitle("Temperature(℃)");
        renderer.setAxisTitleTextSize(28);
    }
}
