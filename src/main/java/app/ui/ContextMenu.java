package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.talvovan.app_288000036641.R;

/**
 * The app's popup menu: a dark list of entries with an icon and a caption, shown next to the view
 * it was opened from. An entry with a submenu opens the next menu over the current one; any other
 * entry closes all open menus and then runs its listener.
 */
public class ContextMenu {

	/** One entry of the menu. The icon is a drawable spec such as "@drawable;vmg_empty;vmg_pin_white". */
	public static class ContextMenuItem {
		public String icon;
		public String text;
		public View.OnClickListener listener;
		/** A line is drawn above the entry. */
		public boolean separatorBefore = false;
		/** A line is drawn below the entry. */
		public boolean separatorAfter = false;
		/** The entry opens a further menu; the open menus stay while it runs. */
		public boolean hasSubmenu = false;
		/** The entry shows a tick. */
		public boolean checked = false;
		/** The entry is shown dimmed and cannot be pressed. */
		public boolean disabled = false;
		/** The caption is bold. */
		public boolean highlighted = false;

		public ContextMenuItem(String icon, String text, View.OnClickListener listener) {
			this.icon = icon;
			this.text = text;
			this.listener = listener;
		}

		public ContextMenuItem(String icon, String text, boolean separatorBefore, boolean separatorAfter,
				boolean hasSubmenu, boolean checked, boolean disabled, boolean highlighted,
				View.OnClickListener listener) {
			this(icon, text, listener);
			this.separatorBefore = separatorBefore;
			this.separatorAfter = separatorAfter;
			this.hasSubmenu = hasSubmenu;
			this.checked = checked;
			this.disabled = disabled;
			this.highlighted = highlighted;
		}
	}

	/** Where to show the menu: window gravity and the offsets for it. */
	public static class Placement {
		public int gravity = Gravity.NO_GRAVITY;
		public int x = 0;
		public int y = 0;
	}

	/** Decides where a menu of the measured size goes. */
	public interface PositionCallback {
		Placement computePosition(View anchor, int menuW, int menuH, int screenW, int screenH);
	}

	private static final int BACKGROUND = Color.parseColor("#303236");
	private static final int SEPARATOR = Color.parseColor("#5A5D63");

	/** The menus now on screen, the top-level one first. */
	private static final ArrayList<PopupWindow> openMenus = new ArrayList<>();

	/**
	 * Shows the menu at the anchor. screenW and screenH bound it; topOffset and bottomOffset keep
	 * it off bars at the top and bottom. A submenu is shown over the open menu, a top-level menu
	 * replaces all open ones.
	 */
	public static void show(ArrayList<ContextMenuItem> items, Activity activity, View anchor,
			int screenW, int screenH, int topOffset, int bottomOffset, boolean isSubmenu) {
		show(items, activity, anchor, screenW, screenH, topOffset, bottomOffset, isSubmenu, null, null);
	}

