package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import app.about.ThemeColors;
import ru.talvovan.app_288000036641.ApplicationCustom;

/**
 * Drawables, colours and standard sizes.
 * <p>
 * Drawables named in code come as specs, e.g. "@drawable;vmg_empty_scale=2f;vmg_alarm*scaleXY=0.5f|0.5f*ALIGN=TR|offsetx=10%":
 * after "@drawable;" comes the base drawable, then the layers drawn over it, separated by ";".
 * Each item is a drawable resource name, optionally with "_scale=F" or "_scaleXY=X|Y" glued to
 * it, and "*"-separated options: "scale=F", "scaleXY=X|Y" and "ALIGN=TL|TR|BL|BR" followed by
 * "|offsetx=N" and "|offsety=N" (pixels, or "N%" of the base size). The base takes its
 * resource's size times its scale; a layer fills the base times its own scale, centred unless
 * aligned to a corner. A leading "$user_image;" marks specs of pictures standing for users and
 * elements; it doesn't change the picture. A spec that is a plain name loads that resource, and
 * anything else is taken for a picture's file or address (see BitmapLoader). A spec is built once;
 * each caller gets its own drawable over the shared picture, so callers that change its state
 * mutate it first.
 */
public class ResourceUtils {

	/** A width and a height in pixels. */
	public static class Size {
		public final int width;
		public final int height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/** Drawables by spec. */
	private static final HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();

	/** Bitmaps made by toBitmap, by key. */
	private static final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	/** Size in dp of a drawable that has none of its own. */
	private static final float DEFAULT_ICON_DP = 24f;

	private static Context appContext() {
		return ApplicationCustom.getAppContext();
	}

	public static Resources getResources() {
		return appContext().getResources();
	}

	// ---------------------------------------------------------------- drawables

	/** A drawable resource (or a colour resource as a drawable). */
	public static Drawable getDrawable(Context ctx, int id) {
		return ContextCompat.getDrawable(ctx != null ? ctx : appContext(), id);
	}

	/** The drawable a spec describes; never null, an empty picture when nothing is found. */
	public static Drawable loadDrawable(String spec) {
		if (spec == null) {
			spec = "";
		}
		Drawable d;
		synchronized (drawables) {
			d = drawables.get(spec);
		}
		if (d == null) {
			d = build(spec);
			if (d == null) {
				return empty();
			}
			if (d instanceof BitmapDrawable && !isResourceSpec(spec)) {
				// A picture from a file or address is kept by BitmapLoader.
				return d;
			}
			synchronized (drawables) {
				drawables.put(spec, d);
			}
		}
		// Each caller gets its own drawable over the shared picture.
		Drawable.ConstantState state = d.getConstantState();
		return state != null ? state.newDrawable(getResources()) : d;
	}

	private static String stripMarker(String spec) {
		return spec.startsWith("$user_image;") ? spec.substring("$user_image;".length()) : spec;
	}

	/** True for a spec of drawable resources, false for a picture's file or address. */
	private static boolean isResourceSpec(String spec) {
		String s = stripMarker(spec);
		return s.startsWith("@drawable;") || s.matches("[a-z0-9_]+([*_].*)?");
	}

	private static Drawable build(String spec) {
		String s = stripMarker(spec);
		if (s.startsWith("@drawable;")) {
			return compose(s.substring("@drawable;".length()).split(";"));
		}
		if (isResourceSpec(s)) {
			return compose(new String[] { s });
		}
		Bitmap b = BitmapLoader.loadCached(null, s);
		return b != null ? new BitmapDrawable(getResources(), b) : null;
	}

	/** One item of a spec: a resource name with its scale and placement. */
	private static class Item {
		String name;
		float scaleX = 1f;
		float scaleY = 1f;
		String align = null;
		String offsetX = null;
		String offsetY = null;

		boolean isPlain() {
			return scaleX == 1f && scaleY == 1f && align == null;
		}
	}

