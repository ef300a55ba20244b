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

import java.util.ArrayList;

import app.about.FontSettings;
import app.forum.adapter.MessageTabs;
import app.ui.BundleUtils;
import app.ui.Logger;
import app.ui.ThreadViewBuilder;
import app.ui.ViewUtils;
import contacts.ContactNode;
import contacts.Element;
import contacts.ElementFactory;
import logging.ElementSync;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.OneElementActivity;

/**
 * An element's information on its screen (a group, a channel, an organisation): avatar, name,
 * description, the element it belongs to and how many members it has, with a button to its
 * channel when it has one, and what it holds (an organisation's departments and channels), each
 * opening its own screen. The elements shown are loaded anew when stale (ElementSync), and the
 * page is drawn again when one of them changes (message 3).
 */
public class ElementInfoFragment extends BaseFragment {

	private int elementType = -1;
	private int elementId = -1;
	private LinearLayout content;

	public static ElementInfoFragment newInstance(MessageTabs.TabParams params) {
		Bundle args = new Bundle();
		if (params != null) {
			args.putString("bundle_param_element", params.key);
		}
		ElementInfoFragment f = new ElementInfoFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getRootView() != null) {
			invalidateView();
			return getRootView();
		}
		Bundle args = resolveArguments(savedInstanceState);
		Logger.MessageKey key = Element.parseKey(args != null ? BundleUtils.getString(args, "bundle_param_element", "") : "");
		if (key != null && Element.isValidKey(key)) {
			elementType = key.first;
			elementId = key.second;
		}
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

	/** Shows the element as known now. */
	private void fill() {
		if (content == null) {
			return;
		}
		content.removeAllViews();
		Element e = elementId >= 0 ? ElementFactory.getElement(elementId, elementType) : null;
		if (e == null) {
			addLine("Нет сведений", false);
			return;
		}
		ImageView avatar = new ImageView(getMainActivity());
		avatar.setImageDrawable(Element.getIcon(e));
		int size = ViewUtils.dpToPx(96f, getMainActivity());
		content.addView(avatar, new LinearLayout.LayoutParams(size, size));
		addLine(e.getName(), true);
		addLine(e.getString("description", ""), false);
		if (e.parent != null) {
			ElementSync.touch(e.parent);
			addLine("Входит в: " + e.parent.getName(), false);
		}
		int members = util.StringUtils.parseInt(e.getString("members", ""), e.getChildren().size());
		if (members > 0) {
			addLine(String.format("Участников: %d", members), false);
		}
		addChildren(content, getMainActivity(), e, "Состав");
		if (e.isFeedEnabled()) {
			TextView feed = addLine("Открыть канал", true);
			feed.setOnClickListener(v -> {
				BaseActivity host = getMainActivity();
				if (host instanceof OneElementActivity) {
					((OneElementActivity) host).switchToForumsTab();
				} else {
					BaseActivity.openForum(host, elementId, elementType);
				}
			});
		}
	}

	/**
	 * Lists what the element holds (its children) under a caption, as a tree
	 * (ThreadViewBuilder): the first four shown, the others behind a toggle. A tap opens the
	 * element's own screen. Nothing is added for an element without children.
	 */
	public static void addChildren(LinearLayout content, final BaseActivity activity, Element e, String caption) {
		ArrayList<ContactNode> nodes = new ArrayList<>();
		for (Element child : e.getChildren().getElements()) {
			ElementSync.touch(child);
			nodes.add(new ContactNode(child, null));
		}
		nodes.sort((a, b) -> Element.getNameComparator().compare(a.getElement(), b.getElement()));
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		int count = ThreadViewBuilder.buildMessageList(list, activity, nodes, null, FontSettings.getSecondaryTextSize(),
				FontSettings.getPrimaryTextSize(), ThreadViewBuilder.getScaledDrawableWidth(activity), v -> {
					if (v.getTag() instanceof Element) {
						BaseActivity.openElement(activity, (Element) v.getTag());
					}
				}, 4, caption, null);
		if (count > 0) {
			content.addView(list);
		}
	}

	/** An element shown here changed: the page is drawn again. */
	@Override
	public boolean handleMessage(Message message) {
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
		int pad = ViewUtils.dpToPx(4f, getMainActivity());
		v.setPadding(0, pad, 0, pad);
		v.setText(text);
		v.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		content.addView(v);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		fill();
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState != null) {
			BundleUtils.putString(outState, "bundle_param_element", Element.buildKey(elementType, elementId));
		}
	}

	@Override
	public String getScreenName() {
		return String.format("%d:%d=info", elementType, elementId);
	}

	@Override
	public String getLogName() {
		return String.format("ElementInfoFragment>element=%d:%d", elementType, elementId);
	}
}