	/**
	 * Like the other show, with a listener for the menu's closing and a callback that places the
	 * menu itself (null places it at the anchor).
	 */
	public static void show(ArrayList<ContextMenuItem> items, Activity activity, View anchor,
			int screenW, int screenH, int topOffset, int bottomOffset, boolean isSubmenu,
			PopupWindow.OnDismissListener dismissListener, PositionCallback positionCallback) {
		if (items == null || items.isEmpty() || activity == null || activity.isFinishing()) {
			return;
		}
		if (isSubmenu) {
			while (openMenus.size() > 1) {
				openMenus.remove(openMenus.size() - 1).dismiss();
			}
		} else {
			dismissAll();
		}

		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(BACKGROUND);
		for (int i = 0; i < items.size(); i++) {
			ContextMenuItem item = items.get(i);
			if (item == null) {
				continue;
			}
			if (item.separatorBefore && list.getChildCount() > 0) {
				list.addView(createSeparator(activity));
			}
			list.addView(createRow(activity, item));
			if (item.separatorAfter && i < items.size() - 1) {
				list.addView(createSeparator(activity));
			}
		}
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(list);

		list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int menuW = Math.min(list.getMeasuredWidth(), screenW > 0 ? screenW : list.getMeasuredWidth());
		int menuH = list.getMeasuredHeight();
		int available = screenH - topOffset - bottomOffset;
		if (available <= 0) {
			available = screenH;
		}
		if (available > 0 && menuH > available) {
			menuH = available;
		}

		PopupWindow popup = new PopupWindow(scroll, menuW, menuH, true);
		popup.setBackgroundDrawable(new ColorDrawable(BACKGROUND));
		popup.setOutsideTouchable(true);
		final PopupWindow.OnDismissListener outer = dismissListener;
		final PopupWindow self = popup;
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				openMenus.remove(self);
				if (outer != null) {
					outer.onDismiss();
				}
			}
		});

		Placement placement;
		if (positionCallback != null) {
			placement = positionCallback.computePosition(anchor, menuW, menuH, screenW, screenH);
		} else {
			placement = placeAtAnchor(anchor, menuW, menuH, screenW, screenH, topOffset, bottomOffset, isSubmenu);
		}
		View parent = (anchor != null) ? anchor.getRootView() : activity.getWindow().getDecorView();
		openMenus.add(popup);
		try {
			popup.showAtLocation(parent, placement.gravity, placement.x, placement.y);
		} catch (Exception e) {
			openMenus.remove(popup);
			AppLog.warn("CTXMENU", "show failed: " + e.getMessage());
		}
	}

	/** Closes every open menu. */
	public static void dismissAll() {
		ArrayList<PopupWindow> menus = new ArrayList<>(openMenus);
		openMenus.clear();
		for (int i = menus.size() - 1; i >= 0; i--) {
			menus.get(i).dismiss();
		}
	}

	/**
	 * Below the anchor when there is room, else above it; a submenu starts a quarter into the
	 * anchor's width at its top. The menu is kept between the offsets and on the screen.
	 */
	private static Placement placeAtAnchor(View anchor, int menuW, int menuH, int screenW, int screenH,
			int topOffset, int bottomOffset, boolean isSubmenu) {
		int[] loc = new int[2];
		int anchorW = 0;
		int anchorH = 0;
		if (anchor != null) {
			anchor.getLocationOnScreen(loc);
			anchorW = anchor.getWidth();
			anchorH = anchor.getHeight();
		}
		int x;
		int y;
		if (isSubmenu) {
			x = loc[0] + anchorW / 4;
			y = loc[1];
		} else {
			x = loc[0];
			y = loc[1] + anchorH;
			if (y + menuH > screenH - bottomOffset) {
				y = loc[1] - menuH;
			}
		}
		y = Math.max(topOffset, Math.min(y, screenH - bottomOffset - menuH));
		y = Math.max(0, Math.min(y, screenH - menuH));
		x = Math.max(0, Math.min(x, screenW - menuW));

		Placement p = new Placement();
		p.gravity = Gravity.TOP | Gravity.START;
		p.x = x;
		p.y = y;
		return p;
	}

	private static View createSeparator(Activity activity) {
		View line = new View(activity);
		line.setBackgroundColor(SEPARATOR);
		line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Math.max(1, ViewUtils.dpToPx(1.0f, activity))));
		return line;
	}

	private static View createRow(Activity activity, final ContextMenuItem item) {
		int pad = ViewUtils.dpToPx(10.0f, activity);
		int iconSize = ViewUtils.dpToPx(24.0f, activity);

		LinearLayout row = new LinearLayout(activity);
		row.setId(R.id.contextMenuItemLayoutTotalLayout);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad * 2, pad);
		row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView iconView = new ImageView(activity);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = pad;
		iconView.setLayoutParams(iconParams);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Drawable icon = (item.icon != null) ? ResourceUtils.loadDrawable(item.icon) : null;
		if (icon != null) {
			iconView.setImageDrawable(icon);
		}
		row.addView(iconView);

		TextView caption = new TextView(activity);
		String text = (item.text != null) ? item.text : "";
		if (item.checked) {
			text = text + "  \u2713";
		}
		if (item.hasSubmenu) {
			text = text + "  \u203A";
		}
		caption.setText(text);
		caption.setTextColor(Color.WHITE);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		caption.setSingleLine(true);
		if (item.highlighted) {
			caption.setTypeface(caption.getTypeface(), Typeface.BOLD);
		}
		row.addView(caption);

		if (item.disabled) {
			row.setAlpha(0.4f);
			return row;
		}
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the listener always gets the whole row, whichever part was pressed
				View rowView = (v.getId() == R.id.contextMenuItemLayoutTotalLayout) ? v : (View) v.getParent();
				if (!item.hasSubmenu) {
					dismissAll();
				}
				if (item.listener != null) {
					item.listener.onClick(rowView);
				}
			}
		};
		row.setOnClickListener(click);
		return row;
	}
}