	private static float parseFloat(String s) {
		s = s.trim();
		if (s.endsWith("f") || s.endsWith("F")) {
			s = s.substring(0, s.length() - 1);
		}
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return 1f;
		}
	}

	private static void applyScale(Item item, String value, boolean xy) {
		if (xy) {
			String[] p = value.split("\\|");
			item.scaleX *= parseFloat(p[0]);
			item.scaleY *= parseFloat(p.length > 1 ? p[1] : p[0]);
		} else {
			float f = parseFloat(value);
			item.scaleX *= f;
			item.scaleY *= f;
		}
	}

	private static Item parseItem(String text) {
		String[] parts = text.split("\\*");
		Item item = new Item();
		String name = parts[0].trim();
		int i = name.indexOf("_scaleXY=");
		if (i >= 0) {
			applyScale(item, name.substring(i + "_scaleXY=".length()), true);
			name = name.substring(0, i);
		} else if ((i = name.indexOf("_scale=")) >= 0) {
			applyScale(item, name.substring(i + "_scale=".length()), false);
			name = name.substring(0, i);
		}
		item.name = name;
		for (int k = 1; k < parts.length; k++) {
			String opt = parts[k].trim();
			if (opt.startsWith("scaleXY=")) {
				applyScale(item, opt.substring("scaleXY=".length()), true);
			} else if (opt.startsWith("scale=")) {
				applyScale(item, opt.substring("scale=".length()), false);
			} else if (opt.startsWith("ALIGN=")) {
				String[] p = opt.substring("ALIGN=".length()).split("\\|");
				item.align = p[0];
				for (int j = 1; j < p.length; j++) {
					if (p[j].startsWith("offsetx=")) {
						item.offsetX = p[j].substring("offsetx=".length());
					} else if (p[j].startsWith("offsety=")) {
						item.offsetY = p[j].substring("offsety=".length());
					}
				}
			}
		}
		return item;
	}

