/*
 * Shows the report link again and hides its progress layout, using the owner listener's views.
 */
package ru.talvovan.app_288000036641;

class SendLogsHideRunnable implements Runnable {

    final SendLogsClickListener owner;

    SendLogsHideRunnable(final SendLogsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DialogActivity.setSendLogsVisibility(false, owner.logsView, owner.logsLayout);
    }
}
