package app.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.app.Activity;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import app.about.FontSettings;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;

/**
 * Sizes, fonts and text looks of views. Sizes in dp and sp are turned into pixels with the
 * display metrics; text sizes are given in sp unless a name says px. The fonts and the user's
 * text sizes come from FontSettings.
 */
public class ViewUtils {

	/** The smallest step of the app's text sizes, in sp; labels use multiples of it. */
	public static final float baseTextSize = 12f;

	/** The default text size in sp; scales are counted against it. */
	public static final float defaultTextSize = 16f;

	/** Colour of ordinary text. */
	private static final int TEXT_COLOR = Color.parseColor("#212121");

	/** Colour of links in text. */
	private static final int LINK_COLOR = Color.parseColor("#002880");

	/** Colour of hints in inputs. */
	private static final int HINT_COLOR = Color.parseColor("#8A8A8A");

	private static DisplayMetrics metrics(Context ctx) {
		if (ctx == null) {
			ctx = ApplicationCustom.getAppContext();
		}
		return ctx.getResources().getDisplayMetrics();
	}

	// ---------------------------------------------------------------- units

	/** Density-independent pixels to pixels, rounded. */
	public static int dpToPx(float dp, Context ctx) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(ctx)));
	}

	/** Scaled pixels (text sizes) to pixels. */
	public static float spToPx(float sp, Context ctx) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(ctx));
	}

	/** Pixels to scaled pixels. */
	public static float pxToSp(float px, Context ctx) {
		return px / metrics(ctx).scaledDensity;
	}

	/** Pixels to density-independent pixels. */
	public static float pxToDp(int px, Context ctx) {
		return px / metrics(ctx).density;
	}

	/**
	 * A text size for a whole screen or dialog from a size in whole sp, following the screen's
	 * size class: small screens get 90%, large ones 125% and extra large ones 150%.
	 */
	public static float scaleTextSize(int size) {
		switch (ScreenUtils.getScreenSizeClass()) {
			case 2:
				return size * 1.5f;
			case 1:
				return size * 1.25f;
			case 0:
				return size;
			default:
				return size * 0.9f;
		}
	}

	/** The smaller size of rows, inputs and error lines beside text of the given size. */
	public static int getSmallTextSize(int size) {
		return Math.round(scaleTextSize(size) * 0.85f);
	}

	/** A text size turned into a scale against the default size, e.g. 1.25 for 20 sp. */
	public static float fontScale(int size) {
		return scaleTextSize(size) / defaultTextSize;
	}

	// ---------------------------------------------------------------- sizes

	/** Gives the view a fixed width and height in pixels. */
	public static void setSize(View view, int width, int height) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		view.setLayoutParams(lp);
	}

	/** Text size in sp. */
	public static void setTextSize(TextView tv, float size) {
		if (tv != null) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}

	/** Text size in pixels. */
	public static void setTextSizePx(TextView tv, float px) {
		if (tv != null) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
		}
	}

	/** Text size as a scale of the default size: 1.0 gives 16 sp. */
	public static void applyScale(TextView tv, float scale) {
		setTextSize(tv, defaultTextSize * scale);
	}

	/** The user's main text size (FontSettings.getTextSize). */
	public static void applyTextSize(View view) {
		if (view instanceof TextView) {
			setTextSize((TextView) view, FontSettings.getTextSize());
		}
	}

	/** The app's font and a text size in sp. */
	public static void applyTextSize(TextView tv, Context ctx, float size) {
		applyFont(tv, ctx);
		setTextSize(tv, size);
	}

	/** Extra space between lines, in pixels. */
	public static void setLineSpacing(TextView tv, float extra) {
		if (tv != null) {
			tv.setLineSpacing(extra, 1f);
		}
	}

	// ---------------------------------------------------------------- fonts

	/**
	 * The app's regular font; for a view group, on every text view inside it. Other views are
	 * left as they are.
	 */
	public static void applyFont(View view) {
		setFontDeep(view, FontSettings.getTypeface());
	}

	/** Same as applyFont(View); the context is the one the view shows in. */
	public static void applyFont(View view, Context ctx) {
		applyFont(view);
	}

	private static void setFontDeep(View view, Typeface tf) {
		if (view instanceof TextView) {
			setFont((TextView) view, tf);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setFontDeep(group.getChildAt(i), tf);
			}
		}
	}

	/** A given font, keeping the view's bold or italic style. */
	public static void setFont(TextView tv, Typeface tf) {
		if (tv == null) {
			return;
		}
		Typeface old = tv.getTypeface();
		int style = old != null ? old.getStyle() : Typeface.NORMAL;
		tv.setTypeface(tf, style);
	}

	/** The lighter font of second lines, dates and notes. */
	public static void applySecondaryFont(TextView tv, Context ctx) {
		setFont(tv, Typeface.create("sans-serif-light", Typeface.NORMAL));
	}

	/** The font of captions (dialog titles, field names). */
	public static void applyCaptionFont(TextView tv, Context ctx) {
		setFont(tv, Typeface.create("sans-serif-medium", Typeface.NORMAL));
	}

	// ---------------------------------------------------------------- looks

	/** The standard look of a text: the regular font and the user's main text size. */
	public static void applyBaseStyle(View view) {
		applyFont(view);
		applyTextSize(view);
	}

	/** The look of a caption: the caption font and the user's main text size. */
	public static void applyCaptionStyle(View view) {
		if (view instanceof TextView) {
			applyCaptionFont((TextView) view, view.getContext());
			applyTextSize(view);
		}
	}

	/** The regular font and the theme's text, link and hint colours. */
	public static void applyTheme(TextView tv, Context ctx) {
		if (tv == null) {
			return;
		}
		applyFont(tv);
		tv.setTextColor(TEXT_COLOR);
		tv.setLinkTextColor(LINK_COLOR);
		tv.setHintTextColor(HINT_COLOR);
	}

	/** The theme's text colour. */
	public static void applyTextColor(TextView tv, Context ctx) {
		setTextColor(tv, TEXT_COLOR);
	}

	public static void setTextColor(TextView tv, int color) {
		if (tv != null) {
			tv.setTextColor(color);
		}
	}

	/** A check box drawn in its text's colour, so it shows on dark panels too. */
	public static void applyCheckBoxStyle(CheckBox cb) {
		if (cb != null) {
			cb.setButtonTintList(ColorStateList.valueOf(cb.getCurrentTextColor()));
		}
	}

	/** An icon tinted with the foreground colour over the background colour. */
	public static void styleImage(ImageView image, int foreground, int background) {
		if (image == null) {
			return;
		}
		image.setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
		image.setBackgroundColor(background);
	}

	/** Menu item titles in the app's font and main text size. */
	public static void styleMenu(Menu menu, Context ctx) {
		if (menu == null) {
			return;
		}
		int sizePx = Math.round(spToPx(FontSettings.getTextSize(), ctx));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			CharSequence title = item.getTitle();
			if (title == null) {
				continue;
			}
			SpannableString s = new SpannableString(title);
			s.setSpan(new TypefaceSpan("sans-serif"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new AbsoluteSizeSpan(sizePx), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			item.setTitle(s);
			if (item.hasSubMenu()) {
				styleMenu(item.getSubMenu(), ctx);
			}
		}
	}

	// ---------------------------------------------------------------- text layout

	/** Lays the view out again after its text changed. */
	public static void relayout(TextView tv) {
		if (tv != null) {
			tv.requestLayout();
			tv.invalidate();
		}
	}

	/** Number of lines the text takes at the given width in pixels. */
	public static int countLines(CharSequence text, TextPaint paint, int width) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		return layout(text, paint, Math.max(1, width)).getLineCount();
	}

	/** Width in pixels of the text's last line when it is not wrapped. */
	public static int lastLineWidth(CharSequence text, TextPaint paint) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		Layout l = layout(text, paint, (int) Math.ceil(Layout.getDesiredWidth(text, paint)) + 1);
		return (int) Math.ceil(l.getLineWidth(l.getLineCount() - 1));
	}

	@SuppressWarnings("deprecation")
	private static StaticLayout layout(CharSequence text, TextPaint paint, int width) {
		return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
	}

	/**
	 * Wires a search bar: the triggers and the keyboard's search key run onSearch; the clear
	 * button shows only while there is text, and empties the field, hides the keyboard and runs
	 * onCleared.
	 */
	public static void bindSearchBar(final Activity activity, final EditText searchText, final View clearImage,
			final Runnable onSearch, final Runnable onCleared, View... triggers) {
		View.OnClickListener search = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearch.run();
			}
		};
		for (View trigger : triggers) {
			trigger.setOnClickListener(search);
		}
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					onSearch.run();
					return true;
				}
				return false;
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				clearImage.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		});
		clearImage.setVisibility(View.GONE);
		clearImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchText.setText("");
				BaseActivity.hideKeyboard(activity, searchText);
				onCleared.run();
			}
		});
	}

	/** Gets the moment a date and time picker chose, in seconds. */
	public interface TimeChosen {
		void chosen(int seconds);
	}

	/** Asks for a date, then a time, starting from seconds (now when 0), and hands on the moment chosen. */
	public static void pickDateTime(final Context context, int seconds, final TimeChosen done) {
		final Calendar when = Calendar.getInstance();
		if (seconds > 0) {
			when.setTimeInMillis(seconds * 1000L);
		}
		new DatePickerDialog(context, (view, year, month, day) -> {
			when.set(year, month, day);
			new TimePickerDialog(context, (picker, hour, minute) -> {
				when.set(Calendar.HOUR_OF_DAY, hour);
				when.set(Calendar.MINUTE, minute);
				when.set(Calendar.SECOND, 0);
				done.chosen((int) (when.getTimeInMillis() / 1000L));
			}, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), true).show();
		}, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH)).show();
	}
}
