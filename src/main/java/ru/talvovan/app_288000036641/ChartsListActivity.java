/*
 * Shows a list of charts in a web view, filtered by a tag and a server date taken from the
 * launching Intent. Links that point at a single chart are intercepted and open OneChartActivity
 * with that chart's numeric id. saveState writes the tag and date under the same keys that
 * onCreate reads.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.about.FontSettings;

import app.ui.BundleUtils;
import app.ui.LinkMovement;
import app.ui.ViewUtils;

import ru.talvovan.app_288000036641.utils.OwnWebView;

public class ChartsListActivity extends BaseActivity implements
        View.OnClickListener {

    private OwnWebView webView;
    private ScrollView errorScrollView;
    private TextView errorTextView;

    /**
     * Defaults of empty tag and date 0 are used when the Intent lacks the extras.
     */
    private String htmlTag = "";
    private int lastServerDate = 0;

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(BaseActivity.getInflater(this).inflate(R.layout.activity_charts_list, null));
        Intent intent = getIntent();
        htmlTag = "";
        lastServerDate = 0;
        if (intent != null) {
            htmlTag = BundleUtils.getString(intent,
                    "CHARTS_LIST_HTML_TAG", "");
            lastServerDate = BundleUtils.getInt(intent,
                    "CHARTS_LIST_LAST_SERVER_DATE_TAG", 0);
        }

        webView = (OwnWebView)findViewById(R.id.activityChartsListWebView);
        errorScrollView = (ScrollView)findViewById(R.id.activityChartsListErrorScrollView);
        errorTextView = (TextView)findViewById(R.id.activityChartsListErrorTextView);
        // Lets links inside error text be tapped.
        errorTextView.setMovementMethod(LinkMovement.getInstance(this));
        errorTextView.setLinkTextColor(Color.parseColor("#002880"));

        final float textSize = FontSettings.getTextSize();

        ViewUtils.applyFont(errorTextView, this);
        ViewUtils.setTextSize(errorTextView, textSize);

        webView.hostActivity = this;
        webView.setup();
        webView.setScrollbarFadingEnabled(false);
        webView.setOurUrlCheckerInterface(new OwnWebView.OurUrlChecker() {});
        webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedListener() {
            @Override
            public boolean processUrl(String strLink) {
                // A chart's link (/charts/ID) opens that chart on its own screen.
                String chart = app.ui.UrlUtils.getBaseUrl() + "/charts/";
                // Everything from the first non-digit onward is dropped, so
                // "<base>/charts/123?x=1" yields "123". A link outside the prefix, or one with no
                // leading digits, yields "" and is not handled here.
                String id = strLink.startsWith(chart) ? strLink.substring(chart.length()).replaceAll("\\D.*$", "") : "";
                if (id.length() == 0) {
                    return false;
                }
                Intent one = new Intent(ChartsListActivity.this, OneChartActivity.class);
                BundleUtils.putInt(one, "CHART_ID_TAG", Integer.parseInt(id));
                return startActivityLogged(ChartsListActivity.this, one, "charts:one");
            }
        });
        // The tag is escaped with Uri.encode before going into the query, and the date is sent as
        // an integer, which is 0 when it was absent.
        webView.setNeedToAutoAddToken(true); webView.loadUrl(app.ui.UrlUtils.getBaseUrl() + "/charts?tag=" + android.net.Uri.encode(htmlTag) + "&date=" + lastServerDate); // mended: the list page was never loaded
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void saveState(Bundle out) {
        // Save errors are swallowed so that a state write never interrupts the activity.
        if (out == null) { return; }
        try {
            BundleUtils.putString(out,
                    "CHARTS_LIST_HTML_TAG", htmlTag);
            BundleUtils.putInt(out,
                    "CHARTS_LIST_LAST_SERVER_DATE_TAG", lastServerDate);
        } catch (Exception e) {

        }
    }

    @Override
    public String getDebugTag() {
        return "ChartsListActivity";
    }
}
