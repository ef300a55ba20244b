/*
 * Hosts a settings form for a start page, made of text fields, platform checkboxes, a
 * homepage-type radio group with URL and application sub-forms, spinners, and background-image,
 * font-colour and link controls, whose logic lives in EditAdminStartpageController. onCreate looks
 * up every view and hands them, with the activity, to the controller in one positional bindViews
 * call. invalidateActionBar builds a custom title bar once, guarded by the base class's
 * initialized flag, and asks the bar container to relayout on every call. The other overrides
 * forward results, permissions, configuration changes, resume and back actions to the controller,
 * logging a warning whenever it is null.
 */
package ru.talvovan.app_288000036641;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.EditAdminStartpageController;
import app.about.FontSettings;

import app.ui.Logger;

import app.ui.ViewUtils;
import app.ui.ResourceUtils;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {

    /**
     * Created and bound in onCreate. While it is null, forwarded callbacks only log a warning, and
     * back presses fall through to the default handling.
     */
    private EditAdminStartpageController controller;

    /**
     * Static so callers can get the key without an instance; getPageKey returns the same string.
     */
    public static String pageKey() {
        return "main:editadminstartpage";
    }

    @Override
    public String getDebugTag() {
        return "ActivityEditAdminStartpage";
    }

    @Override
    public String getPageKey() {
        return pageKey();
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        // The custom bar is built only while the base class reports the bar as not yet
        // initialized. Once that is set, calls skip straight to the relayout below.
        if (!isActionBarInitialized()) {
            // All three base-class views must exist. If any is missing, nothing is built, yet the
            // flag is still set below, so later calls do not try again.
            if (actionBarView != null && actionBarContainer != null && actionBarRoot != null) {
                // The default bar view is hidden and the container emptied, so the inflated bar
                // becomes the container's only content.
                actionBarView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();
                LayoutInflater inflater = BaseActivity.getInflater(this);
                // Inflated without a parent; it is attached to the container further down, after
                // it has been filled.
                View barLay = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
                ImageButton backIcon = barLay.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden even though it is given an icon on the next lines.
                backIcon.setVisibility(View.GONE);
                // The icon is looked up through ResourceUtils by a string key rather than by an R
                // id.
                Drawable d = ResourceUtils.loadDrawable("@drawable;vmg_menu_dots_icon");
                backIcon.setImageDrawable(d);
                ImageView photo = barLay.findViewById(R.id.AppBarUserPhoto);
                if (photo != null) {
                    // The photo's parent is hidden rather than the photo alone, so anything else
                    // in that container disappears with it.
                    ViewParent parent = photo.getParent();
                    if (parent != null && parent instanceof View) {
                        View parentView = (View) parent;
                        parentView.setVisibility(View.GONE);
                    }
                }
                TextView tvUsername = barLay.findViewById(R.id.AppBarUserName);
                ViewUtils.applyBaseStyle(tvUsername);
                ViewUtils.setFont(tvUsername, FontSettings.getTitleFont());
                // Runs after setFont, so the bold style builds on the typeface that setFont left
                // on the view.
                tvUsername.setTypeface(tvUsername.getTypeface(), Typeface.BOLD);
                // The title and subtitle are string literals, not resources, so they do not change
                // with the device language.
                tvUsername.setText("Настройки");
                TextView tvSubtitle = barLay.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyBaseStyle(tvSubtitle);
                ViewUtils.setFont(tvSubtitle, FontSettings.getSubtitleFont());
                // Both margins are 5 dp converted to pixels. The root gets them on each side, and
                // the container gets twice the left one, giving 10 dp of left padding.
                int marginLeft = ViewUtils.dpToPx(5, this);
                int marginRight = ViewUtils.dpToPx(5, this);
                tvSubtitle.setText("Домашняя страница");
                actionBarRoot.setPadding(marginLeft, 0, marginRight, 0);
                actionBarContainer.addView(barLay);
                // The container is shown and its children centred vertically only after the bar is
                // attached.
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(marginLeft * 2, 0, 0, 0);
            }
            // The flag is set whether or not the bar was built, so this block runs at most once
            // while the flag stays set.
            setActionBarInitialized(true);
        }
        // Runs on every call, so changes to the bar's size or text are measured and redrawn.
        View cont = actionBarContainer;
        if (cont != null) {
            cont.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base activity handles the message first, and a message it consumes never reaches the
        // controller.
        if (super.handleMessage(msg))
            return true;

        if (controller != null)
            return controller.handleMessage(msg);

        // With no controller the message is reported as unhandled.
        Logger.warn("editAdminStartpageController", "editadminstartpage.handleMessage");
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super is not called here, so results go only to the controller; with no controller they
        // are only logged.
        if (controller != null)
            controller.onActivityResult(requestCode, resultCode, data);
        else
            Logger.warn("editAdminStartpageController", "editadminstartpage.onActivityResult");
    }

    @Override
    public void onBackPressed() {
        // The controller may consume the back press by returning true. Otherwise, and whenever it
        // is null, the default back handling runs.
        if (controller != null) {
            if (controller.handleBackPressed())
                return;
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.handleBackPressed");
        }
        super.onBackPressed();
    }

    /**
     * Empty; the interface is implemented without any reaction to clicks.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // super runs first. The controller is only told that the configuration changed and does
        // not receive the Configuration object.
        super.onConfigurationChanged(newConfig);
        if (controller != null)
            controller.onConfigurationChanged();
        else
            Logger.warn("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById. Each lookup returns null for an id this
        // layout lacks, and those nulls are passed on unchanged.
        setContentView(R.layout.activity_edit_admin_startpage);

        // Views are fetched section by section in the order bindViews expects: general info, page
        // name, platform availability, homepage type with its URL and application sub-forms, start
        // tab, background image, font colour and links.
        ScrollView activityEditAdminStartpageScrollView = findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout activityEditAdminStartpageTotalLayout = findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout activityEditAdminStartpageEditLayout = findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView activityEditAdminStartpageEditAppIconImg = findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView activityEditAdminStartpageEditInfoCaptionText = findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout activityEditAdminStartpageEditInfoLayout = findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText activityEditAdminStartpageEditInfoEdit = findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        LinearLayout activityEditAdminStartpageEditPageNameLayout = findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView activityEditAdminStartpageEditPageNameCaptionText = findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout activityEditAdminStartpageEditPageNameEditLayout = findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText activityEditAdminStartpageEditPageNameEdit = findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout activityEditAdminStartpageEditAvailableLayout = findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox = findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox = findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox activityEditAdminStartpageEditUseHomePageCheckBox = findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        LinearLayout activityEditAdminStartpageEditHomepageType = findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView activityEditAdminStartpageEditHomepageTypeCaptionText = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView activityEditAdminStartpageEditHomepageTypeUrlCaption = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText activityEditAdminStartpageEditHomepageTypeUrlEdit = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg = findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
        LinearLayout activityEditAdminStartpageEditStartTab = findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView activityEditAdminStartpageEditStartTabCaptionText = findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout = findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner activityEditAdminStartpageEditStartTabSpinner = findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView activityEditAdminStartpageEditStartTabSpinnerImg = findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
        LinearLayout activityEditAdminStartpageEditBackgroundImageLayout = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView activityEditAdminStartpageEditBackgroundImageCaptionText = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView activityEditAdminStartpageEditBackgroundImageBtnText = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage = findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);

        LinearLayout activityEditAdminStartpageEditFontColorLayout = findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView activityEditAdminStartpageEditFontColorCaptionText = findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout activityEditAdminStartpageEditFontColorBtnLayout = findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView activityEditAdminStartpageEditFontColorBtnText = findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);

        LinearLayout activityEditAdminStartpageEditLinksLayout = findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        LinearLayout activityEditAdminStartpageAddLinkLayout = findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout activityEditAdminStartpageAddLinkBtnLayout = findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView activityEditAdminStartpageAddLinkBtnText = findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);


        // A new controller is made on each onCreate, so a recreated activity gets a fresh
        // controller bound to its new views.
        controller = new EditAdminStartpageController();
        // The activity comes first, then the views strictly in this order. Many parameters share a
        // type, so a swapped pair still compiles but wires the wrong view.
        controller.bindViews(
                this, activityEditAdminStartpageScrollView,
                activityEditAdminStartpageTotalLayout,
                activityEditAdminStartpageEditLayout,
                activityEditAdminStartpageEditAppIconImg,
                activityEditAdminStartpageEditInfoCaptionText,
                activityEditAdminStartpageEditInfoLayout,
                activityEditAdminStartpageEditInfoEdit,
                activityEditAdminStartpageEditPageNameLayout,
                activityEditAdminStartpageEditPageNameCaptionText,
                activityEditAdminStartpageEditPageNameEditLayout,
                activityEditAdminStartpageEditPageNameEdit,
                activityEditAdminStartpageEditAvailableLayout,
                activityEditAdminStartpageEditAvailableForAndroidCheckBox,
                activityEditAdminStartpageEditAvailableForIOSCheckBox,
                activityEditAdminStartpageEditUseHomePageCheckBox,
                activityEditAdminStartpageEditHomepageType,
                activityEditAdminStartpageEditHomepageTypeCaptionText,
                activityEditAdminStartpageEditHomepageTypeRadioGroup,
                activityEditAdminStartpageEditHomepageTypeStandardRadioButton,
                activityEditAdminStartpageEditHomepageTypeUrlRadioButton,
                activityEditAdminStartpageEditHomepageTypeUrlLayout,
                activityEditAdminStartpageEditHomepageTypeUrlCaption,
                activityEditAdminStartpageEditHomepageTypeUrlEditLayout,
                activityEditAdminStartpageEditHomepageTypeUrlEdit,
                activityEditAdminStartpageEditHomepageTypeApplicationRadioButton,
                activityEditAdminStartpageEditHomepageTypeApplicationLayout,
                activityEditAdminStartpageEditHomepageTypeApplicationCaption,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinner,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg,
                activityEditAdminStartpageEditStartTab,
                activityEditAdminStartpageEditStartTabCaptionText,
                activityEditAdminStartpageEditStartTabSpinnerLayout,
                activityEditAdminStartpageEditStartTabSpinner,
                activityEditAdminStartpageEditStartTabSpinnerImg,
                activityEditAdminStartpageEditBackgroundImageLayout,
                activityEditAdminStartpageEditBackgroundImageCaptionText,
                activityEditAdminStartpageEditBackgroundImageBtnLayout,
                activityEditAdminStartpageEditBackgroundImageBtnText,
                activityEditAdminStartpageEditBackgroundImageCancelBtnLayout,
                activityEditAdminStartpageEditBackgroundImageCancelBtnImage,
                activityEditAdminStartpageEditFontColorLayout,
                activityEditAdminStartpageEditFontColorCaptionText,
                activityEditAdminStartpageEditFontColorBtnLayout,
                activityEditAdminStartpageEditFontColorBtnText,
                activityEditAdminStartpageEditLinksLayout,
                activityEditAdminStartpageAddLinkLayout,
                activityEditAdminStartpageAddLinkBtnLayout,
                activityEditAdminStartpageAddLinkBtnText
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // As with activity results, there is no super call, so permission results reach only the
        // controller, or a warning is logged when it is null.
        if (controller != null)
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
            Logger.warn("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
    }

    @Override
    public void onResume() {
        // super runs first, so the base activity has resumed before the controller's onResume
        // runs.
        super.onResume();
        if (controller != null)
            controller.onResume();
        else
            Logger.warn("editAdminStartpageController", "editadminstartpage.onResume");
    }

    @Override
    public void onStart() {
        // Adds nothing to the base behaviour.
        super.onStart();
    }

    @Override
    public void onBackIconClick() {
        if (controller != null) {
            controller.handleBackIconClick();
        } else {
            Logger.warn("editAdminStartpageController", "onBackIconClick");
        }
    }
}
