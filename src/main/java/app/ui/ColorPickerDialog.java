/*
 * Builds and runs a modal RGB color chooser whose state lives in static fields, so only one dialog
 * is active at a time and each showing resets that state. showColorPickerDialog splits the
 * starting color into curRedNum, curGreenNum and curBlueNum, then wires three numeric fields,
 * three seek bars, a hex field and a grid of sixteen preset tiles before showing the dialog. Edits
 * reach the shared components in two ways: text watchers and seek bars go through
 * setCurrentColorComponent, and tiles go through setCurrentColorFromHtml, and both notify a
 * ColorChangeListener. The invalidate and refresh helpers write the components back into the views
 * while updatingFields is raised, so those writes do not re-enter the listeners. OK reports result
 * 0 with the opaque color; Cancel, or any other dismissal, reports result 1 with color 0.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.about.FontSettings;
import util.StringUtils;
import ru.talvovan.app_288000036641.ApplicationCustom;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.R;

/**
 * Диалог для выбора цвета.
 */
public class ColorPickerDialog {

	// Интерфейс обратного вызова (для выбранного цвета и для ок/отмена)
	public static interface ColorResultListener {
		// Вызывается при нажатии на "ок" или "отмена" и возвращает 
		// результат: ok (0) / cancel (1) и выбранный цвет (для ok). 
		public void onColorPicked(int result, int color);
	}
			
	// Интерфейс обратного вызова при смене цвета
	public static interface ColorChangeListener {
		/**
		 * Invoked only after a component value has been accepted and stored; rejected input
		 * changes nothing and skips this call.
		 */
		public void onColorChanged();
	}
	
	// Текущий диалог
	private static Dialog dialog = null;
	
	// Всплывающее окно (закрывается при повторном показе диалога)
	private static PopupWindow popupWindow = null;
	
	// Текущие компоненты цвета
	private static int curRedNum = 0,
			curGreenNum = 0,
			curBlueNum = 0;
	
	// Результат разбора цвета
	private static boolean colorParsed = false;
	
	// Для обновления полей на экране (чтоб случайно не возникла
	// циклическая связь при обновлении слайдеров и цифровых полей)
	static boolean updatingFields = false;
	
	// Размер шрифта виджета
	public static float txtSize;
	
