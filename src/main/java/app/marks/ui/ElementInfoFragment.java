package app.marks.ui;

import android.graphics.Typeface;
import android.os.Bundle;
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
import contacts.Element;
import contacts.ElementFactory;

import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.OneElementActivity;

/**
 * An element's information on its screen (a group, a channel, an organisation): avatar, name,
 * description, the element it belongs to and how many members it has, with a button to its
 * channel when it has one.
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
			addLine("Входит в: " + e.parent.getName(), false);
		}
		int members = e.getChildren().size();
		if (members > 0) {
			addLine(String.format("Участников: %d", members), false);
		}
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
