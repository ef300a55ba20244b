/*
 * Shows a messages screen for one element, made of a hidden "no messages" caption and a
 * collapsible live-status panel. The element is named by an id and sub-id, which are parsed from
 * the "bundle_param_element" string in the arguments and written back under the same key by
 * saveState. onCreateView inflates the layout once, keeps it as the root view and binds its views
 * through initViews. refreshLiveStatus lazily builds one runnable that binds the panel through
 * LiveStatusHelper, and posts it onto the panel's layout. That happens on resume, on configuration
 * change and on each toggle click, and the expanded flag is shared between these paths.
 */
package app.marks.ui;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.BundleUtils;
import app.ui.LiveStatusHelper;
import app.ui.ViewUtils;
import app.about.FontSettings;
import contacts.Element;
import app.ui.Logger;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

public class OneElementMessagesFragment extends BaseFragment implements OnClickListener {
    private ScrollView scrollView;
    private LinearLayout liveStatusLayout;
    private TextView liveStatusText;
    private RelativeLayout liveStatusButtonLayout;
    private ImageView liveStatusButtonImage;

    /**
     * Both ids stay -1 until arguments are parsed, so without arguments getScreenName yields
     * "-1:-1=messages".
     */
    private int elementId = -1;
    private int elementSubId = -1;
    /**
     * Read by the refresh runnable, flipped by the toggle listener and cleared by onStop; true
     * asks the helper to show the panel in full.
     */
    private boolean expanded = false;
    /**
     * Stops initViews from binding twice on the same root; onCreateView clears it before a fresh
     * inflate.
     */
    private boolean viewsBound = false;
    /**
     * Created on the first refreshLiveStatus call and reused by every later call.
     */
    public Runnable refreshRunnable;

    public OneElementMessagesFragment() {
        super();
        refreshRunnable = null;
    }

    private String getStatusText() {
        return null;
    }

    /**
     * For example, id 5 and sub-id 2 give "5:2=messages".
     */
    public static String getMessagesKey(int id, int subId) {
        return String.format("%d:%d=messages", id, subId);
    }