	/**
	 * Заполнение представления цветными квадратиками (4 ряда по 4 цвета).
	 * 
	 * @param ctx
	 * @param ll
	 * @param windowPixels (minimum)
	 * @param onClickListener - обработчик нажатия на каждый цвет
	 */
	public static void populateDefaultColors(Context ctx, LinearLayout ll, int windowPixels,
			View.OnClickListener onClickListener) {
		if (ll == null || ctx == null ||
				windowPixels <= 0)
			return;
		
		ll.removeAllViews();
		ll.setOrientation(LinearLayout.VERTICAL);
		
		int cnt = 4;
		int paddings[] = new int[cnt];
		
		// Ширина плитки — шестая часть windowPixels, высота — половина ширины
		int sz = windowPixels / 6;
		// Every row uses the same size, so for windowPixels 720 each tile ends up 120 by 60
		// pixels.
		for (int i = 0; i < cnt; i++) {
			paddings[i] = sz;
		}

		// Цвета по умолчанию в формате HTML (#RRGGBB)
		ArrayList<String> defaultColors = new ArrayList<String>();
		// There are exactly sixteen entries, matching the four-by-four loops below; color_index
		// walks them row by row, so reordering this list reorders the grid.
		defaultColors.add("#000000");
		defaultColors.add("#808080");
		defaultColors.add("#0000FF");
		defaultColors.add("#0080FF");
		defaultColors.add("#00FFFF");
		defaultColors.add("#FF0000");
		defaultColors.add("#FF0080");
		defaultColors.add("#FF00FF");
		defaultColors.add("#008000");
		defaultColors.add("#00FF00");
		defaultColors.add("#80FF80");
		defaultColors.add("#800080");
		defaultColors.add("#8000FF");
		defaultColors.add("#FFFF00");
		defaultColors.add("#FF8080");
		defaultColors.add("#FFFFFF");
		
		// A 3 dp gap is added on the left and top of each tile cell, with none on the right or
		// bottom.
		int padding = ViewUtils.dpToPx(3, ctx);
		int color_index = 0;
		// Ряды из LinearLayout, в каждом по плитке на цвет
		for (int rows = 0; rows < cnt; rows++) {
			
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout ll2 = new LinearLayout(ctx);
			ll2.setOrientation(LinearLayout.HORIZONTAL);
			ll2.setGravity(Gravity.CENTER_VERTICAL);
			ll2.setLayoutParams(lp2);

			// Each cell gets weight 1, so the four cells split the row width evenly and the
			// fixed-size tile sits inside its cell.
			for (int colri = 0; colri < cnt; colri++) {
				lp2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				lp2.weight = 1f;
				LinearLayout ll3 = new LinearLayout(ctx);
				ll3.setOrientation(LinearLayout.HORIZONTAL);
				ll3.setGravity(Gravity.CENTER_VERTICAL);
				ll3.setLayoutParams(lp2);
				ll3.setPadding(padding, padding, 0, 0);

				lp2 = new LinearLayout.LayoutParams(paddings[rows], paddings[rows]/2);
				LinearLayout lpView = new LinearLayout(ctx);
				lpView.setOrientation(LinearLayout.HORIZONTAL);
				lpView.setLayoutParams(lp2);

				// The background is fetched fresh for each tile; if it is missing, the tile stays
				// uncolored but still carries its tag and click handler.
				Drawable d = ResourceUtils.getDrawable(ctx, R.drawable.color_tile_background);
				// Взять html-цвет, перевести в int
				String color = defaultColors.get(color_index);
				if (d != null) {
					// Копия фона плитки, перекрашенная в нужный цвет
					GradientDrawable gd = (GradientDrawable)d.getConstantState().newDrawable().mutate();
					gd.setColor(Color.parseColor(color));
					
					BackgroundUtils.setBackground(lpView, gd);
				}
				// ColorTileClickListener reads this "#RRGGBB" string back from the tag to set the
				// color.
				lpView.setTag(color);
				lpView.setOnClickListener(onClickListener);
				ll3.addView(lpView);
				color_index++;
				ll2.addView(ll3);
			}

			ll.addView(ll2);
		}
	}
	
	/**
	 * Текущий цвет
	 *	
	 */
	private static int getCurrentColor() {
		// Color.rgb sets alpha to 255, so the reported color is always opaque, whatever alpha the
		// starting color had.
		return Color.rgb(curRedNum, curGreenNum, curBlueNum);
	}
	// Установка цвета компонента
	public static TextWatcher createComponentWatcher(final int mode, final BaseActivity activity, final SeekBar sb,
			final EditText et, final LinearLayout cl) {
		// Each watcher is bound to one component index: 0 for red, 1 for green, 2 for blue.
		return new ComponentTextWatcher(mode, activity, sb, et, cl);
	}

	
	/**
	 * Rewrites one numeric field, the hex field and the preview from the shared components; mode
	 * 0, 1 or 2 picks red, green or blue for the numeric field.
	 */
	static void invalidateCurrentColorText(int mode, EditText et1, EditText et2, LinearLayout cl) {
		updatingFields = true;
		try {
			// Components are kept in 0..255, so a -1 that survives the switch means an unknown
			// mode; the early return still runs the finally block.
			int curColor = -1;
			switch (mode) {
			case 0: curColor = curRedNum; break;
			case 1: curColor = curGreenNum; break;
			case 2: curColor = curBlueNum; break;
			}
			if (curColor < 0) {
				Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
				return;
			}
			if (et1 != null) {
				try {
					// Позиция курсора
					int pos = et1.getSelectionStart();
					String s = String.valueOf(curColor);
					et1.setText(s);
					if (pos < 0 || pos > s.length()) {
						pos = s.length();
					}
					et1.setSelection(pos);
				} catch (Exception e) { }
			}
			if (et2 != null) {
				try {
					// Позиция курсора
					int pos = et2.getSelectionStart();
							
					// Each component becomes two uppercase hex digits with no "#": red 255, green
					// 128 and blue 0 give "FF8000".
					String s = String.format("%02X%02X%02X", curRedNum, curGreenNum, curBlueNum);
					et2.setText(s);
					if (pos < 0 || pos > s.length()) {
						pos = s.length();
					}
					et2.setSelection(pos);
				} catch (Exception e) { }
			}

			if (cl != null) {
				cl.setBackgroundColor(Color.rgb(curRedNum, curGreenNum, curBlueNum));
				if (cl.getParent() != null) {
					((View)cl.getParent()).invalidate();
				}
			}
		} finally {
			// Cleared in finally so that an exception or an early return cannot leave the
			// listeners permanently muted.
			updatingFields = false;
		}
	}

