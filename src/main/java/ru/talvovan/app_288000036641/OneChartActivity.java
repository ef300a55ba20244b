package ru.talvovan.app_288000036641;

import android.os.Bundle;
import android.view.View;

import app.ui.BundleUtils;
import app.ui.UrlUtils;
import ru.talvovan.app_288000036641.utils.OwnWebView;

/**
 * Активность для отображения графика.
 */
public class OneChartActivity extends BaseActivity implements View.OnClickListener
{
    private int chartId;    // -1
    private String chartTitle;    // empty
    private int lastDate;       // 0

    /**
     * Defaults: chart id -1, empty title, last date 0.
     */
    public OneChartActivity ()
    {
        super();

        chartId = -1;
        chartTitle = "";
        lastDate = 0;
    } // public OneChartActivity ()

    /**
     * Shows the chart "CHART_ID_TAG" (from the saved state, else from the Intent) as the server's
     * page /charts/ID in a web view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(BaseActivity.getInflater(this).inflate(R.layout.activity_charts_list, null));
        chartId = savedInstanceState != null ? BundleUtils.getInt(savedInstanceState, "CHART_ID_TAG", -1)
                : BundleUtils.getInt(getIntent(), "CHART_ID_TAG", -1);
        OwnWebView webView = (OwnWebView) findViewById(R.id.activityChartsListWebView);
        webView.hostActivity = this;
        webView.setup();
        webView.setNeedToAutoAddToken(true);
        webView.loadUrl(UrlUtils.getBaseUrl() + "/charts/" + chartId);
    } // protected void onCreate(Bundle savedInstanceState)

    @Override
    public void onClick(View v)
    {
    } // public void onClick(View v)

    @Override
    public void saveState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
            return;

        try
        {
            // Only the chart id is saved under "CHART_ID_TAG". The title and lastDate are not.
            BundleUtils.putInt(savedInstanceState, "CHART_ID_TAG", chartId);
        }
        catch (Exception e)
        {
        }
    } // public void saveState(Bundle savedInstanceState)

    @Override
    public String getDebugTag()
    {
        return String.format("OneChartActivity:id=%d;lastDate=%d", chartId, lastDate);
    } // public String getDebugTag ()
}