	private static Drawable loadNamed(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		int id = ResourceLookup.getDrawableId(appContext(), name);
		if (id <= 0) {
			return null;
		}
		try {
			return getDrawable(appContext(), id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private static int defaultIconPx() {
		return ViewUtils.dpToPx(DEFAULT_ICON_DP, appContext());
	}

	/** A transparent picture of the default icon size. */
	private static Drawable empty() {
		int side = defaultIconPx();
		Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		return new BitmapDrawable(getResources(), b);
	}

	/** Offset in pixels: "N" pixels or "N%" of the base side. */
	private static int offset(String value, int side) {
		if (value == null || value.length() == 0) {
			return 0;
		}
		if (value.endsWith("%")) {
			return Math.round(parseFloat(value.substring(0, value.length() - 1)) * side / 100f);
		}
		return Math.round(parseFloat(value));
	}

	/** Draws the layers over the base; null when none of the named drawables exists. */
	private static Drawable compose(String[] texts) {
		ArrayList<Item> items = new ArrayList<Item>();
		for (String t : texts) {
			if (t.trim().length() > 0) {
				items.add(parseItem(t));
			}
		}
		if (items.isEmpty()) {
			return null;
		}
		Item base = items.get(0);
		Drawable baseDrawable = loadNamed(base.name);
		if (items.size() == 1 && base.isPlain()) {
			return baseDrawable;
		}
		boolean any = baseDrawable != null;
		int bw = baseDrawable != null && baseDrawable.getIntrinsicWidth() > 0 ? baseDrawable.getIntrinsicWidth() : defaultIconPx();
		int bh = baseDrawable != null && baseDrawable.getIntrinsicHeight() > 0 ? baseDrawable.getIntrinsicHeight() : defaultIconPx();
		int w = Math.max(1, Math.round(bw * base.scaleX));
		int h = Math.max(1, Math.round(bh * base.scaleY));
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (baseDrawable != null) {
			drawAt(canvas, baseDrawable, 0, 0, w, h);
		}
		for (int k = 1; k < items.size(); k++) {
			Item item = items.get(k);
			Drawable d = loadNamed(item.name);
			if (d == null) {
				continue;
			}
			any = true;
			int lw = Math.round(w * item.scaleX);
			int lh = Math.round(h * item.scaleY);
			int left = (w - lw) / 2;
			int top = (h - lh) / 2;
			if (item.align != null) {
				left = item.align.contains("R") ? w - lw : (item.align.contains("L") ? 0 : left);
				top = item.align.contains("B") ? h - lh : (item.align.contains("T") ? 0 : top);
				left += offset(item.offsetX, w);
				top += offset(item.offsetY, h);
			}
			drawAt(canvas, d, left, top, lw, lh);
		}
		return any ? new BitmapDrawable(getResources(), bitmap) : null;
	}

	private static void drawAt(Canvas canvas, Drawable d, int left, int top, int width, int height) {
		Drawable copy = d.getConstantState() != null ? d.getConstantState().newDrawable().mutate() : d;
		copy.setBounds(left, top, left + width, top + height);
		copy.draw(canvas);
	}

	/**
	 * The drawable as a bitmap at its own size (the default icon size when it has none). With
	 * cache, the bitmap is kept under the key and given again for it.
	 */
	public static Bitmap toBitmap(Drawable drawable, String key, boolean cache) {
		boolean useCache = cache && key != null && key.length() > 0;
		if (useCache) {
			synchronized (bitmaps) {
				Bitmap b = bitmaps.get(key);
				if (b != null) {
					return b;
				}
			}
		}
		Bitmap b;
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			b = ((BitmapDrawable) drawable).getBitmap();
		} else {
			int w = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultIconPx();
			int h = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultIconPx();
			b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			if (drawable != null) {
				drawAt(new Canvas(b), drawable, 0, 0, w, h);
			}
		}
		if (useCache) {
			synchronized (bitmaps) {
				bitmaps.put(key, b);
			}
		}
		return b;
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
	}

	// ---------------------------------------------------------------- colours

	public static int getColor(Context ctx, int id) {
		return ContextCompat.getColor(ctx != null ? ctx : appContext(), id);
	}

	/** Colours of icons on the app's coloured panels: white drawn on the panel's own colour. */
	public static ThemeColors getThemeColors() {
		return new ThemeColors(Color.WHITE, Color.TRANSPARENT);
	}

	// ---------------------------------------------------------------- sizes

	/**
	 * The base size of on-screen elements: a square of the action bar's height (56 dp). Icons
	 * are fractions of it, e.g. half for tab icons.
	 */
	public static Size getScreenSize() {
		int side = ViewUtils.dpToPx(56f, appContext());
		return new Size(side, side);
	}

	/** A fraction of the base element size's width (true) or height (false), in pixels. */
	public static float getFraction(float fraction, boolean width) {
		Size s = getScreenSize();
		return fraction * (width ? s.width : s.height);
	}

	/** The real size of the display in pixels. */
	public static Size screenSize() {
		Point p = ScreenUtils.getRealDisplaySize(appContext());
		return new Size(p.x, p.y);
	}

	/** Size of icons and avatars in list rows (48 dp). */
	public static Size getIconSize() {
		int side = ViewUtils.dpToPx(48f, appContext());
		return new Size(side, side);
	}

	/** The box a picture preview (or a picked picture) is scaled down to fit (160 dp). */
	public static Size getPreviewSize() {
		int side = ViewUtils.dpToPx(160f, appContext());
		return new Size(side, side);
	}

	/** The display's density in dots per inch. */
	public static int getDpi() {
		return getResources().getDisplayMetrics().densityDpi;
	}

	/** Pixels per sp of text. */
	public static float getScaledDensity() {
		return getResources().getDisplayMetrics().scaledDensity;
	}
}
