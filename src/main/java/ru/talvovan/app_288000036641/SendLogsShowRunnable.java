/*
 * Hides the report link and shows its progress layout, using the owner listener's views.
 */
package ru.talvovan.app_288000036641;

class SendLogsShowRunnable implements Runnable {

    final SendLogsClickListener owner;

    SendLogsShowRunnable(final SendLogsClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DialogActivity.setSendLogsVisibility(true, owner.logsView, owner.logsLayout);
    }
}