	/**
	 * Counterpart of invalidateCurrentColorText that moves the seek bar instead of rewriting the
	 * numeric field, and also refreshes the hex field and the preview.
	 */
	static void invalidateCurrentColorSlider(int mode, SeekBar sb, EditText et, LinearLayout cl) {
		updatingFields = true;
		try {
			int curColor = -1;
			switch (mode) {
			case 0: curColor = curRedNum; break;
			case 1: curColor = curGreenNum; break;
			case 2: curColor = curBlueNum; break;
			}
			if (curColor < 0) {
				Logger.warn("CPD", String.format("invalidateCurrentColor wrong mode=%d", mode));
				return;
			}
			// setProgress fires onProgressChanged, which ColorSeekBarListener ignores because
			// updatingFields is true here.
			if (sb != null) {
				try {
					sb.setProgress(curColor);
				} catch (Exception e) { }
			}
			if (et != null) {
				try {
					// Позиция курсора
					int pos = et.getSelectionStart();
							
					String s = String.format("%02X%02X%02X", curRedNum, curGreenNum, curBlueNum);
					et.setText(s);
					if (pos < 0 || pos > s.length()) {
						pos = s.length();
					}
					et.setSelection(pos);
				} catch (Exception e) { }
			}
			// Returning here still resets updatingFields through the finally block.
			if (cl == null) {
				return;
			}

			cl.setBackgroundColor(Color.rgb(curRedNum, curGreenNum, curBlueNum));
			if (cl.getParent() != null) {
				((View)cl.getParent()).invalidate();
			}
		} finally {
			updatingFields = false;
		}
	}

	/**
	 * Writes every field, every bar and the preview from the shared components at once; unlike the
	 * single-component helpers, it does not restore caret positions.
	 */
	static void refreshAllViews(EditText etR, EditText etG, EditText etB,
			SeekBar sbR, SeekBar sbG, SeekBar sbB,
			EditText etRGB, LinearLayout cl) {
		
		// The setText and setProgress calls below fire the watchers and the seek bar listener;
		// this flag makes them return without touching the components.
		updatingFields = true;
		try {
			if (etR != null) {
				etR.setText(String.valueOf(curRedNum));
			}
			if (etG != null) {
				etG.setText(String.valueOf(curGreenNum));
			}
			if (etB != null) {
				etB.setText(String.valueOf(curBlueNum));
			}

			if (sbR != null) {
				sbR.setProgress(curRedNum);
			}
			if (sbG != null) {
				sbG.setProgress(curGreenNum);
			}
			if (sbB != null) {
				sbB.setProgress(curBlueNum);
			}
			if (etRGB != null) {
				etRGB.setText(String.format("%02X%02X%02X", curRedNum, curGreenNum, curBlueNum));
			}

			if (cl != null) {
				cl.setBackgroundColor(Color.rgb(curRedNum, curGreenNum, curBlueNum));
			}
		} finally {
			updatingFields = false;
		}
	}

	
	/**
	 * Отобразить слайдер цветной
	 *	
	 * @param sb
	 * @param color
	 */
	public static void tintSeekBar(SeekBar sb, int color) {
		if (sb == null) return;
		try {
			// The maximum is set first so that a later setProgress of up to 255 is not clamped by
			// the default maximum of 100; if tinting throws, the bar keeps the new maximum but
			// stays untinted.
			sb.setMax(255);
			sb.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			sb.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		} catch (Exception e) { }
	}
	
