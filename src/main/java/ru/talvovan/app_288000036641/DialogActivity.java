/*
 * Shows a modal message dialog with a caption, a scrollable message, a row of colored buttons and
 * an optional report link, and tells a listener which button was picked. presentDialog builds it
 * as a custom Dialog over a caller's activity, while onCreate builds a simpler AlertDialog inside
 * this activity from the same layout. Both paths share static fields: dialogInfo supplies the
 * content, resultListener receives the picked id or -1 on close or cancel, dialog holds the one on
 * screen, and pendingTasks tracks the report preloader animation. onCreate reads dialogInfo set
 * beforehand, and presentDialog closes any previous dialog before storing new state.
 */
package ru.talvovan.app_288000036641;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.ui.AnimationManager;
import app.ui.BackgroundUtils;
import app.ui.DialogFactory;
import app.ui.Logger;
import app.ui.PrefsUtils;
import app.ui.ResourceUtils;
import app.ui.ScreenUtils;
import app.ui.ViewUtils;
import ru.talvovan.app_288000036641.utils.BaseFragment;

public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * The instance currently running, set in onCreate and cleared when it finishes or is
     * destroyed; cancelActivity and onClick finish it through this field.
     */
    private static DialogActivity activeInstance = null;
    /**
     * Receives the chosen button id, or -1 when the dialog is closed or cancelled.
     */
    private static BaseFragment.DialogResultListener resultListener = null;
    /**
     * The dialog on screen from either presentDialog or onCreate; closeDialog dismisses it.
     */
    private static Dialog dialog = null;
    /**
     * Supplies the title, message, buttons and do-not-show-again settings for the current dialog.
     */
    private static BaseFragment dialogInfo = null;
    /**
     * Bookkeeping for the report preloader animation, handed to BaseActivity for tracking and
     * clearing.
     */
    private static HashMap<Integer, HashSet<Object>> pendingTasks = null;
    /**
     * The AlertDialog this instance built, kept so onDestroy dismisses it even after the static
     * dialog has been replaced.
     */
    private Dialog ownDialog = null;

    /**
     * Reports -1 and finishes the running instance; does nothing when no instance is active, and
     * leaves dialogInfo and resultListener set.
     */
    public static void cancelActivity() {
        if (DialogActivity.activeInstance == null)
            return;
        if (DialogActivity.resultListener != null) {
            DialogActivity.resultListener.onResult(DialogActivity.dialogInfo, -1);
        }
        if (DialogActivity.activeInstance != null) {
            DialogActivity.activeInstance.finish();
            DialogActivity.activeInstance = null;
        }
    }

    /**
     * Dismisses the shown dialog and reports -1 only if one exists, then in every case clears the
     * tasks and resets dialog, dialogInfo, resultListener and pendingTasks.
     */
    public static void closeDialog() {
        if (DialogActivity.dialog != null) {
            BaseActivity.dismissDialog(DialogActivity.dialog);
            if (DialogActivity.resultListener != null) {
                DialogActivity.resultListener.onResult(DialogActivity.dialogInfo, -1);
            }
        }
        BaseActivity.clearPendingTasks(pendingTasks, "closeDlg");
        pendingTasks = null;
        DialogActivity.dialog = null;
        DialogActivity.dialogInfo = null;
        DialogActivity.resultListener = null;
    }

    /**
     * A back press or other cancel of the activity's AlertDialog counts as closing with -1.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        DialogActivity.cancelActivity();
    }

    @Override
    public void onClick(View view) {

        // Only generated Buttons carry a result id; the close ImageButton is not a Button, so it,
        // like any tap with no listener set, falls through to cancelActivity, which reports -1 if
        // a listener exists and finishes.
        if (view instanceof Button) {
            if (DialogActivity.resultListener != null) {
                DialogActivity.resultListener.onResult(DialogActivity.dialogInfo, ((Button) view).getId());
                if (DialogActivity.activeInstance != null) {
                    DialogActivity.activeInstance.finish();
                    DialogActivity.activeInstance = null;
                }
                return;
            }
        }
        DialogActivity.cancelActivity();
    }

    /**
     * Builds the in-activity variant with plain Buttons, without the caption text, report link or
     * do-not-show-again row that presentDialog handles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogActivity.activeInstance = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Blanks the activity's own title; the dialog title comes from dialogInfo below.
        this.setTitle("");

        View view = null;
        LinearLayout topLayout = null;
        LinearLayout middleTopLayout = null;
        LinearLayout middleLayout = null;
        LinearLayout bottomLayout = null;

        // Read once from the static field; when it is null no dialog is built and the activity
        // stays without one.
        BaseFragment dialogInfo = DialogActivity.dialogInfo;
        if (dialogInfo != null) {

            builder.setTitle(dialogInfo.title);

            view = BaseActivity.getInflater(this).inflate(R.layout.activity_dialog_layout, null);
            builder.setView(view);

            topLayout = (LinearLayout) view.findViewById(R.id.globalDialogTopLayout);
            middleTopLayout = (LinearLayout) view.findViewById(R.id.globalDialogTopCaptionLayout);
            middleLayout = (LinearLayout) view.findViewById(R.id.globalDialogMiddlePartLayout);
            bottomLayout = (LinearLayout) view.findViewById(R.id.globalDialogBottomLayout);

            // Four nine-patch pieces frame the layout top to bottom; the 15dp paddings keep
            // content off their edges.
            BackgroundUtils.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_top));
            int npMargin = ViewUtils.dpToPx(15.0F, this);
            BackgroundUtils.setBackground(middleTopLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_top_content));
            middleTopLayout.setPadding(0, 0, 0, npMargin);

            npMargin = ViewUtils.dpToPx(15.0F, this);
            BackgroundUtils.setBackground(middleLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_bottom_content));
            middleLayout.setPadding(npMargin, 0, npMargin, 0);

            BackgroundUtils.setBackground(bottomLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_bottom));

            TextView txtMsg = (TextView) view.findViewById(R.id.globalDialogMsgText);
            if (txtMsg != null) {
                ViewUtils.applyBaseStyle(txtMsg);
                txtMsg.setText(dialogInfo.message);
            }

            ImageButton btnClose = (ImageButton) view.findViewById(R.id.globalDialogCaptionBtnClose);
            btnClose.setOnClickListener(this);

            LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.globalDialogButtonsLayout);
            HashMap<Integer, String> buttons = dialogInfo.getButtons();
            if (buttons != null && buttonsLayout != null) {
                Set<Map.Entry<Integer, String>> entries = buttons.entrySet();
                for (Map.Entry<Integer, String> entry : entries) {
                    Integer id = entry.getKey();
                    String text = entry.getValue();

                    Button btn = new Button(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Zero width with weight 1 makes the buttons share the row equally regardless
                    // of label length.
                    params.weight = 1;
                    params.width = 0;
                    btn.setLayoutParams(params);
                    btn.setText(text);
                    // The map key becomes the view id, which onClick passes to the listener as the
                    // result.
                    btn.setId(id);
                    btn.setOnClickListener(this);

                    buttonsLayout.addView(btn);
                }
            }

            DialogActivity.dialog = builder.create();
            ownDialog = DialogActivity.dialog;
            // Routes cancel through onCancel so a back press reports -1 and finishes the activity.
            DialogActivity.dialog.setOnCancelListener(this);
            DialogActivity.dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        DialogActivity.activeInstance = null;
        BaseActivity.dismissDialog(ownDialog);
        // Clears the shared field only while it still points at this instance's dialog, so a
        // dialog shown since by presentDialog survives.
        if (dialog == ownDialog) {
            dialog = null;
        }
        ownDialog = null;
        super.onDestroy();
    }

    /**
     * Resolves a theme dimension attribute to whole pixels for the current display; returns 0 when
     * the theme does not define it.
     */
    private static int resolveAttrPixelSize(Context context, int attr) {
        TypedValue tv = new TypedValue();
        boolean ok = context.getTheme().resolveAttribute(attr, tv, true);
        if (ok) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Builds and shows the custom dialog over the given activity; reportError logs the title and
     * message and shows the report link. The click handlers read the static fields at click time,
     * so they see the info and listener stored below.
     */
    static public void presentDialog(AppCompatActivity activity, final BaseFragment dialogInfo, final BaseFragment.DialogResultListener resultListener, boolean reportError) {

        // Ends any previous dialog first, reporting -1 to its listener, so that one's state is not
        // overwritten silently.
        closeDialog();

        // Returns with shared state already cleared, so no listener is kept when nothing can be
        // shown.
        if (!BaseActivity.isAlive(activity)) {
            Logger.error("DIALOG", "no activity/finishing!!!");
            return;
        }

        DialogActivity.dialogInfo = dialogInfo;
        DialogActivity.resultListener = resultListener;

        View view = BaseActivity.getInflater(activity).inflate(R.layout.activity_dialog_layout, null);

        LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.globalDialogTopLayout);
        LinearLayout middleTopLayout = (LinearLayout) view.findViewById(R.id.globalDialogTopCaptionLayout);
        LinearLayout middleLayout = (LinearLayout) view.findViewById(R.id.globalDialogMiddlePartLayout);
        LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.globalDialogBottomLayout);

        BackgroundUtils.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
        int npMargin = ViewUtils.dpToPx(15.0F, activity);
        BackgroundUtils.setBackground(middleTopLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        middleTopLayout.setPadding(0, 0, 0, npMargin);

        npMargin = ViewUtils.dpToPx(15.0F, activity);
        BackgroundUtils.setBackground(middleLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middleLayout.setPadding(npMargin, 0, npMargin, 0);

        BackgroundUtils.setBackground(bottomLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView captionText = (TextView) view.findViewById(R.id.globalDialogCaptionText);
        if (captionText != null) {
            ViewUtils.applyBaseStyle(captionText);
            captionText.setText(dialogInfo.title);
        }

        LinearLayout doNotShowAgainLayout = (LinearLayout) view.findViewById(R.id.globalDialogDoNotShowAgainLayout);
        final CheckBox doNotShowAgainCheckbox = (CheckBox) view.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
        if (doNotShowAgainLayout != null) {
            // The row stays hidden unless dialogInfo asks for it, and the checkbox gets its
            // listener only then.
            boolean allow = dialogInfo.isShowDoNotShowAgain();
            if (allow) {
                ViewUtils.applyBaseStyle(doNotShowAgainCheckbox);
                doNotShowAgainCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (DialogActivity.dialogInfo != null) {
                            // Stores the inverse of the check state under dialogInfo's pref name
                            // and key: checked writes false, unchecked writes true.
                            int val = (doNotShowAgainCheckbox.isChecked()) ? 0 : 1;
                            PrefsUtils.putBoolean(DialogActivity.dialogInfo.getPrefName(), DialogActivity.dialogInfo.getPrefKey(), val > 0, true);
                        }
                    }
                });
            }
            doNotShowAgainLayout.setVisibility((allow) ? View.VISIBLE : View.GONE);
        }

        // Button labels reuse the caption's font size, read in pixels after the base style is
        // applied.
        float smallBtnTextSize = captionText.getTextSize();

        TextView txtMsg = (TextView) view.findViewById(R.id.globalDialogMsgText);
        if (txtMsg != null) {
            ViewUtils.applyBaseStyle(txtMsg);
            txtMsg.setText(dialogInfo.message);
            // Lets a message taller than its view be scrolled.
            txtMsg.setMovementMethod(new ScrollingMovementMethod());
        }

        String fullErrorText;
        if (reportError) {
            // For example title Error and message Timeout give "Error" -> "Timeout", which is
            // logged here and later sent by the report link; null when not reporting.
            fullErrorText = (dialogInfo != null) ? String.format("\"%s\" -> \"%s\"", dialogInfo.title, dialogInfo.message) : "(empty)";
            Logger.warn("ERRORDLG", fullErrorText);
        } else {
            fullErrorText = null;
        }

        final TextView sendLogsInfo = (TextView) view.findViewById(R.id.globalDialogSendLogs);
        final RelativeLayout sendLogsImgLay = (RelativeLayout) view.findViewById(R.id.globalDialogSendLogsImgLay);
        final ImageView sendLogsImg = (ImageView) view.findViewById(R.id.globalDialogSendLogsImg);
        if (sendLogsInfo != null) {
            ViewUtils.applyBaseStyle(sendLogsInfo);
            sendLogsInfo.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The measured link height sizes the square preloader image so it matches the text
            // line.
            int h = sendLogsInfo.getMeasuredHeight();

            Drawable preloader = ResourceUtils.loadDrawable("@drawable;vmg_preloader");
            // A fresh mutated copy keeps this animation from changing the shared preloader
            // drawable.
            BackgroundUtils.setBackground(sendLogsImg, preloader.getConstantState().newDrawable().mutate());
            ViewUtils.setSize(sendLogsImg, h, h);
            AnimationManager.updateTarget(AnimationManager.PRELOADER, sendLogsImg, true, "sendLogsProgress", null);
            // Created lazily. closeDialog clears it and sets it to null; the dismiss listener does
            // so only while it still holds this dialog's map.
            if (DialogActivity.pendingTasks == null) {
                DialogActivity.pendingTasks = new HashMap<>();
            }
            // Registered in the shared map so closeDialog and the dismiss listener can clear it.
            BaseActivity.trackAnimation(AnimationManager.PRELOADER, sendLogsImg, true, DialogActivity.pendingTasks);
        }
        if (sendLogsImgLay != null) {
            // The progress layout starts hidden and the link shows only when reportError is true;
            // the report runnables swap the two.
            sendLogsImgLay.setVisibility(View.GONE);
        }
        if (sendLogsInfo != null) {
            sendLogsInfo.setVisibility((reportError) ? View.VISIBLE : View.GONE);
            Spanned s = Html.fromHtml("<u>Отправить отчет</u>");
            sendLogsInfo.setText(s);
            sendLogsInfo.setOnClickListener(new SendLogsClickListener(activity, fullErrorText, sendLogsInfo, sendLogsImgLay));
        }

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.globalDialogCaptionBtnClose);
        // The caption close button ends the dialog with result -1 through closeDialog.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogActivity.closeDialog();
            }
        });

        LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.globalDialogButtonsLayout);

        Point windowSize = ScreenUtils.getActivityWindowSize(activity);
        int windowWidth = Math.min(windowSize.x, windowSize.y);
        // Usable row width is the shorter window side minus 25dp on each side and the theme's
        // preferred dialog padding; with a 1080px side, 25dp as 75px and 72px padding it is 1080 -
        // 150 - 72 = 858.
        int btnLayRealWidth = windowWidth - (2 * ViewUtils.dpToPx(25.0F, activity)) - resolveAttrPixelSize(activity, R.attr.dialogPreferredPadding);

        HashMap<Integer, String> buttons = dialogInfo.getButtons();
        if (buttons != null && buttons.size() > 0 && buttonsLayout != null) {

            int layoutWidth = btnLayRealWidth;
            int btnCount = buttons.size();
            int headMarginWidth = ViewUtils.dpToPx(10.0F, activity);
            // Each button starts with an equal share of the row; integer division drops the
            // remainder.
            int defaultBtnWidth = layoutWidth / btnCount;
            int maxTextWidth = 0;

            ArrayList<TextView> buttonViewList = new ArrayList<TextView>();

            Set<Map.Entry<Integer, String>> entries = buttons.entrySet();
            for (Map.Entry<Integer, String> entry : entries) {
                Integer id = entry.getKey();
                String text = entry.getValue();

                TextView txtBtn = new TextView(activity);

                Drawable drw = ResourceUtils.getDrawable(activity, R.drawable.dialog_btn_rounded);
                if (drw != null) {
                    BackgroundUtils.setBackground(txtBtn, drw);

                    txtBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallBtnTextSize);

                    // Copied and mutated before recoloring so each button gets its own color by id
                    // without tinting the shared drawable; the cast requires dialog_btn_rounded to
                    // be a GradientDrawable.
                    Drawable bg = txtBtn.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) bg).setColor(BaseFragment.buttonColor(id));

                    BackgroundUtils.setBackground(txtBtn, bg);
                }

                txtBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                int ipHor = ViewUtils.dpToPx(15.0F, activity);
                int ipVer = ViewUtils.dpToPx(5.0F, activity);

                txtBtn.setText(text);
                txtBtn.setTextColor(Color.parseColor("#FFFFFF"));
                txtBtn.setIncludeFontPadding(false);
                txtBtn.setSingleLine(true);
                // Single-line with end ellipsis so a label cut short by the fixed width does not
                // wrap.
                txtBtn.setEllipsize(TextUtils.TruncateAt.END);
                txtBtn.setId(id);
                txtBtn.setPadding(ipHor, ipVer, ipHor, ipVer);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.width = defaultBtnWidth;
                txtBtn.setLayoutParams(params);

                // The measured width including padding is the label's natural width; the widest
                // one drives the narrowing below.
                txtBtn.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int tw = txtBtn.getMeasuredWidth();
                if (tw > maxTextWidth) {
                    maxTextWidth = tw;
                }

                txtBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view instanceof TextView) {
                            if (DialogActivity.resultListener != null) {
                                // The dialog is dismissed and cleared before the listener runs, so
                                // a later closeDialog finds no dialog and reports no extra -1.
                                BaseActivity.dismissDialog(DialogActivity.dialog);
                                DialogActivity.dialog = null;
                                DialogActivity.resultListener.onResult(DialogActivity.dialogInfo, ((TextView) view).getId());
                                DialogActivity.dialogInfo = null;
                                DialogActivity.resultListener = null;
                                return;
                            }
                        }
                        // Reached only when no listener is set; closes without reporting a result.
                        DialogActivity.closeDialog();
                    }
                });

                buttonsLayout.addView(txtBtn);
                buttonViewList.add(txtBtn);
            }
            // narrow the buttons toward the widest label and spread the freed width as margins
            if (maxTextWidth < defaultBtnWidth) {
                // The new width is the harmonic mean of the widest label and the equal share, and
                // the freed width splits into size+1 gaps: row 600 with 2 buttons gives share 300,
                // and a widest label of 200 gives btnw 240, diff 120 and gap 40.
                int btnw = (2 * maxTextWidth * defaultBtnWidth) / (maxTextWidth + defaultBtnWidth);
                int diff = layoutWidth - (buttonViewList.size() * btnw);
                int btnm = diff / (buttonViewList.size() + 1);
                for (int k = 0; k < buttonViewList.size(); ++k) {
                    TextView btnw_btn = buttonViewList.get(k);
                    LinearLayout.LayoutParams par2 = (LinearLayout.LayoutParams) btnw_btn.getLayoutParams();

                    par2.width = btnw;

                    // Outer edges get a full gap and each inner gap is halved between neighbours;
                    // rm is the left margin and lm the right, so in the example the first button
                    // gets 40 and 20, the second 20 and 40, using all 120.
                    int rm = (k == 0) ? btnm : (btnm - (btnm / 2));
                    int lm = (k < buttons.size() - 1) ? btnm / 2 : btnm;
                    par2.setMargins(rm, 0, lm, 0);
                    btnw_btn.setLayoutParams(par2);
                }
            }
        }
        // Schedules a redraw of the assembled layout before it is placed in the dialog.
        view.postInvalidate();

        Dialog dialog = DialogFactory.createDialog(activity, view);

        // A transparent window lets the nine-patch backgrounds define the visible shape; outside
        // taps do not cancel, and a back-press cancel goes through closeDialog with -1.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                DialogActivity.closeDialog();
            }
        });
        // Captured locally so the dismiss listener clears this dialog's own map even after a later
        // presentDialog has put a new one in the static field.
        final HashMap<Integer, HashSet<Object>> tasks = DialogActivity.pendingTasks;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                BaseActivity.clearPendingTasks(tasks, "da.onDismiss dialog");
                if (DialogActivity.pendingTasks == tasks) {
                    DialogActivity.pendingTasks = null;
                }
            }
        });
        dialog.show();
        // Stored after show, so closeDialog and the button handlers dismiss this dialog from now
        // on.
        DialogActivity.dialog = dialog;
    }

    /**
     * show true hides the link and shows the progress layout, false does the reverse, and null
     * views are skipped.
     */
    public static void setSendLogsVisibility(final boolean show, final TextView sendLogsInfo, final RelativeLayout sendLogsImgLay) {
        if (sendLogsInfo != null) {
            sendLogsInfo.setVisibility((show) ? View.GONE : View.VISIBLE);
        }
        if (sendLogsImgLay != null) {
            sendLogsImgLay.setVisibility((show) ? View.VISIBLE : View.GONE);
        }
    }

}
