/*
 * Hosts the form for posting material to a channel element named by two integer intent extras.
 * onCreate resolves that element; if it cannot, the activity shows a toast and finishes. Otherwise
 * it inflates the form, styles its text-bearing views and builds the controller with a callback
 * that requests storage permission. It then hands every form view to the controller in a single
 * bindViews call. From then on, the action bar, handler messages, activity results and permission
 * results are all forwarded to the controller, and each forwarding method logs a warning instead
 * when the controller is null.
 */
package ru.talvovan.app_288000036641;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.about.AddTalvovanMaterialController;
import app.about.FontSettings;

import contacts.Element;
import contacts.ElementFactory;

import app.ui.Logger;

import app.ui.BundleUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Assigned only near the end of onCreate, after the target element resolves, and never cleared
     * afterwards. It stays null when onCreate finishes early, so every callback below checks it
     * before use.
     */
    private AddTalvovanMaterialController controller;

    @Override
    public void invalidateActionBar()
    {
        // The base version runs first. The one-time build below then replaces what sits in the
        // inherited actionBarContainer.
        super.invalidateActionBar();

        // The initialized flag is set at the end of this block whether or not the inner build ran.
        // A first call where any of the three inherited views is null still marks setup as done,
        // so later calls never build the custom bar.
        if(!isActionBarInitialized())
        {
            if(actionBarView != null && actionBarContainer != null && actionBarRoot != null)
            {
                // The default bar view is hidden, and the container is emptied so the inflated
                // layout below ends up as its only child.
                actionBarView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();

                // With a null parent, the layout's root layout attributes are not applied. The
                // container's addView further down supplies default layout params instead.
                View actionBarLayout = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout abUserClickableLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout abUserLeftLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout abUserRightLayout = (LinearLayout) actionBarLayout.findViewById(R.id.AppBarUserRightLayout);

                ImageButton abBackBtn = (ImageButton) actionBarLayout.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden in this layout even though it still receives a
                // drawable on the next line.
                abBackBtn.setVisibility(View.GONE);
                abBackBtn.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_menu_dots_icon"));

                ImageView abUserPhoto = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserPhoto);
                ImageView abUserStatus = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserStatus);
                ImageView abUserAlarmAnimation = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView abUserTypingAnimation = (ImageView) actionBarLayout.findViewById(R.id.AppBarUserTypingAnimation);

                TextView abUserName = (TextView) actionBarLayout.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(abUserName, this);
                ViewUtils.setTextColor(abUserName, FontSettings.getUserNameColor());
                // Passing the view's current typeface keeps its font family, which applyFont set
                // two lines above, and adds bold on top.
                abUserName.setTypeface(abUserName.getTypeface(), Typeface.BOLD);
                abUserName.setOnClickListener(null);

                TextView abUserExStatus = (TextView) actionBarLayout.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(abUserExStatus, this);
                ViewUtils.setTextColor(abUserExStatus, FontSettings.getUserExStatusColor());

                // One padding value is shared by the root's left and right edges and the
                // container's left edge, so changing it shifts all three together.
                int paddingPx = ViewUtils.dpToPx(5.0F, this);

                actionBarRoot.setPadding(paddingPx, 0, paddingPx, 0);

                // Only the left and right layouts are null-checked. The other views taken from
                // actionBarLayout are dereferenced or passed on directly, so they must exist in
                // that layout.
                if(abUserLeftLayout != null)
                {
                    abUserLeftLayout.setOnClickListener(null);
                    abUserLeftLayout.setVisibility(View.GONE);
                }
                if(abUserRightLayout != null)
                {
                    abUserRightLayout.setOnClickListener(null);
                    abUserRightLayout.setVisibility(View.GONE);
                }

                actionBarContainer.addView(actionBarLayout);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                actionBarContainer.setPadding(paddingPx, 0, 0, 0);

                // The first argument to bindActionBar is passed as null. On this first build,
                // refresh runs here and again a few lines below, so it is called twice in the same
                // invalidation.
                if(controller != null)
                {
                    controller.bindActionBar(null, abUserPhoto, abUserStatus, abUserAlarmAnimation, abUserTypingAnimation, abUserClickableLayout, abUserLeftLayout, abUserRightLayout, abUserName, abUserExStatus);
                    controller.setActionBarEnabled(true);
                    controller.refresh();
                }
                else
                {
                    // If this branch runs, the inflated views are added but never handed to a
                    // controller. Because the flag is still set, later calls do not retry the
                    // binding.
                    Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
                }
            }

            setActionBarInitialized(true);
        }

        // This refresh runs on every invalidation, not only the first, so the controller can
        // update the bar contents each time.
        if(controller != null)
        {
            controller.refresh();
        }
        else
        {
            Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
        }

        // requestLayout and invalidate are called after the container may have gained new
        // children, so it is measured and drawn again.
        if(actionBarContainer != null)
        {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class gets the first chance at each message. Only messages it leaves unhandled
        // reach the controller.
        if(super.handleMessage(msg))
        {
            return true;
        }

        if(controller != null)
        {
            return controller.handleMessage(msg);
        }
        else
        {
            // When there is no controller, false is returned, so the message counts as unhandled.
            Logger.warn("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");

            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is forwarded with its request code unchanged. The controller must tell
        // apart its own request codes.
        super.onActivityResult(requestCode, resultCode, data);

        if(controller != null)
        {
            controller.handleActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Logger.warn("addTalvovanMaterialRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onClick(View view)
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // This stays null unless both extras are positive and the factory returns an element.
        // Missing extras default to -1, so they fail the check. For example, category 3 with
        // element 0 skips the lookup entirely and takes the finish path.
        Element channelToPost = null;
        if(intent != null)
        {
            int categoryID = BundleUtils.getInt(intent, "ELEMENT_TO_POST_CAT_ID", -1);
            int elementID = BundleUtils.getInt(intent, "ELEMENT_TO_POST_EL_ID", -1);
            if( categoryID > 0 && elementID > 0 )
            {
                channelToPost = ElementFactory.getElement(elementID, categoryID);
            }
        }
        if(channelToPost == null)
        {
            // Returning before setContentView leaves the activity with no form and a null
            // controller. Any callbacks that still arrive take their warning branches.
            Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The layout must be set before the lookups below. findViewById on an activity with no
        // content returns null.
        setContentView(R.layout.activity_add_talvovan_material);

        // Views are looked up by ID and cast as-is. An ID that is absent from the layout yields
        // null, which is then passed along without a check.
        ScrollView activityAddTalvovanMaterialScrollView = (ScrollView) findViewById(R.id.activityAddTalvovanMaterialScrollView);

        LinearLayout totalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTotalLayout);

        LinearLayout typeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        LinearLayout typeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        TextView typeCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
        // Only text views, edit texts, radio buttons and check boxes pass through applyBaseStyle;
        // layouts, the spinner and image views go to the controller unstyled.
        ViewUtils.applyBaseStyle(typeCaptionTextView);
        // Only the three buttons are styled, not the group itself. The group is passed to the
        // controller together with them.
        RadioGroup typeRadioGroup = (RadioGroup) findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        RadioButton typeNews = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeNews);
        ViewUtils.applyBaseStyle(typeNews);
        RadioButton typePressRelease = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
        ViewUtils.applyBaseStyle(typePressRelease);
        RadioButton typeArticle = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
        ViewUtils.applyBaseStyle(typeArticle);

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        LinearLayout titleCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        TextView titleCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
        ViewUtils.applyBaseStyle(titleCaptionTextView);
        LinearLayout titleEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        EditText titleEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        ViewUtils.applyBaseStyle(titleEditText);

        // Only the two check boxes and the hint text in this section are styled. The four layouts
        // are bound without styling.
        LinearLayout customOptionsTotalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        LinearLayout customOptionsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        LinearLayout customOptionsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        LinearLayout customOptionTopCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        CheckBox customOptionTopCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
        ViewUtils.applyBaseStyle(customOptionTopCheckBox);
        TextView customOptionTopHintText = (TextView) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
        ViewUtils.applyBaseStyle(customOptionTopHintText);
        LinearLayout customOptionVisibilityCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        CheckBox customOptionVisibilityCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        ViewUtils.applyBaseStyle(customOptionVisibilityCheckBox);

        // The author section's spinner and its image are bound but not styled, unlike the caption
        // above them.
        LinearLayout authorLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        LinearLayout authorCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        TextView authorCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
        ViewUtils.applyBaseStyle(authorCaptionTextView);
        LinearLayout authorSpinnerOuterLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        LinearLayout authorSpinnerInnerLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        Spinner authorSpinner = (Spinner) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        ImageView authorSpinnerImg = (ImageView) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);

        // The main photo section binds both an add-button layout and a preview block, including a
        // delete image, so the controller has access to both.
        LinearLayout mainPhotoLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        LinearLayout mainPhotoCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        TextView mainPhotoCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
        ViewUtils.applyBaseStyle(mainPhotoCaptionTextView);
        LinearLayout mainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        LinearLayout addMainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        TextView addMainPhotoBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        ViewUtils.applyBaseStyle(addMainPhotoBtnLayoutText);
        LinearLayout mainPhotoPreviewLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        LinearLayout mainPhotoPreviewCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        LinearLayout mainPhotoPreviewImageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        ImageView mainPhotoPreviewImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        ImageView mainPhotoPreviewDeleteImage = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);

        LinearLayout messageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        LinearLayout messageCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        TextView messageCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
        ViewUtils.applyBaseStyle(messageCaptionTextView);
        LinearLayout messageEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        EditText messageEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        ViewUtils.applyBaseStyle(messageEditText);

        LinearLayout clearTagsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        LinearLayout clearTagsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        LinearLayout clearTagsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        CheckBox clearTagsCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
        ViewUtils.applyBaseStyle(clearTagsCheckBox);

        LinearLayout sourceLinkLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        LinearLayout sourceLinkCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        TextView sourceLinkCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
        ViewUtils.applyBaseStyle(sourceLinkCaptionTextView);
        LinearLayout sourceLinkEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        EditText sourceLinkEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
        ViewUtils.applyBaseStyle(sourceLinkEditText);

        LinearLayout sourceNameLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        LinearLayout sourceNameCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        TextView sourceNameCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
        ViewUtils.applyBaseStyle(sourceNameCaptionTextView);
        LinearLayout sourceNameEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        EditText sourceNameEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
        ViewUtils.applyBaseStyle(sourceNameEditText);

        LinearLayout closeCommentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        LinearLayout closeCommentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        LinearLayout closeCommentsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        CheckBox closeCommentsCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
        ViewUtils.applyBaseStyle(closeCommentsCheckBox);

        // The date, time and hint texts in this section are styled, while the remove image is not.
        // All four of these views go to the controller.
        LinearLayout postTimeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        LinearLayout postTimeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        TextView postTimeCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
        ViewUtils.applyBaseStyle(postTimeCaptionTextView);
        LinearLayout postTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        LinearLayout postTimeDateTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        TextView postTimeValuesDateTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
        ViewUtils.applyBaseStyle(postTimeValuesDateTextView);
        TextView postTimeValuesTimeTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        ViewUtils.applyBaseStyle(postTimeValuesTimeTextView);
        ImageView postTimeValuesRemoveImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        LinearLayout postTimeHintLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        LinearLayout postTimeHintCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        LinearLayout postTimeHintValueLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        TextView postTimeValuesTimeHintText = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        ViewUtils.applyBaseStyle(postTimeValuesTimeHintText);

        // attachmentsNamesLayout is bound without any child views being added here in onCreate.
        LinearLayout attachmentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        LinearLayout attachmentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        TextView attachmentsCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
        ViewUtils.applyBaseStyle(attachmentsCaptionTextView);
        LinearLayout attachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        LinearLayout addAttachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        TextView addAttachmentsBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        ViewUtils.applyBaseStyle(addAttachmentsBtnLayoutText);
        LinearLayout attachmentsNamesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);

        LinearLayout createBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        LinearLayout addBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        TextView addBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
        ViewUtils.applyBaseStyle(addBtnLayoutText);

        // The controller receives this activity, the resolved element and a permission callback.
        // The controller decides when the callback runs and which callback code it uses.
        controller = new AddTalvovanMaterialController
        (
            this,
            channelToPost,
            new AddTalvovanMaterialController.PermissionRequester()
            {
                @Override
                public void requestPermission(int callbackCode)
                {
                    // Only READ_EXTERNAL_STORAGE is requested, with the controller's own code. The
                    // result comes back through onRequestPermissionsResult below, which returns
                    // that same code to the controller.
                    ActivityCompat.requestPermissions(AddTalvovanMaterialActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, callbackCode);
                }
            }
        );

        // Arguments are positional and grouped by form section, in this order: type, title, custom
        // options, author, main photo, message, clear tags, source link, source name, close
        // comments, post time, attachments, create button. Many neighbouring parameters are
        // LinearLayouts or TextViews, so two swapped arguments of the same type still compile and
        // silently bind the wrong view.
        controller.bindViews
        (
            activityAddTalvovanMaterialScrollView,
            totalLayout,
            typeLayout, typeCaptionLayout, typeCaptionTextView, typeRadioGroup, typeNews, typePressRelease, typeArticle,
            titleLayout, titleCaptionLayout, titleCaptionTextView, titleEditTextLayout, titleEditText,
            customOptionsTotalLayout, customOptionsCaptionLayout,
            customOptionsLayout, customOptionTopCheckBoxLayout, customOptionTopCheckBox, customOptionTopHintText,
            customOptionVisibilityCheckBoxLayout, customOptionVisibilityCheckBox,
            authorLayout, authorCaptionLayout, authorCaptionTextView, authorSpinnerOuterLayout, authorSpinnerInnerLayout, authorSpinner, authorSpinnerImg,
            mainPhotoLayout, mainPhotoCaptionLayout,mainPhotoCaptionTextView, mainPhotoBtnLayout, addMainPhotoBtnLayout, addMainPhotoBtnLayoutText,
            mainPhotoPreviewLayout, mainPhotoPreviewCaptionLayout, mainPhotoPreviewImageLayout, mainPhotoPreviewImageView, mainPhotoPreviewDeleteImage,
            messageLayout, messageCaptionLayout, messageCaptionTextView, messageEditTextLayout, messageEditText,
            clearTagsLayout, clearTagsCaptionLayout, clearTagsCheckBoxLayout, clearTagsCheckBox,
            sourceLinkLayout, sourceLinkCaptionLayout, sourceLinkCaptionTextView, sourceLinkEditTextLayout, sourceLinkEditText,
            sourceNameLayout, sourceNameCaptionLayout, sourceNameCaptionTextView, sourceNameEditTextLayout, sourceNameEditText,
            closeCommentsLayout, closeCommentsCaptionLayout, closeCommentsCheckBoxLayout, closeCommentsCheckBox,
            postTimeLayout, postTimeCaptionLayout, postTimeCaptionTextView, postTimeValuesLayout, postTimeDateTimeValuesLayout, postTimeValuesDateTextView, postTimeValuesTimeTextView, postTimeValuesRemoveImageView, postTimeHintLayout, postTimeHintCaptionLayout, postTimeHintValueLayout, postTimeValuesTimeHintText,
            attachmentsLayout, attachmentsCaptionLayout, attachmentsCaptionTextView, attachmentsBtnLayout, addAttachmentsBtnLayout, addAttachmentsBtnLayoutText, attachmentsNamesLayout,
            createBtnLayout, addBtnLayout, addBtnLayoutText
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is forwarded unchanged, so the controller can match it against the
        // callback code it gave the permission requester.
        if(controller != null)
        {
            controller.handlePermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            Logger.warn("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * controller.getInfo is called each time the tag is built, so the text reflects the
     * controller's state at the moment of the call.
     */
    @Override
    public String getDebugTag()
    {
        // For example, this yields "AddTalvovanMaterialActivity>no_info" when no controller exists;
        // otherwise the controller's info follows the '>'.
        return String.format("AddTalvovanMaterialActivity>%s", controller != null ? controller.getInfo() : "no_info");
    }
}