	/**
	 * Разбор цвета
	 * 
	 * @param color
	 * Обновляет curRedNum, curGreenNum, curBlueNum, colorParsed
	 */
	private static void splitColorComponents(int color) {
		// Reset first so that colorParsed reports only the outcome of this call.
		colorParsed = false;
		// Сохранить прежние значения на случай ошибки
		int tmpRed = curRedNum;
		int tmpGreen = curGreenNum;
		int tmpBlue = curBlueNum;
		try {
			// Only the red, green and blue bytes are kept; any alpha in color is discarded.
			curRedNum = Color.red(color);
			curGreenNum = Color.green(color);
			curBlueNum = Color.blue(color);
			colorParsed = true;
		} catch (Exception e) {
			curRedNum = tmpRed;
			curGreenNum = tmpGreen;
			curBlueNum = tmpBlue;
		}	
	}
	
	/**
	 * Stores one component (0 red, 1 green, 2 blue) if value is in 0..255, then notifies ccl; an
	 * out-of-range value such as 300 leaves all components unchanged, skips ccl and shows a long
	 * toast naming the component.
	 */
	public static void setCurrentColorComponent(int value, int component, BaseActivity activity, ColorChangeListener ccl) {
		// An invalid component index is only logged: no toast is shown and the listener is not
		// called.
		if (component < 0 || component > 2) {
			Logger.warn("CPD", String.format("setCurrentColorComponent wrong component=%d", component));
			return;
		}
		String warn = null;
		try {
			if (value < 0 || value > 255) {
				switch (component) {
				// Неправильное значение цвета красного
				case 0: warn = "Неправильное значение оттенка красного!"; break;
				// Неправильное значение цвета зеленого
				case 1: warn = "Неправильное значение оттенка зеленого!"; break;
				// Неправильное значение цвета синего
				case 2: warn = "Неправильное значение оттенка синего!"; break;
				}
				Logger.warn("CPD", String.format("setCurrentColorComponent wrong value=%d for component=%d", value, component));
				return;
			}
			
			switch (component) {
			case 0: curRedNum = value; break;
			case 1: curGreenNum = value; break;
			case 2: curBlueNum = value; break;
			}
			
			if (ccl != null) {
				ccl.onColorChanged();
			}
		} finally {
			// Because the toast is shown in finally, it still appears after the range check
			// returns early; it is shown only when BaseActivity.isAlive accepts the activity.
			if (warn != null && warn.length() > 0 && BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, warn, Toast.LENGTH_LONG).show();
			}
		}	
	}

	// Установка текущего цвета из html-значения (#RRGGBB)
	static void setCurrentColorFromHtml(String htmlValue, BaseActivity activity, ColorChangeListener ccl) {
		// Color.parseColor throws IllegalArgumentException for strings it cannot parse; the
		// components then stay as they were, ccl is not called, and a toast is shown.
		try {
			int color = Color.parseColor(htmlValue);
			splitColorComponents(color);
			
			if (ccl != null) {
				ccl.onColorChanged();
			}
		} catch (Exception e) {
			Logger.logException(e);
			Logger.warn("CPD", String.format("setCurrentColorFromHtmlValue except htmlValue=%s", StringUtils.orDefault(htmlValue, "(null)")));
			if (BaseActivity.isAlive(activity)) {
				Toast.makeText(activity, "Неправильное значение html-цвета!", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Настройка поля ввода и его ширины по количеству символов.
	 * 
	 * @param et
	 * @param addSymbolsCount
	 * @param ctx
	 */
	public static void fitEditWidth(EditText et, int addSymbolsCount, Context ctx) {
		// Applies the app font and txtSize, then fixes the width to the measured width of
		// addSymbolsCount nines plus horizontal padding; txtSize must already be set, as
		// showColorPickerDialog ensures before calling this.
		if (et == null) {
			return;
		}
		ViewUtils.applyFont(et, ctx);
		ViewUtils.setTextSize(et, txtSize);
		// Ширина поля — по ширине addSymbolsCount цифр
		Paint textPaint = new TextPaint();
		Typeface tf = FontSettings.getTypeface();
		textPaint.setTypeface(tf);
		textPaint.setTextSize(et.getTextSize());
		// With zero or a negative count the loop adds nothing, and the width is just the padding.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < addSymbolsCount; i++) {
			sb.append("9");
		}
		float textWidth = textPaint.measureText(sb.toString(), 0, sb.length());
		float desiredWidth = textWidth + et.getPaddingLeft() + et.getPaddingRight();
		LinearLayout.LayoutParams etlp = new LinearLayout.LayoutParams((int) desiredWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Zero weight keeps the field at this fixed width instead of letting it stretch inside its
		// LinearLayout parent.
		etlp.weight = 0.0f;
		et.setLayoutParams(etlp);
	}
	
	/**
	 * Показать диалог выбора цвета.
	 * 
	 * @param activity - контекст
	 * @param color - начальный цвет
	 * @param colorListener - обратный вызов по результату работы (ok/cancel)
	 */
	public static void showColorPickerDialog(final BaseActivity activity, int color, final ColorResultListener colorListener) {
		
		// Static state from a previous showing is cleared first, so a stale updatingFields flag or
		// old components cannot carry into the new dialog.
		curRedNum = 0;
		curGreenNum = 0;
		curBlueNum = 0;
		updatingFields = false;

		// Попробовать гарантировать — закрыть старый диалог (если был)
		BaseActivity.dismissPopup(popupWindow);
		// dialog and popupWindow are static, so showing again first dismisses whatever the
		// previous call left open.
		popupWindow = null;
		
		BaseActivity.dismissDialog(dialog);
		dialog = null;
		
		// With no activity the method returns after clearing the old state, and colorListener is
		// never called.
		if (activity == null) {
			Logger.warn("CPD", "showDialogForReminderDateTimePick no context");
			return;
		}
		
		// Разбить цвет на компоненты
		splitColorComponents(color);
		
		popupWindow = null;
		
		View cdLayout = null;
		LayoutInflater li = BaseActivity.getInflater(activity);
		
		cdLayout = (LinearLayout)li.inflate(R.layout.color_picker_dialog_layout, null);

		dialog = DialogFactory.createDialog(activity, cdLayout);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// A transparent window background lets the nine-patch header, body and footer images
		// define the visible shape.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Computed before the fitEditWidth calls below, which read txtSize.
		txtSize = ViewUtils.scaleTextSize((int) FontSettings.getTextSize());
		
		int paddingSides;
		
		// Отрисовка стандартной шапки
		LinearLayout dlgCaptionLayout = (LinearLayout)cdLayout.findViewById(R.id.colorPickerDialogTopPart);
		NinePatchDrawable headerRect = (NinePatchDrawable)ResourceUtils.getDrawable(activity, 
				R.mipmap.login_top);
		BackgroundUtils.setBackground(dlgCaptionLayout, headerRect);
		
		// The 15 dp value is used only for the caption's bottom padding; the variable is then
		// reused for the 10 dp side padding of the middle part.
		paddingSides = ViewUtils.dpToPx(15, activity);
		
		dlgCaptionLayout = (LinearLayout)cdLayout.findViewById(R.id.colorPickerDialogCaptionLayout);
		headerRect = (NinePatchDrawable)ResourceUtils.getDrawable(activity, 
				R.mipmap.login_top_content);
		BackgroundUtils.setBackground(dlgCaptionLayout, headerRect);
		dlgCaptionLayout.setPadding(0, 0, 0, paddingSides);
		
		// Боковые отступы средней части
		paddingSides = ViewUtils.dpToPx(10, activity);

		View specSizeRectLayout = (LinearLayout)cdLayout.findViewById(R.id.colorPickerDialogMiddlePart);
		headerRect = (NinePatchDrawable)ResourceUtils.getDrawable(activity, 
				R.mipmap.login_bottom_content);
		BackgroundUtils.setBackground(specSizeRectLayout, headerRect);
		specSizeRectLayout.setPadding(paddingSides, 0, paddingSides, 0);
		
		// Нижняя полоса
		dlgCaptionLayout = (LinearLayout)cdLayout.findViewById(R.id.colorPickerDialogBottomPart);
		headerRect = (NinePatchDrawable)ResourceUtils.getDrawable(activity, 
				R.mipmap.login_bottom);
		BackgroundUtils.setBackground(dlgCaptionLayout, headerRect);
		
		// Заголовки
		TextView captionTextView = (TextView)cdLayout.findViewById(R.id.colorPickerDialogCaptionText);
		ViewUtils.applyFont(captionTextView, activity);
		
		TextView choseColorCaptionTextView = (TextView)cdLayout.findViewById(R.id.colorPickerDialogChoseColorCaptionText);
		ViewUtils.applyFont(choseColorCaptionTextView, activity);

		TextView htmlColorCaptionTextView = (TextView)cdLayout.findViewById(R.id.colorPickerDialogHtmlCaptionText);
		ViewUtils.applyFont(htmlColorCaptionTextView, activity);
		
		LinearLayout defColorsLayout = (LinearLayout)cdLayout.findViewById(R.id.colorPickerDialogDefColorsLayout);

		// Получить размер окна
		Point windowSize = ScreenUtils.getActivityWindowSize(activity);
		// The smaller window side sizes the preset tiles, so the grid fits in either orientation.
		int minDim = Math.min(windowSize.x, windowSize.y);

		LinearLayout chosenColorLayout = (LinearLayout)cdLayout.findViewById(R.id.colorPickerDialogChosenColorLayout);
		// Поставить на него фоном текущий цвет по умолчанию
		chosenColorLayout.setBackgroundColor(Color.rgb(curRedNum, curGreenNum, curBlueNum));

		SeekBar sbRed = (SeekBar)cdLayout.findViewById(R.id.colorPickerDialogRedSeekBar);
		// Подкрасить его в красный
		tintSeekBar(sbRed, Color.parseColor("#F00000"));
		// The tags "0", "1" and "2" mark each bar's component. setProgress runs after tintSeekBar
		// has raised the maximum to 255 and before the listener is attached, so it triggers no
		// component update.
		sbRed.setTag(String.valueOf(0));
		sbRed.setProgress(curRedNum);
		
		SeekBar sbGreen = (SeekBar)cdLayout.findViewById(R.id.colorPickerDialogGreenSeekBar);
		// Подкрасить его в зеленый
		tintSeekBar(sbGreen, Color.parseColor("#008000"));
		sbGreen.setTag(String.valueOf(1));
		sbGreen.setProgress(curGreenNum);
		
		// Подкрасить его в синий
		SeekBar sbBlue = (SeekBar)cdLayout.findViewById(R.id.colorPickerDialogBlueSeekBar);
		tintSeekBar(sbBlue, Color.parseColor("#0000CF"));
		sbBlue.setTag(String.valueOf(2));
		sbBlue.setProgress(curBlueNum);
		
		// Поле для html-цвета
		EditText etRgb = (EditText)cdLayout.findViewById(R.id.colorPickerDialogHtmlColorEdit);
		fitEditWidth(etRgb, 7, activity);
		// Initial texts are set before addTextChangedListener, so they do not trigger the
		// watchers.
		etRgb.setText(String.format("%02X%02X%02X", curRedNum, curGreenNum, curBlueNum));
		
		EditText etRed = (EditText)cdLayout.findViewById(R.id.colorPickerDialogRedEdit);
		fitEditWidth(etRed, 3, activity);
		etRed.setText(String.valueOf(curRedNum));
		
		// The red watcher gets the red bar, the hex field and the preview; green and blue follow
		// the same pattern with indices 1 and 2.
		etRed.addTextChangedListener(createComponentWatcher(0, activity, sbRed, etRgb, chosenColorLayout));
		
		EditText etGreen = (EditText)cdLayout.findViewById(R.id.colorPickerDialogGreenEdit);
		fitEditWidth(etGreen, 3, activity);
		etGreen.setText(String.valueOf(curGreenNum));
		
		etGreen.addTextChangedListener(createComponentWatcher(1, activity, sbGreen, etRgb, chosenColorLayout));

		EditText etBlue = (EditText)cdLayout.findViewById(R.id.colorPickerDialogBlueEdit);
		fitEditWidth(etBlue, 3, activity);
		etBlue.setText(String.valueOf(curBlueNum));
		
		etBlue.addTextChangedListener(createComponentWatcher(2, activity, sbBlue, etRgb, chosenColorLayout));
		
		// Обработчик перемены цвета слайдерами
		SeekBar.OnSeekBarChangeListener sbColorListener = new ColorSeekBarListener(etRed, etGreen, etBlue, activity, etRgb, chosenColorLayout);
		
		// Всех слушателями на seekbar'ы
		sbRed.setOnSeekBarChangeListener(sbColorListener);
		// One listener instance is shared by all three bars; it picks the component from the bar
		// passed to onProgressChanged.
		sbGreen.setOnSeekBarChangeListener(sbColorListener);
		sbBlue.setOnSeekBarChangeListener(sbColorListener);
		
		// minDim is passed as windowPixels, so each tile is one sixth of the smaller window side
		// wide.
		populateDefaultColors(activity, defColorsLayout, 
				minDim, new ColorTileClickListener(activity, etRed, etGreen, etBlue, sbRed, sbGreen, sbBlue, etRgb, chosenColorLayout));
		
		// A one-element array lets the anonymous handlers share a mutable flag; OK and Cancel set
		// it before dismissing, so onDismiss does not report a second cancel.
		final boolean[] resultReported = { false };
		ImageButton btnOk = (ImageButton)cdLayout.findViewById(R.id.colorPickerDialogBtnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (colorListener != null) {
					// The flag is set only when a listener exists, so with no listener nothing is
					// reported anywhere.
					resultReported[0] = true;
					colorListener.onColorPicked(0, ColorPickerDialog.getCurrentColor());
				}
				// Закрыть диалог
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});
		
		ImageButton btnCancel = (ImageButton)cdLayout.findViewById(R.id.colorPickerDialogBtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (colorListener != null) {
					resultReported[0] = true;
					// Cancel passes 0 as the color; the value carries no meaning with result 1.
					colorListener.onColorPicked(1, 0);
				}
				// Закрыть диалог
				BaseActivity.dismissDialog(dialog);
				dialog = null;
			}
		});
		
		// При закрытии диалога без ответа сообщить об отмене
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Covers any dismissal that did not pass through OK or Cancel, so the caller hears
				// cancel at most once.
				if (colorListener != null && !resultReported[0]) {
					colorListener.onColorPicked(1, 0);
				}
			}	
		});

		// Every view and listener is wired before show, so no user input can arrive before its
		// handler is attached.
		dialog.show();
	}
}
