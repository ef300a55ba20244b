/*
 * Shows a WebDAV file listing for a user, organization department or top folder, leaving all list
 * behavior to a PublicFilesPresenter. Arguments come from newInstance or from a saved state
 * bundle. initViews reads them and derives the element, folder mode, URL chain and title. It then
 * creates the presenter and binds the layout's views to it. Resume, pause, stop, configuration,
 * back and message events are forwarded to the presenter when it exists. saveState writes the
 * presenter's navigation state under the same keys initViews reads, so a recreated fragment can
 * resume at the saved folder.
 */
package app.marks.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import account.AccountUtils;

import app.about.ElementTabsController;
import app.about.PublicFilesPresenter;

import app.forum.adapter.MessageTabs;

import app.ui.AppState;
import app.ui.BundleUtils;
import app.ui.UrlBuilder;

import contacts.Element;
import contacts.ElementFactory;
import contacts.ElementKinds;

import logging.CurrentUser;
import app.ui.Logger;

import ru.talvovan.app_288000036641.R;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Stack;

public class OtherUserPublicFilesFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Parent view group captured when the view is first inflated.
     */
    private ViewGroup container = null; // родительский контейнер (от Activity)
    /**
     * initViews returns at once while this is true; onCreateView resets it before each fresh
     * inflate.
     */
    private boolean initialized = false;

    /**
     * Filled from the element key in initViews; both are -1 until then and stay -1 when no bundle
     * is available.
     */
    private int elementType, elementId;

    // презентер списка файлов
    public PublicFilesPresenter presenter;

    public OtherUserPublicFilesFragment() {
        super();
    }

    /**
     * Packs the tab parameters into the argument bundle as strings, with the folder mode as its
     * decimal string. The element info is added only when present. With null args an empty bundle
     * is attached.
     */
    public static OtherUserPublicFilesFragment newInstance(
            MessageTabs.TabParams args
            , int userFoldersMode // режим папок пользователя
    ) {
        Bundle bundle = new Bundle();

        if (args != null) {
            bundle.putString("bundle_param_element", args.key);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userFoldersMode));
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", args.startUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", args.currentUrl);
            bundle.putString("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", args.topParentUrl);
            if (args.elementInfo != null)
                bundle.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.toRef(args.elementInfo));
        }

        OtherUserPublicFilesFragment f = new OtherUserPublicFilesFragment();
        f.setArguments(bundle);

        return f;
    }

    /**
     * Type 2 is a user: the current user gets "my files", mode 3 gets that user's files, and any
     * other mode gets files shared with them. Other types get "files of" plus a qualifier.
     * Organizations are called organization or community, type 1 is an organization, and type 10
     * or a group whose group_in_org_type is "отдел" in any letter case is a department. Anything
     * else gets no qualifier.
     */
    public static String buildTitle(int elementId, int elementType, int userFoldersMode) {
        String o;
        boolean iAmUser = elementType == 2;
        Element element;
        if (iAmUser) {
            if (elementId == CurrentUser.getId())
                o = "Мои файлы";
            else {
                element = ElementFactory.getElement(elementId, 2);
                String oname = ElementTabsController.getElementTitle(element);
                if (userFoldersMode == 3)
                    o = String.format("Файлы \"%s\"", oname);
                else
                    o = String.format("Общие файлы с \"%s\"", oname);
            }
        } else {
            element = ElementFactory.getElement(elementId, elementType);
            String oname = ElementTabsController.getElementTitle(element);
            boolean isOrg = ElementKinds.isOrganization(element);
            String oversion;
            if (isOrg) {
                // Organizations are named communities when the account is a community or in
                // all-groups mode.
                if (AccountUtils.isCommunity() || AccountUtils.isAllGroupsMode())
                    oversion = "сообщества ";
                else
                    oversion = "организации ";
            } else if (elementType == 1)
                oversion = "организации ";
            else if (elementType == 10 || element.getString("group_in_org_type", "").toLowerCase().equals("отдел"))
                oversion = "отдела ";
            else
                oversion = "";
            o = String.format("Файлы %s\"%s\"", oversion, oname);
        }

        return o;
    }

    /**
     * Returns the WebDAV URLs from the first folder down to the element's folder, one per path
     * segment. It returns null when WebDAV is off, there is no session, or the element is not a
     * user, the top folder or an organization department.
     */
    public static ArrayList<String> buildPathList(int elementId, int elementType, int userFoldersMode) {
        if (!AppState.isWebdavEnabled())
            return null;

        AppState.SessionInfo si = AppState.getSession();
        if (si == null) return null;

        UrlBuilder.Builder ub = new UrlBuilder.Builder();
        ub.setServerUrl(si.getServerUrl());

        // строим список путей, а по нему список url-ов для получения по webdav
        boolean iAmUser = elementType == 2;
        String iurl;
        ArrayList<String> pathList = new ArrayList<>();
        if (iAmUser) {
            pathList.add(AppState.getUsersFolder());

            // The current user, or any user in mode 3, opens the single folder named by the user's
            // id.
            if (elementId == CurrentUser.getId() || userFoldersMode == 3) {
                iurl = String.valueOf(elementId);

                pathList.add(iurl);
            } else { // Общие с пользователем: папка "{меньший id}c", затем "{больший id}"
                int owner1, owner2;
                String fn1, fn2;
                // The smaller id gets a "c" suffix and comes first. For current user 7 and element
                // 12 the segments are users folder, "7c", "12". For current user 12 and element 7
                // the order is the same, so both sides reach one shared folder.
                if (CurrentUser.getId() > elementId) {
                    owner1 = elementId;
                    owner2 = CurrentUser.getId();
                } else {
                    owner1 = CurrentUser.getId();
                    owner2 = elementId;
                }
                fn1 = String.format("%dc", owner1);
                fn2 = String.format("%d", owner2);

                pathList.add(fn1);
                pathList.add(fn2);
            }
        } else if (ElementKinds.isTopFolder(elementType, elementId)) {
            iurl = AppState.getTopFolder();

            pathList.add(iurl);
        } else {
            Element element = ElementFactory.getElement(elementId, elementType);
            // Non-user, non-top elements get a path only when they are organizations that are also
            // departments (type 10 or group_in_org_type "отдел"); otherwise null is returned and
            // initViews has no derived start URL.
            boolean isOrg = element.getBoolean(ElementKinds.getOrganizationKey(), false);
            if (!isOrg)
                return null;

            boolean isOtdel = elementType == 10 || element.getString("group_in_org_type", "").toLowerCase().equals("отдел");

            if (!isOtdel)
                return null;

            iurl = AppState.getGroupsFolder();
            pathList.add(iurl);
            pathList.add(String.format("%s", String.valueOf(elementId)));
        }

        // The same builder gets each segment in turn and is built after every addition, so each
        // entry is built from one more segment than the one before; initViews takes the last entry
        // as the start URL.
        ArrayList<String> urlList = new ArrayList<>();
        for (int k = 0; k < pathList.size(); k++) {
            ub.addPath(pathList.get(k));
            String ou = ub.build(ub);
            urlList.add(ou);
        }

        return urlList;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (presenter != null) {
            presenter.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (presenter != null) {
            presenter.onStop();
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (presenter != null) {
            presenter.onConfigurationChanged();
        }
    }

    /**
     * Snapshots the presenter's navigation state. Without a presenter the URLs are written through
     * orDefault with an empty default, history from a null stack, and mode 0.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null)
            return;

        String topParentUrl = null;
        String startUrl = null, currentUrl = null;
        Stack<String> pagesHistory = null;
        int userFoldersMode = 0;
        // -1 means no info element; its key is written only when both parts are positive.
        int infoOwnerId = -1, infoElementType = -1;

        if (presenter != null) {
            startUrl = presenter.startUrl;
            currentUrl = presenter.currentUrl;
            topParentUrl = presenter.topParentUrl;
            pagesHistory = presenter.pagesHistory;
            userFoldersMode = presenter.userFoldersMode;
            infoOwnerId = presenter.infoElementId;
            infoElementType = presenter.infoElementType;
        }

        // An exception from any write is swallowed, so the bundle may hold only the values written
        // before it.
        try {
            BundleUtils.putString(outState, "bundle_param_element", Element.buildKey(elementType, elementId));
            // Read back with StringUtils.parseStack in initViews.
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", StringUtils.joinStack(pagesHistory));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", StringUtils.orDefault(topParentUrl, ""));
            BundleUtils.putInt(outState, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", userFoldersMode);
            if (infoOwnerId > 0 && infoElementType > 0)
                BundleUtils.putString(outState, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.buildKey(infoElementType, infoOwnerId));
        } catch (Exception ex) {
        }
    }

    @Override
    public String getLogName() {
        return String.format("OtherUserPublicFilesFragment>%s", Element.buildKey(elementType, elementId));
    }

    @Override
    public boolean handleBackPressed() {
        // Returns false when there is no presenter or the presenter does not consume the press.
        boolean result = false;
        if (presenter != null)
            result = presenter.handleBackPressed();

        return result;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The presenter sees the message first; anything it does not handle falls through to
        // BaseFragment.
        boolean isHandled = false;
        if (presenter != null)
            isHandled = presenter.handleMessage(msg);
        if (isHandled)
            return true;
        return super.handleMessage(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long startTime = Logger.logTiming("OUPFF.onCreateView>", 0);
        // Inflates and initializes only when no root view is kept. Later calls reuse the kept view
        // and just invalidate it, so initViews and the presenter are not rebuilt.
        if (getRootView() == null) {
            this.container = container;

            View view = inflater.inflate(R.layout.activity_webdav_public_files_layout, container, false);
            initialized = false;

            setRootView(view);

            initViews(view, savedInstanceState);
        } else {
            invalidateView();
        }

        Logger.logTiming("OUMF.onCreateView<", startTime);

        return getRootView();
    }

    /**
     * Forwards an item change to the presenter; calls before initViews has created it are ignored.
     */
    public void updateItem(int ownerId, String path, String fileName, String ourl, Element element) {
        if (presenter != null) {
            presenter.updateItem(ownerId, path, fileName, ourl, element);
        }
    }


    // метод инициализation'а параметров для взаимодействия с пользователем
    public void initViews(View view, Bundle savedInstanceState) {
        if (initialized)
            return;

        if (view == null)
            return;

        // -1 marks an unknown element until the bundle supplies a key.
        elementType = elementId = -1;
        String startUrl = null, currentUrl = null, topParentUrl = null;
        Stack<String> pagesHistory = null;
        int userFoldersMode = 0;

        ArrayList<String> pathList = null;

        // Each URL stays null unless its key is present, so the fallbacks after this block can
        // fill it.
        Bundle bundle = resolveArguments(savedInstanceState);
        if (bundle != null) {
            String data = BundleUtils.getString(bundle, "bundle_param_element", "");
            Logger.MessageKey imk = Element.parseKey(data);

            // The key's first number carries the element type and the second the id, matching
            // Element.buildKey(elementType, elementId) in saveState.
            elementType = imk.first;
            elementId = imk.second;

            String defaultNotNullString = null;
            // A null default keeps an absent key apart from a stored value.
            String fileName = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", defaultNotNullString);
            if (fileName != null)
                startUrl = fileName;

            defaultNotNullString = null;
            fileName = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", defaultNotNullString);
            if (fileName != null)
                currentUrl = fileName;

            defaultNotNullString = null;
            fileName = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", defaultNotNullString);
            if (fileName != null)
                topParentUrl = fileName;

            defaultNotNullString = null;
            fileName = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_PAGES_HISTORY", defaultNotNullString);
            pagesHistory = StringUtils.parseStack(fileName);

            int defaultInt = 0;
            userFoldersMode = BundleUtils.getInt(bundle, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", defaultInt);
        }

        // Opening one's own user element forces mode 1 and overrides any stored mode.
        if (elementType == 2 && elementId == CurrentUser.getId())
            userFoldersMode = 1;

        pathList = buildPathList(elementId, elementType, userFoldersMode);

        // Without a stored start URL the deepest derived folder is used. Current and top-parent
        // URLs then default to the start URL, so a fresh open starts there with it as top parent.
        if (startUrl == null && pathList != null && pathList.size() > 0)
            startUrl = pathList.get(pathList.size() - 1);

        if (currentUrl == null)
            currentUrl = startUrl;

        if (topParentUrl == null)
            topParentUrl = startUrl;

        // The title uses the final mode, so one's own files always get the "my files" caption.
        String otitle = buildTitle(elementId, elementType, userFoldersMode);

        // раздел UI, определение параметров для взаимодействия с пользователем
        LinearLayout totalLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListTotalLayout);

        LinearLayout listViewLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout upFolderLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout copyMoveLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);

        // списковая чать страницы
        ListView listView = (ListView) view.findViewById(R.id.webdavPublicFilesListView);
        LinearLayout noItemsLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView) view.findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView currentTabCaptionText = (TextView) view.findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView menuButton = (ImageView) view.findViewById(R.id.webdavPublicFilesMenuBtn);

        LinearLayout noFilesLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionTextLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noFilesCaptionText = (TextView) view.findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout uploadFileImgLayout = (RelativeLayout) view.findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadFileImg = (ImageView) view.findViewById(R.id.webdavPublicFilesUploadFileImg);

        // анимационная часть страницы
        LinearLayout preloaderLayout = (LinearLayout) view.findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView preloaderImageView = view.findViewById(R.id.webdavPublicFilesPreloaderImageView);

        // Built after the title and URLs are settled, replacing any earlier presenter. bindViews
        // then hands it every view it drives, from the list and empty-state panels to the
        // preloader.
        presenter = new PublicFilesPresenter(getMainActivity(), otitle, startUrl, currentUrl, pagesHistory, topParentUrl, pathList, elementId, elementType, userFoldersMode);
        presenter.bindViews(totalLayout, listViewLayout, upFolderLayout, copyMoveLayout, listView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionText, currentTabCaptionText, menuButton,
                noFilesLayout, noFilesCaptionTextLayout, noFilesCaptionText, uploadFileImgLayout, uploadFileImg
                , preloaderLayout, preloaderImageView
        );
    }
}
