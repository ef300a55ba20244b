/*
 * Sends a log report when the dialog's report link is tapped, tagged with the screen name and the
 * error text DialogActivity passed in. LogReporter.send gets a show and a hide runnable built on
 * this listener, which switch its link and progress layout.
 */
package ru.talvovan.app_288000036641;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import util.StringUtils;

import common.LogReporter;

class SendLogsClickListener implements View.OnClickListener {

    final AppCompatActivity activity;

    final String message;

    final TextView logsView;

    final RelativeLayout logsLayout;

    SendLogsClickListener(final AppCompatActivity activity,
                          final String message,
                          final TextView logsView,
                          final RelativeLayout logsLayout) {
        this.activity = activity;
        this.message = message;
        this.logsView = logsView;
        this.logsLayout = logsLayout;
    }

    @Override
    public void onClick(View v) {

        String screenName = "no_info";
        try {
            // A failed cast, or a null activity whose toString throws, leaves screenName as
            // no_info; details take the form screen>error_dlg:message.
            final BaseActivity baseActivity = (BaseActivity) activity;
            screenName = (baseActivity != null) ? baseActivity.getScreenName() : activity.toString();
        } catch (Exception e) {
        }
        String details = String.format("%s>error_dlg:%s", screenName, (StringUtils.orDefault(message, "(null)")));
        LogReporter.send(activity, details, "отчета", false, new SendLogsShowRunnable(this), new SendLogsHideRunnable(this));
    }
}
