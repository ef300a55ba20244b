/*
 * Reads the user id from the "bundle_param_element" key, builds a scrolling vertical column once,
 * and fills it through fill from the element ElementFactory holds for that id. fill empties the
 * column and adds every row again. It runs on creation, on each resume and on each ElementSync
 * change message, so the page always shows the element as it stands at that moment. The row
 * helpers write into the shared content column, so they must only run after onCreateView has set
 * it.
 */
package app.marks.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.forum.adapter.MessageTabs;
import app.ui.BundleUtils;
import app.ui.Logger;
import app.ui.ViewUtils;
import contacts.BaseContact;
import contacts.Element;
import contacts.ElementFactory;
import logging.CurrentUser;
import logging.ElementSync;
import util.StringUtils;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.OtherUserActivity;
import ru.talvovan.app_288000036641.R;

/**
 * A user's information on the user's screen: avatar, name, status, public note, department and
 * whether the user is in the contacts, with buttons to the messages with the user and to the
 * user's marks (the pages of the user's screen), and the departments and channels the user is in,
 * each opening its own screen. Drawn again when a shown element changes (message 3).
 */
public class InfoFragment extends BaseFragment {

	/**
	 * Stays -1 until a key of type 2 is read; fill treats any id of 0 or below as no user.
	 */
	private int userId = -1;
	private LinearLayout content;

	public static InfoFragment newInstance(MessageTabs.TabParams params) {
		Bundle args = new Bundle();
		if (params != null) {
			args.putString("bundle_param_element", params.key);
		}
		InfoFragment f = new InfoFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The first view is kept and returned again, so the rows are not built a second time when
		// the view is recreated.
		if (getRootView() != null) {
			invalidateView();
			return getRootView();
		}
		Bundle args = resolveArguments(savedInstanceState);
		Logger.MessageKey key = Element.parseKey(args != null ? BundleUtils.getString(args, "bundle_param_element", "") : "");
		// Only a key whose first part is 2 gives a user; any other type, or no key at all, leaves
		// -1 and the page shows the not-found line.
		userId = key != null && key.first == 2 ? key.second : -1;
		ScrollView root = new ScrollView(getMainActivity());
		content = new LinearLayout(getMainActivity());
		content.setOrientation(LinearLayout.VERTICAL);
		int pad = ViewUtils.dpToPx(12f, getMainActivity());
		content.setPadding(pad, pad, pad, pad);
		root.addView(content);
		setRootView(root);
		fill();
		return root;
	}

	/** Shows the user as known now. */
	private void fill() {
		if (content == null) {
			return;
		}
		content.removeAllViews();
		Element e = userId > 0 ? ElementFactory.getElement(userId, 2) : null;
		// The instanceof check covers both a missing element and one that is not a contact.
		if (!(e instanceof BaseContact)) {
			addLine("Пользователь не найден", false);
			return;
		}
		BaseContact user = (BaseContact) e;
		ImageView avatar = new ImageView(getMainActivity());
		avatar.setImageDrawable(Element.getIcon(user));
		int size = ViewUtils.dpToPx(96f, getMainActivity());
		content.addView(avatar, new LinearLayout.LayoutParams(size, size));
		addLine(user.getName(), true);
		addLine(user.getStatus().text, false);
		if (user.hasMessage()) {
			addLine(String.format("«%s» (%s)", user.message.text, StringUtils.formatDate(user.message.date)), false);
		}
		if (user.parent != null) {
			ElementSync.touch(user.parent);
			addLine("Отдел: " + user.parent.getName(), false);
		}
		// The contacts line is left out on the current user's own page.
		if (user.getId() != CurrentUser.getId()) {
			addLine(user.isInContacts() ? "В ваших контактах" : "Нет в ваших контактах", false);
		}
		addButton("Написать сообщение", R.string.action_messages_with_user);
		addButton("Пометки", R.string.action_marks_with_user);
		// Uses ElementInfoFragment's tree listing, which adds nothing when the user holds no
		// children.
		ElementInfoFragment.addChildren(content, getMainActivity(), user, "Отделы и каналы");
	}

	/** An element shown here changed: the page is drawn again. */
	@Override
	public boolean handleMessage(Message message) {
		// The page is redrawn only while the fragment is attached and has its column; the message
		// still goes on to the base handler.
		if (message.what == ElementSync.MESSAGE_CHANGED && content != null && isAdded()) {
			fill();
		}
		return super.handleMessage(message);
	}

	private TextView addLine(String text, boolean title) {
		TextView v = new TextView(getMainActivity());
		ViewUtils.applyBaseStyle(v);
		if (title) {
			v.setTypeface(v.getTypeface(), Typeface.BOLD);
		}
		v.setText(text);
		// A null or empty text hides the row, so an empty status leaves no gap, yet the row is
		// still added and returned.
		v.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		content.addView(v);
		return v;
	}

	/** A button to a page of the user's screen, given by the page's tab caption. */
	private void addButton(String caption, final int pageCaption) {
		// The button is a bold line with 8 dp of vertical padding, which addLine itself does not
		// add.
		TextView b = addLine(caption, true);
		int pad = ViewUtils.dpToPx(8f, getMainActivity());
		b.setPadding(0, pad, 0, pad);
		b.setOnClickListener(v -> {
			BaseActivity host = getMainActivity();
			// On the user's screen with its tabs, the page is switched by its tab caption.
			// Elsewhere the profile opens at page 0 for the messages caption and at page 3 for any
			// other caption.
			if (host instanceof OtherUserActivity && ((OtherUserActivity) host).tabs != null) {
				((OtherUserActivity) host).tabs.launchFragment(StringUtils.getString(host, pageCaption), null, false);
			} else {
				BaseActivity.openUserProfile(host, userId, pageCaption == R.string.action_messages_with_user ? 0 : 3);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		fill();
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState != null) {
			// Saved as a type-2 key so that onCreateView reads it back as the same user; an id of
			// -1 is saved as it is.
			BundleUtils.putString(outState, "bundle_param_element", Element.buildKey(2, userId));
		}
	}

	@Override
	public String getScreenName() {
		return String.format("2:%d=info", userId);
	}

	@Override
	public String getLogName() {
		return String.format("InfoFragment>user=%d", userId);
	}
}