    /**
     * The runnable is built only once; each call queues it on the layout's message queue rather
     * than running it inline.
     */
    private void refreshLiveStatus() {
        if (this.refreshRunnable == null) {
            this.refreshRunnable = new Runnable() {
                public void run() {
                    String statusText = getStatusText();
                    // The 10 dp value is converted to pixels for the current display and passed to
                    // the helper as its height argument.
                    int height = ViewUtils.dpToPx(10.0F, getActivity());
                    Point point = getScreenSize();
                    int sw = point.x;
                    // The panel may use the full screen width but only half its height, e.g. 960
                    // px on a 1920 px tall screen.
                    int sh = point.y / 2;
                    SpannableStringBuilder text = statusText != null ? new SpannableStringBuilder(statusText) : null;
                    LiveStatusHelper.LiveStatusResult liveStatusResult = LiveStatusHelper.bind(scrollView, liveStatusLayout,
                            liveStatusText, liveStatusButtonLayout, liveStatusButtonImage, text, true, sw, sh, height,
                            expanded, new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Flips the flag and refreshes again, which re-posts the same
                                    // runnable so the panel is rebound with the new state.
                                    expanded = !expanded;
                                    refreshLiveStatus();
                                }
                            });
                    // The helper's result overrides the local flag; when the text fits, the flag
                    // is forced back to collapsed so the next toggle starts from false.
                    expanded = liveStatusResult.expanded;
                    if (liveStatusResult.fits) {
                        expanded = false;
                    }

                }
            };
        }

        // Before initViews has bound the views this is null, so nothing is posted.
        if (this.liveStatusLayout != null) {
            this.liveStatusLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.runOnUi(OneElementMessagesFragment.this, OneElementMessagesFragment.this.refreshRunnable);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner call's return value is passed as the start value of the closing timing entry.
        Logger.logTiming("OEMF.onActivityCreated<", Logger.logTiming("OEMF.onActivityCreated>", 0L));
    }

    @Override
    public void onClick(View v) {

    }

    public void initViews(View rootView, Bundle savedInstanceState) {
        // A repeat call on an already bound root returns here without rebinding.
        if (this.viewsBound) {
            return;
        }
        if (rootView == null) {
            return;
        }
        this.elementSubId = -1;
        this.elementId = -1;
        Bundle arguments = resolveArguments(savedInstanceState);
        if (arguments != null) {
            // An absent key falls back to "" before parsing; the parsed pair becomes the id and
            // sub-id, mirroring buildKey in saveState.
            Logger.MessageKey key = Element.parseKey(BundleUtils.getString(arguments, "bundle_param_element", ""));
            this.elementId = key.first;
            this.elementSubId = key.second;
        }

        LinearLayout noMessagesCaptionLayout = (LinearLayout) rootView
                .findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        TextView noMessagesCaptionText = (TextView) rootView.findViewById(R.id.oneElementNoMessagesCaptionView);
        ViewUtils.applyTheme(noMessagesCaptionText, getMainActivity());
        ViewUtils.setFont(noMessagesCaptionText, FontSettings.getTypeface());
        noMessagesCaptionText.setIncludeFontPadding(false);

        ViewUtils.applyTextSize(noMessagesCaptionText);
        // The padding equals the text size in pixels, so a 48 px font gives 48 px of padding on
        // every side.
        int i = (int) noMessagesCaptionText.getTextSize();
        noMessagesCaptionLayout.setPadding(i, i, i, i);
        noMessagesCaptionLayout.setBackground(null);
        noMessagesCaptionText.setText("Сообщения недоступны");
        // 8 is View.GONE, so the caption takes no space in the layout.
        noMessagesCaptionLayout.setVisibility(8);

        this.scrollView = (ScrollView) rootView.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        this.liveStatusLayout = (LinearLayout) rootView.findViewById(R.id.oneElementMessagesLiveStatusLayout);
        this.liveStatusText = (TextView) rootView.findViewById(R.id.oneElementMessagesLiveStatusText);
        ViewUtils.applyBaseStyle(liveStatusText);
        this.liveStatusButtonLayout = (RelativeLayout) rootView
                .findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);

        this.liveStatusButtonImage = (ImageView) rootView
                .findViewById(R.id.oneElementMessagesLiveStatusBtnImg);
        if (this.liveStatusLayout != null) {
            // The panel starts as GONE.
            this.liveStatusLayout.setVisibility(8);
        }

        this.viewsBound = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen size can change with rotation, so the panel is bound again against the new width
        // and half-height.
        refreshLiveStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root kept from an earlier call is reused and only invalidated, so its views are not
        // rebound.
        View rootView = getRootView();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);
            // Cleared so initViews binds the views of the newly inflated root.
            this.viewsBound = false;
            setRootView(rootView);
            initViews(rootView, savedInstanceState);
        } else {
            invalidateView();
        }

        return getRootView();
    }

    @Override
    public String getScreenName() {
        return getMessagesKey(this.elementId, this.elementSubId);
    }

    @Override
    public String getLogName() {
        return String.format("OneElementMessagesFragment>%s", new Object[]{
                String.format("element=%d:%d", this.elementId, this.elementSubId)
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        int what = msg.what;
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        dispatchResult(getTag());
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchResult(getTag());
        // Rebinds the panel every time the fragment comes back to the foreground.
        refreshLiveStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resets the flag so the panel is collapsed the next time the fragment is resumed.
        this.expanded = false;
    }

    @Override
    public void saveState(Bundle state) {
        if (state == null) {
            return;
        }
        try {
            // Written under the same key initViews reads, so restored state selects the same
            // element; any exception is swallowed and saving never throws.
            BundleUtils.putString(state, "bundle_param_element", Element.buildKey(this.elementId, this.elementSubId));
        } catch (Exception e) {
        }
    }
}
