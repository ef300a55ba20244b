/*
 * Hosts a screen whose views, a list, a delete-all row and an empty-state caption, are found in
 * onCreate and handed to a DownloadedFilesController. Start, resume and message callbacks are then
 * forwarded to that controller after the base class.
 */
package ru.talvovan.app_288000036641;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.DownloadedFilesController;

import app.ui.Logger;

import util.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Null until onCreate; each forwarding method checks it first.
     */
    private DownloadedFilesController downloadedFilesController = null;

    /**
     * Sets the title from the downloaded-files caption string on every invalidation, then
     * refreshes the bar.
     */
    @Override
    public void invalidateActionBar()
    {
        super.invalidateActionBar();

        setActionBarTitle(StringUtils.getString(this, R.string.web_dav_downloaded_files_caption));

        refreshActionBar();
    }

    /**
     * The base class gets the message first, and the controller gets the rest; false is returned
     * when neither consumes it.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (super.handleMessage(msg))
        {
            return true;
        }

        if (downloadedFilesController != null)
            return downloadedFilesController.handleMessage(msg);
        else
            Logger.warn("elementRepresentationController", "element.handleMessage");

        return false;
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);

        setContentView(inflater.inflate(R.layout.activity_webdav_downloaded_files_layout, null));

        LinearLayout totalLayout = null;
        LinearLayout listViewLayout = null;
        LinearLayout deleteAllFilesLayout = null;
        TextView deleteAllFilesCaption = null;
        ListView dldFilesListView = null;
        LinearLayout noItemsLayout = null;
        LinearLayout noItemsCaptionLayout = null;
        TextView noItemsCaptionText = null;

        totalLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesTotalLayout);
        listViewLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesListViewLayout);
        deleteAllFilesLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        deleteAllFilesCaption = (TextView)findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);
        dldFilesListView = (ListView)findViewById(R.id.webdavDownloadedFilesListView);
        noItemsLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesNoItemsLayout);
        noItemsCaptionLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        noItemsCaptionText = (TextView)findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        // The controller is built with this activity and given the views as found, without null
        // checks here.
        downloadedFilesController = new DownloadedFilesController(this);
        downloadedFilesController.bindViews(totalLayout, listViewLayout, deleteAllFilesLayout, deleteAllFilesCaption,
                dldFilesListView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionText);
    }

    /**
     * Forwards resume to the controller after the base class has run.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (downloadedFilesController != null)
            downloadedFilesController.onResume();
    }

    /**
     * Forwards start to the controller after the base class has run.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (downloadedFilesController != null)
            downloadedFilesController.onStart();
    }

    @Override
    public String getDebugTag()
    {
        return "WebDavDownloadedFilesActivity>main";
    }
}
