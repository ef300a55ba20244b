/*
 * Shows and manages the marks attached to one element in a fragment, delegating nearly all
 * behaviour to a controller object. The fragment is built through newInstance, which packs tab
 * parameters into its arguments. onCreateView inflates the layout once and calls initViews, which
 * reads the element key, folder, search text and start mark from the resolved bundle. initViews
 * then creates the controller with those values and a set of callbacks, and hands it every view in
 * the layout. The lifecycle, permission, activity-result, back-press and message hooks forward to
 * the controller, and onRestoreState pushes restored ids and settings into it.
 */
package app.marks.ui;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.forum.adapter.MessageTabs;
import contacts.Element;
import app.about.DateFormatter;
import callbacks.ElementClickListener;
import app.ui.Logger;
import app.ui.BundleUtils;
import util.StringUtils;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.OneElementActivity;
import ru.talvovan.app_288000036641.R;
import ru.talvovan.app_288000036641.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000036641.utils.FlowLayout;

public class OtherUserMarksFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Null until initViews has run on a non-null root view, so every forwarding method below
     * checks it first and logs the miss instead of calling through.
     */
    private DateFormatter controller;

    /**
     * The value -1 means not yet known; onRestoreState only builds a default element key when both
     * this and ownerId are 0 or more.
     */
    private int elementId = -1;
    private int ownerId = -1;
    private int folderId = -1;

    // стартовая заметка
    private int startSerId = -1; // серия
    /**
     * Combined with startSerId into the mark key passed to the controller, but only when both are
     * 0 or more.
     */
    private int startNumId = -1; // номер
    private int startIncrementId = -1; //инкремент


    /**
     * Set after a successful bind so repeated initViews calls on the same root view do nothing;
     * onCreateView clears it before binding a freshly inflated view.
     */
    private boolean viewBound = false;


    /**
     * Ключ заметок записи
     * @param ownerId id владельца записи
     * @param elementId id записи
     */
    public static String marksKey(int ownerId, int elementId) {
        // Joins both ids with fixed separators and a fixed suffix; for example, owner 5 and
        // element 12 give "5:12=marks". getScreenName uses this as the screen name.
        return String.format("%d:%d=%s", ownerId, elementId, "marks");
    }

    /**
     * With null params the fragment still gets an empty arguments bundle, so initViews then falls
     * back to the defaults of every key.
     */
    public static OtherUserMarksFragment newInstance(MessageTabs.TabParams params) {
        Bundle bundle = new Bundle();
        if(params != null) {
            bundle.putString("bundle_param_element",params.key);
            bundle.putString("marks_try_open_reminder",params.tryOpenReminder);
            bundle.putString("marks_search_string",params.searchString);
            bundle.putInt("marks_folder_id",params.folderId);

            bundle.putInt("start_mark_increment_id",params.incrementId);
            bundle.putInt("start_mark_ser_id",params.serId);
            bundle.putInt("start_mark_num_id",params.numId);
        }

        OtherUserMarksFragment fragment = new OtherUserMarksFragment();
        fragment.setArguments(bundle);
        return fragment;
    }



    /**
     * Binds the controller to the given root view exactly once per viewBound cycle and does
     * nothing for a null root.
     */
    public void initViews(View rootView,Bundle savedInstanceState) {
        if (viewBound) {
            return;
        }
        if (rootView == null) {
            return;
        }

        // Resetting first means any value missing from the bundle ends up as -1 rather than as a
        // value left over from an earlier bind.
        elementId = -1;
        ownerId = -1;
        folderId = -1;
        startSerId = -1;
        startNumId = -1;
        startIncrementId = -1;

        // Every later read goes through BundleUtils with an explicit default, so a key missing
        // from this bundle gives -1, false or an empty string.
        Bundle bundle = resolveArguments(savedInstanceState);
        boolean tryOpenReminder = false;
        String searchString = "";
        Logger.MessageKey messageKeyToReceive = null;
        if (bundle != null) {
            Logger.MessageKey elementKey = Element.parseKey(app.ui.BundleUtils.getString(bundle, "bundle_param_element", ""));
            // The element key holds the owner first and the element second.
            ownerId = elementKey.first;
            elementId = elementKey.second;

            tryOpenReminder = app.ui.BundleUtils.getBoolean(bundle, "marks_try_open_reminder", false);
            searchString = app.ui.BundleUtils.getString(bundle, "marks_search_string", "");
            this.folderId = app.ui.BundleUtils.getInt(bundle, "marks_folder_id", -1);

            startSerId = app.ui.BundleUtils.getInt(bundle, "start_mark_ser_id", -1);
            startNumId = app.ui.BundleUtils.getInt(bundle, "start_mark_num_id", -1);
            // A start mark needs both parts; for example, series 2 with number -1 leaves
            // messageKeyToReceive null, and the controller gets no start mark.
            if (startSerId >= 0 && startNumId >= 0) {
                messageKeyToReceive = new Logger.MessageKey(startSerId, startNumId);
            }

            startIncrementId = app.ui.BundleUtils.getInt(bundle, "start_mark_increment_id", -1);
        }


        // The arguments are positional, so their order must match the controller constructor. The
        // value 15 here is the same number used as the permission request code below.
        controller = new DateFormatter(getMainActivity(),
                this,
                elementId,
                ownerId,
                folderId,
                messageKeyToReceive,
                startIncrementId,
                tryOpenReminder,
                searchString,
                15,
                new ElementClickListener() {
                    @Override
                    public void onElementClick(Element element, int typeClick) {
                        // A null element from the click callback is ignored rather than opened.
                        if (element != null) {
                            openElement(element, 3);
                        }
                    }
                },
                new DateFormatter.PermissionRequester() {
                    @Override
                    public void requestPermission() {
                        // The request code passed here is 15. Its result comes back through
                        // onRequestPermissionsResult, which hands it to the controller.
                        requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 15);
                    }
                },
                new DateFormatter.ActionCallback() {
                    @Override
                    public void onAction() {
                        // Passes this fragment's tag to dispatchResult, so the receiver can tell
                        // which tab produced the action.
                        dispatchResult(getTag());
                    }
                },
                new DateFormatter.PointProvider() {
                    @Override
                    public Point getPoint() {
                        return getScreenSize();
                    }
                },

                new DateFormatter.MarkActionListener() {
                    @Override
                    public void onMarkElementClick(int ownerId, int elementId) {
                        // The parameters shadow the fields, so the fragment's own ids are read
                        // through the qualified this. A match means the mark belongs to the
                        // element already on screen.
                        if (OtherUserMarksFragment.this.ownerId == ownerId && OtherUserMarksFragment.this.elementId == elementId) {
                            // When the host is a OneElementActivity with a controller, the element
                            // info screen opens inside it. Any other host, or a missing
                            // controller, makes the click do nothing.
                            BaseActivity baseActivity = getMainActivity();
                            if (baseActivity != null && baseActivity instanceof OneElementActivity) {
                                if (((OneElementActivity) getMainActivity()).elementController != null) {
                                    ((OneElementActivity) getMainActivity()).elementController.launchFragment(StringUtils.getString(baseActivity, R.string.action_element_info), null, false);
                                }
                            }
                        } else {
                            // A mark from a different element opens that element through the
                            // static helper instead.
                            BaseActivity.openElement(getMainActivity(), elementId, ownerId);
                        }
                    }
                });

        // Each lookup depends on the IDs in other_user_marks_fragment_layout. A view missing from
        // the layout reaches bindViews as null.
        LinearLayout alarmsLayout = rootView.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView alarmImage = rootView.findViewById(R.id.otherUserMarksAlarmImage);
        TextView alarmCaption = rootView.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout alarmAnimationLayout = rootView.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView alarmAnimationCountText = rootView.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        LinearLayout baseLayout = rootView.findViewById(R.id.otherUserMarksBaseLayout);

        // layout фильтров
        LinearLayout filterLayout = rootView.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout dropFiltersImgLayout = rootView.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView dropFiltersImg = rootView.findViewById(R.id.otherUserMarksDropFiltersImg);
        LinearLayout colorFilterLayout = rootView.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = rootView.findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage = rootView.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout reminderFilterLayout = rootView.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = rootView.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = rootView.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout searchBtnLayout = rootView.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = rootView.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        // layout для отображения панели поиска
        LinearLayout searchLayout = rootView.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView searchBtn = rootView.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout searchEditLayout = rootView.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchText = rootView.findViewById(R.id.otherUserMarksSearchText);
        ImageView searchProgress = rootView.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout searchBtnDefaultLayout = rootView.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView searchBtnDefault = rootView.findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout searchNavigationLayout = rootView.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView searchNavigationText = rootView.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView searchNavigationNextBtn = rootView.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView searchNavigationPrevBtn = rootView.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout searchCloseLayout = rootView.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose = rootView.findViewById(R.id.otherUserMarksSearchClose);
        // layout при отсутствии заметок
        ScrollView noMarksScrollView = rootView.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksTotalLayout = rootView.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksCaptionTopLayout = rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout noMarksReminderLayout = rootView.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage = rootView.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = rootView.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaptionText = rootView.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout noMarksAddMarkLayout = rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView noMarksAddMarkAddText = rootView.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout noMarksDummyBottomLayout = rootView.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView noMarksCaptionTextInvisible = rootView.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        // list view
        LinearLayout listViewLayout = rootView.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout listViewUpFolderLayout = rootView.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout listViewCopyCutLayout = rootView.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        ListView listView = rootView.findViewById(R.id.otherUserMarksListView);
        // panel для отправки заметки
        LinearLayout sendMarkPanel = rootView.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner dummySpinner = rootView.findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton flagButton = rootView.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton reminderButton = rootView.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout markTextLayout = rootView.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener markText = rootView.findViewById(R.id.otherUserMarksMarkText);
        ImageView menuImg = rootView.findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout btnSendLayout = rootView.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView btnSend = rootView.findViewById(R.id.otherUserMarksBtnSend);
        TextView sendMarkPanelReminderText = rootView.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView sendAttachmentsScrollView = rootView.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout sendAttachmentsPanel = rootView.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        ImageView addMarkImg = rootView.findViewById(R.id.otherUserMarksAddMarkImg);
        // These two IDs use a different prefix from the rest, so a layout change must keep both
        // names in place.
        LinearLayout preloaderLayout = rootView.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = rootView.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
        LinearLayout favoriteLayout = rootView.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView favoriteImg = rootView.findViewById(R.id.otherUserMarksFavoriteImg);
        // The long positional list has to match the bindViews signature exactly; one slot near the
        // end gets an explicit null instead of a view.
        controller.bindViews(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, baseLayout,
                filterLayout, dropFiltersImgLayout, dropFiltersImg, colorFilterLayout, colorFilter, colorFilterImage,
                reminderFilterLayout, reminderFilter, reminderFilterImage, searchBtnLayout, searchBtnFromFilters,
                searchLayout, searchBtn, searchEditLayout, searchText, searchProgress, searchBtnDefaultLayout, searchBtnDefault,
                searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn,
                searchCloseLayout, searchClose, noMarksScrollView, noMarksTotalLayout, noMarksCaptionTopLayout,
                noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText, noMarksAddMarkLayout, noMarksAddMarkAddText,
                noMarksDummyBottomLayout, noMarksCaptionTextInvisible, listViewLayout, listViewUpFolderLayout,
                listViewCopyCutLayout, listView, sendMarkPanel, dummySpinner, flagButton, reminderButton, markTextLayout, markText, menuImg, btnSendLayout, btnSend,
                sendMarkPanelReminderText, sendAttachmentsScrollView, sendAttachmentsPanel, null, addMarkImg, preloaderLayout, preloaderImageView,
                favoriteLayout, favoriteImg);

        // Set only after the controller exists and has its views, so the early return at the top
        // never skips binding for a root view that was left unbound.
        viewBound = true;

    }

    /**
     * Forwards to the controller; before initViews has run it only logs.
     */
    public void showCreateFolderDialog() {
        if (controller != null) {
            controller.showCreateFolderDialog();
        } else {
            Logger.logNullObject("elementMarksRepresentationController", "showCreateFolderDialog");
        }
    }



    /**
     * super.onPause runs before the controller's pause, and the later lifecycle hooks keep the
     * same order.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (controller != null) {
            controller.onPause();
        } else {
            Logger.logNullObject("elementMarksRepresentationController", "onPause");
        }
    }

    /**
     * All permission results are forwarded unfiltered; the controller checks the request code,
     * including the 15 used above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.logNullObject("elementMarksRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            controller.onResume();
        } else {
            Logger.logNullObject("elementMarksRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            controller.onStart();
        } else {
            Logger.logNullObject("elementMarksRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            controller.onStop();
        } else {
            Logger.logNullObject("elementMarksRepresentationController", "onStop");
        }
    }

    @Override
    public void onKeyboardHidden(int rotation) {
        super.onKeyboardHidden(rotation);
    }

    /**
     * Saves only the element key and folder id; reminder and search settings are not written here.
     * Any exception while building or storing them is discarded, so this method does not throw
     * from these steps.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        try {
            BundleUtils.putString(outState, "bundle_param_element", Element.buildKey(ownerId, elementId));
            // getFolderId reads from the controller and gives -1 when none exists, so that value
            // is what gets saved before binding.
            BundleUtils.putInt(outState, "marks_folder_id", getFolderId());
        } catch (Exception e) {}
    }


    @Override
    protected void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // An empty default is used unless both ids are valid. The found flag below, not this
        // default, decides whether anything changes.
        String defElementKeystring = "";
        if (elementId >= 0 && ownerId >= 0) {
            defElementKeystring = Element.buildKey(ownerId, elementId);
        }
        BundleUtils.BundleValue elementValue = BundleUtils.find(savedInstanceState, "bundle_param_element", defElementKeystring);
        if (elementValue != null) {
            // Only a key actually present in the bundle overwrites the ids. The controller's
            // public fields are updated too, so getScreenName, which reads the controller, stays
            // in step with the fragment.
            if (elementValue.found) {
                Logger.MessageKey messageKey = Element.parseKey(elementValue.stringValue);
                ownerId = messageKey.first;
                elementId = messageKey.second;
                // обновим id у контроллера заметок
                if (controller != null) {
                    controller.ownerId = ownerId;
                    controller.elementId = elementId;
                }
            }
        }

        // пытаемся открыть напоминание
        BundleUtils.BundleValue reminderValue = BundleUtils.find(savedInstanceState, "marks_try_open_reminder", false);
        if (reminderValue != null) {
            if (reminderValue.found) {
                boolean tryOpenReminder = reminderValue.booleanValue;
                if (controller != null) {
                    controller.setTryOpenReminder(tryOpenReminder);
                }
            }
        }


        // строка поиска заметок
        BundleUtils.BundleValue searchValue = BundleUtils.find(savedInstanceState, "marks_search_string", "");
        if (searchValue != null) {
            if (searchValue.found) {
                String searchString = searchValue.stringValue;

                if (controller != null) {
                    controller.setSearchString(searchString);
                }
            }
        }

        // папка
        BundleUtils.BundleValue folderValue = BundleUtils.find(savedInstanceState, "marks_folder_id", folderId);
        if (folderValue != null) {
            if (folderValue.found) {
                // This local shadows the field, hence the explicit this.folderId assignment.
                int folderId = folderValue.intValue;
                this.folderId = folderId;

                if (controller != null) {
                    controller.folderId = folderId;
                }
            }
        }
    }

    /**
     * Uses the controller's ids rather than the fragment's; for owner 5 and element 12 the result
     * is "5:12=marks". With no controller it logs and returns an empty string.
     */
    @Override
    public String getScreenName() {
        if (controller != null) {
            return marksKey(controller.ownerId, controller.elementId);
        }

        Logger.logNullObject("elementMarksRepresentationController", "getActivityInfoForLast");
        return "";
    }

    @Override
    public String getLogName() {
        // The ids are formatted with %d, so an unset element shows as "element=-1:-1".
        return String.format("OneElementMarksFragment>%s", String.format("element=%d:%d", ownerId, elementId));
    }

    /**
     * The controller gets the first chance to consume back; only when it declines, or is missing,
     * does the base class handle it.
     */
    @Override
    public boolean handleBackPressed() {
        if (controller != null) {
            if (controller.handleBackPressed()) {
                return true;
            }
        } else {
            Logger.logNullObject("elementMarksRepresentationController", "handleBackPressed");
        }
        return super.handleBackPressed();
    }

    /**
     * The controller's answer is returned directly; with no controller the message is reported as
     * unhandled by returning false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (controller != null) {
            return controller.handleMessage(msg);
        }

        Logger.logNullObject("elementMarksRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner call runs first, and its return value becomes the second argument of the outer
        // call.
        Logger.logTiming("OEMF.onActivityCreated<", Logger.logTiming("OEMF.onActivityCreated>", 0L));
    }

    /**
     * super runs first, then the controller receives the same request and result codes unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logNullObject("elementMarksRepresentationController", "onActivityResult");
        }
    }


    /**
     * Passes the colour on so the controller can adjust its filters and let marks of that colour
     * be seen. Without a controller it only logs.
     */
    public void setMarkVisibilityFilter(int color) {
        if (controller != null) {
            controller.changeFiltersForMarkToBeVisible(color);
        } else {
            Logger.logNullObject("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Unlike the other forwarders, a missing controller is ignored here without a log.
     */
    @Override
    public void onActiveChanged(boolean active) {
        if (controller != null) {
            controller.onActiveChanged(active);
        }
    }

    /**
     * The root view is inflated only once. Later calls reuse it and just invalidate it, so
     * initViews, and with it the controller creation, happens only when a new root view is
     * created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getRootView() == null) {
            View rootView = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            viewBound = false;
            setRootView(rootView);
            initViews(rootView, savedInstanceState);
        } else {
            invalidateView();
        }
        return getRootView();
    }

    /**
     * Returns -1 when no controller exists, the same value the fragment uses for an unset folder.
     */
    public int getFolderId() {
        if (controller != null) {
            return controller.getFolderId();
        }

        return -1;
    }
}
