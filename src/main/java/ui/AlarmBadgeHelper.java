package ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;

import app.forum.adapter.TabBadge;
import app.ui.AnimationManager;
import app.ui.ResourceUtils;
import contacts.Element;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.utils.Alarmer;

/**
 * The reminders bar of the contact list: shown while reminders are pending (Alarmer keeps them),
 * with their count in a blinking badge; a tap opens the nearest reminder.
 */
public class AlarmBadgeHelper {

	/**
	 * Fills the bar and returns the badge to pass back next time (a new one when badge is null).
	 * With an owner element only that element's reminders count; with null, all of them.
	 */
	public static TabBadge bind(Fragment fragment, Element owner, LinearLayout layout, ImageView image, TextView caption,
			TabBadge badge, RelativeLayout badgeLayout, TextView countText, View.OnClickListener onClick) {
		if (badge == null) {
			badge = new TabBadge();
		}
		badge.container = badgeLayout;
		badge.countText = countText;
		badge.tag = "CLA.ALARMS_ICON_TAG";
		badge.element = owner;
		if (fragment.getActivity() instanceof BaseActivity) {
			badge.activity = (BaseActivity) fragment.getActivity();
		}
		if (layout == null || image == null || caption == null || badgeLayout == null || countText == null) {
			return badge;
		}

		int count = countPending(fragment.getActivity(), owner);
		boolean show = count > 0;
		image.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_alarm"));
		caption.setText("Напоминания");
		countText.setText(String.valueOf(count));
		AnimationManager.updateTarget(AnimationManager.BADGE, badge, show, "contactListAlarmsCount", fragment);
		AnimationManager.updateTarget(AnimationManager.ALARM, image, show, "contactListAlarmsIcon", fragment);
		if (!show) {
			badgeLayout.setVisibility(View.GONE);
		}
		layout.setVisibility(show ? View.VISIBLE : View.GONE);
		layout.setOnClickListener(onClick);
		image.setOnClickListener(onClick);
		caption.setOnClickListener(onClick);
		badgeLayout.setOnClickListener(onClick);
		return badge;
	}

	/** Opens the reminder that comes first; nothing when none is pending. */
	public static void openAlarms(Fragment fragment) {
		Context ctx = fragment.getActivity();
		if (ctx == null) {
			return;
		}
		String first = null;
		long firstTime = Long.MAX_VALUE;
		for (Map.Entry<String, ?> e : pending(ctx).entrySet()) {
			long time = (Long) e.getValue();
			if (time > System.currentTimeMillis() && time < firstTime) {
				firstTime = time;
				first = e.getKey();
			}
		}
		if (first == null) {
			return;
		}
		Intent intent = Alarmer.openIntent(ctx, first);
		if (intent != null) {
			ctx.startActivity(intent);
		}
	}

	private static Map<String, ?> pending(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(Alarmer.PREFS, Context.MODE_PRIVATE);
		return prefs.getAll();
	}

	/** Reminders still to come, of the owner ("type:id" keys) or of all objects. */
	private static int countPending(Context ctx, Element owner) {
		if (ctx == null) {
			return 0;
		}
		String ownerKey = owner != null ? owner.getType() + ":" + owner.getId() : null;
		int count = 0;
		long now = System.currentTimeMillis();
		for (Map.Entry<String, ?> e : pending(ctx).entrySet()) {
			if ((Long) e.getValue() > now && (ownerKey == null || ownerKey.equals(e.getKey()))) {
				count++;
			}
		}
		return count;
	}
}
