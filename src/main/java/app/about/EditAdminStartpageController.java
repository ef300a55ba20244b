/*
 * Runs the portal admin's start page editor. bindViews keeps the views, labels them and fills the
 * service and tab spinners. It wires the listeners, shows the cached page and then starts a fresh
 * read from the server. collect turns the form into JSON, and comparing that text with savedState
 * tells whether anything changed; fill and a successful save reset savedState. Back goes through
 * handleBackPressed, which offers to save; save posts every field as a string and closes the
 * screen on success. A background picture is uploaded on a worker thread before its address joins
 * the page, and busy stops the user from leaving while a save or upload runs.
 */
package app.about;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.ui.AuthTokenStore;
import app.ui.BitmapLoader;
import app.ui.ColorPickerDialog;
import app.ui.Logger;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import apps.ApplicationData;
import contacts.Element;
import contacts.ElementRequests;
import ru.talvovan.app_288000036641.ActivityEditAdminStartpage;
import ru.talvovan.app_288000036641.BaseActivity;
import ru.talvovan.app_288000036641.ContactsMainMenuActivity;
import ru.talvovan.app_288000036641.DialogActivity;
import ru.talvovan.app_288000036641.utils.BaseFragment;
import ui.ActionDispatcher;

/**
 * The portal admin's start page editor: the app's info text, the page's name, on which systems
 * the page is offered, whether the home page is used and what it shows (the links, an address
 * or a service), the tab the app starts on, the background picture, the font colour and the
 * links. The page is read with LinksController.readStartPage (GET /portal/startpage); leaving
 * with changes asks to save them: POST /portal/startpage/save with the fields of the page
 * (info, page_name, android, ios, use_home_page, home_page_type, home_page_url, home_page_app,
 * start_tab, background, font_color, links as a JSON list of {"title", "url"}) gives
 * {"startpage": page}. A background picture goes first as a multipart POST
 * /portal/startpage/background (file "image"), which gives {"url": "..."}. Message 185 tells
 * the screens that the portal's page changed.
 */
public class EditAdminStartpageController {

	/** Request codes of picking the background picture and of the storage permission for it. */
	public static final int REQUEST_BACKGROUND = 241;
	public static final int REQUEST_STORAGE = 242;

	/**
	 * Spinner captions: position i stands for ContactsMainMenuActivity.TAB_NAMES[i] in both fill
	 * and collect. The two arrays must keep the same order, and collect indexes TAB_NAMES by
	 * spinner position, so TAB_NAMES needs at least these five entries.
	 */
	private static final String[] TAB_CAPTIONS = { "Контакты", "Каналы", "Пометки", "Сервисы", "Домашняя страница" };

	private ActivityEditAdminStartpage activity;
	private ScrollView scrollView;
	private ImageView appIconImg;
	private EditText infoEdit;
	private EditText pageNameEdit;
	private CheckBox androidCheckBox;
	private CheckBox iosCheckBox;
	private CheckBox useHomePageCheckBox;
	private LinearLayout homepageTypeLayout;
	private RadioButton standardRadio;
	private RadioButton urlRadio;
	private RadioButton applicationRadio;
	private LinearLayout urlLayout;
	private EditText urlEdit;
	private LinearLayout applicationLayout;
	private Spinner applicationSpinner;
	private Spinner startTabSpinner;
	private TextView backgroundBtnText;
	private LinearLayout backgroundCancelLayout;
	private TextView fontColorBtnText;
	private LinearLayout fontColorBtnLayout;
	private LinearLayout linksLayout;

	/**
	 * Runs parallel to the service spinner's items: entry i is the key of the spinner's i-th item.
	 * fill and collect translate between a position and a key through this list.
	 */
	private final ArrayList<String> applicationKeys = new ArrayList<String>();
	/** The page as last loaded or saved, to tell whether anything changed. */
	private String savedState = null;
	/**
	 * The server address of the uploaded picture, empty for none. It is set by a finished upload,
	 * cleared by the cancel button and filled from the page.
	 */
	private String background = "";
	/**
	 * A full ARGB colour, but only its RGB part is saved and shown.
	 */
	private int fontColor = Color.BLACK;
	/**
	 * True while the server read started by load is running; onResume holds back its refresh
	 * during that time.
	 */
	private boolean loading = false;
	/**
	 * True while a save or a picture upload is in flight; back presses are swallowed then.
	 */
	private boolean busy = false;

	public EditAdminStartpageController() {
	}

	/** Takes the screen and its views, sets them up and loads the page. */
	public void bindViews(ActivityEditAdminStartpage activity, ScrollView scrollView, LinearLayout totalLayout, LinearLayout editLayout,
			ImageView appIconImg, TextView infoCaption, LinearLayout infoLayout, EditText infoEdit,
			LinearLayout pageNameLayout, TextView pageNameCaption, LinearLayout pageNameEditLayout, EditText pageNameEdit,
			LinearLayout availableLayout, CheckBox androidCheckBox, CheckBox iosCheckBox, CheckBox useHomePageCheckBox,
			LinearLayout homepageTypeLayout, TextView homepageTypeCaption, RadioGroup homepageTypeGroup,
			RadioButton standardRadio, RadioButton urlRadio, LinearLayout urlLayout, TextView urlCaption,
			LinearLayout urlEditLayout, EditText urlEdit, RadioButton applicationRadio, LinearLayout applicationLayout,
			TextView applicationCaption, LinearLayout applicationSpinnerLayout, Spinner applicationSpinner, ImageView applicationSpinnerImg,
			LinearLayout startTabLayout, TextView startTabCaption, LinearLayout startTabSpinnerLayout, Spinner startTabSpinner,
			ImageView startTabSpinnerImg, LinearLayout backgroundLayout, TextView backgroundCaption, LinearLayout backgroundBtnLayout,
			TextView backgroundBtnText, LinearLayout backgroundCancelLayout, ImageView backgroundCancelImg,
			LinearLayout fontColorLayout, TextView fontColorCaption, LinearLayout fontColorBtnLayout, TextView fontColorBtnText,
			LinearLayout linksLayout, LinearLayout addLinkLayout, LinearLayout addLinkBtnLayout, TextView addLinkBtnText) {
		this.activity = activity;
		this.scrollView = scrollView;
		this.appIconImg = appIconImg;
		this.infoEdit = infoEdit;
		this.pageNameEdit = pageNameEdit;
		this.androidCheckBox = androidCheckBox;
		this.iosCheckBox = iosCheckBox;
		this.useHomePageCheckBox = useHomePageCheckBox;
		this.homepageTypeLayout = homepageTypeLayout;
		this.standardRadio = standardRadio;
		this.urlRadio = urlRadio;
		this.applicationRadio = applicationRadio;
		this.urlLayout = urlLayout;
		this.urlEdit = urlEdit;
		this.applicationLayout = applicationLayout;
		this.applicationSpinner = applicationSpinner;
		this.startTabSpinner = startTabSpinner;
		this.backgroundBtnText = backgroundBtnText;
		this.backgroundCancelLayout = backgroundCancelLayout;
		this.fontColorBtnText = fontColorBtnText;
		this.fontColorBtnLayout = fontColorBtnLayout;
		this.linksLayout = linksLayout;

		infoCaption.setText("Информация о приложении");
		pageNameCaption.setText("Название страницы");
		androidCheckBox.setText("Доступна в Android");
		iosCheckBox.setText("Доступна в iOS");
		useHomePageCheckBox.setText("Использовать домашнюю страницу");
		homepageTypeCaption.setText("Домашняя страница");
		standardRadio.setText("Стандартная (ссылки)");
		urlRadio.setText("Адрес");
		urlCaption.setText("Адрес страницы");
		applicationRadio.setText("Сервис");
		applicationCaption.setText("Сервис");
		startTabCaption.setText("Стартовая вкладка");
		backgroundCaption.setText("Фоновое изображение");
		fontColorCaption.setText("Цвет шрифта");
		addLinkBtnText.setText("Добавить ссылку");
		for (TextView tv : new TextView[] { infoCaption, pageNameCaption, homepageTypeCaption, urlCaption, applicationCaption, startTabCaption,
				backgroundCaption, backgroundBtnText, fontColorCaption, fontColorBtnText, addLinkBtnText, infoEdit, pageNameEdit, urlEdit }) {
			ViewUtils.applyFont(tv, activity);
		}

		// Only services with both a non-negative element id and forum id are offered. Names and
		// keys are added together, so positions stay aligned. For example, A(3,5), B(-1,2), C(4,1)
		// gives spinner items A and C, with A's and C's keys at positions 0 and 1.
		ArrayList<String> applicationNames = new ArrayList<String>();
		for (Object o : ApplicationData.getApplications()) {
			ApplicationData.ApplicationItem item = (ApplicationData.ApplicationItem) o;
			if (item.elementId >= 0 && item.forumId >= 0) {
				applicationKeys.add(Element.buildKey(item.elementId, item.forumId));
				applicationNames.add(item.title);
			}
		}
		setupSpinner(applicationSpinner, applicationSpinnerImg, applicationNames.toArray(new String[0]));
		setupSpinner(startTabSpinner, startTabSpinnerImg, TAB_CAPTIONS);

		// Switching the home page kind or the home page checkbox only shows or hides the address
		// and service sections. The values in them stay and are still collected.
		homepageTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				refreshVisibility();
			}
		});
		useHomePageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshVisibility();
			}
		});
		View.OnClickListener pickBackground = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickBackground();
			}
		};
		backgroundBtnLayout.setOnClickListener(pickBackground);
		backgroundBtnText.setOnClickListener(pickBackground);
		backgroundCancelImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_talvovan_delete_email"));
		View.OnClickListener dropBackground = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing only empties the address held here. collect then differs from
				// savedState, so leaving asks to save.
				background = "";
				refreshVisibility();
			}
		};
		backgroundCancelLayout.setOnClickListener(dropBackground);
		backgroundCancelImg.setOnClickListener(dropBackground);
		View.OnClickListener pickColor = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialog.showColorPickerDialog(EditAdminStartpageController.this.activity, fontColor, new ColorPickerDialog.ColorResultListener() {
					@Override
					public void onColorPicked(int result, int color) {
						// Only a result of 0 applies the picked colour; any other result leaves
						// fontColor as it was.
						if (result == 0) {
							fontColor = color;
							refreshVisibility();
						}
					}
				});
			}
		};
		fontColorBtnLayout.setOnClickListener(pickColor);
		fontColorBtnText.setOnClickListener(pickColor);
		View.OnClickListener addLink = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new row is empty, and collect drops rows without an address. Adding a row
				// and leaving it blank therefore counts as no change.
				addLinkRow("", "").requestFocus();
			}
		};
		addLinkLayout.setOnClickListener(addLink);
		addLinkBtnLayout.setOnClickListener(addLink);
		addLinkBtnText.setOnClickListener(addLink);

		// The cached page shows at once with savedState matching it. load then reads the server's
		// copy and replaces the form only if the user has not edited anything in the meantime.
		fill(LinksController.getStartPage());
		savedState = collect().toString();
		totalLayout.requestLayout();
		load();
	}

	/**
	 * The arrow image beside the spinner opens its list by forwarding the click.
	 */
	private void setupSpinner(final Spinner spinner, ImageView arrow, String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		arrow.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down"));
		arrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spinner.performClick();
			}
		});
	}

	/** A row of a link: its title and address, and the button that drops it. */
	private EditText addLinkRow(String title, String url) {
		// The edits are tagged "title" and "url" so collect can find them with findViewWithTag.
		// The returned title edit lets the caller focus the new row. Removing a row takes it
		// straight out of linksLayout, so collect no longer sees it.
		final LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout fields = new LinearLayout(activity);
		fields.setOrientation(LinearLayout.VERTICAL);
		EditText titleEdit = new EditText(activity);
		titleEdit.setHint("Название ссылки");
		titleEdit.setText(title);
		titleEdit.setTag("title");
		EditText urlEditText = new EditText(activity);
		urlEditText.setHint("Адрес ссылки");
		urlEditText.setText(url);
		urlEditText.setTag("url");
		ViewUtils.applyFont(titleEdit, activity);
		ViewUtils.applyFont(urlEditText, activity);
		fields.addView(titleEdit);
		fields.addView(urlEditText);
		ImageView remove = new ImageView(activity);
		remove.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_talvovan_delete_email"));
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				linksLayout.removeView(row);
			}
		});
		// The fields get weight 1 and zero width so they take all the width left beside the 32 dp
		// remove button.
		row.addView(fields, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		row.addView(remove, new LinearLayout.LayoutParams(ViewUtils.dpToPx(32, activity), ViewUtils.dpToPx(32, activity)));
		linksLayout.addView(row);
		return titleEdit;
	}

	/** Puts the page into the views. */
	private void fill(JSONObject page) {
		// Missing fields get defaults: the platforms are on, the home page is off and the texts
		// are empty.
		infoEdit.setText(page.optString("info", ""));
		pageNameEdit.setText(page.optString("page_name", ""));
		androidCheckBox.setChecked(page.optBoolean("android", true));
		iosCheckBox.setChecked(page.optBoolean("ios", true));
		useHomePageCheckBox.setChecked(page.optBoolean("use_home_page", false));
		int type = page.optInt("home_page_type", 0);
		(type == 1 ? urlRadio : type == 2 ? applicationRadio : standardRadio).setChecked(true);
		urlEdit.setText(page.optString("home_page_url", ""));
		// An unknown or missing service key gives indexOf −1, which is clamped to 0 so the first
		// service is selected.
		applicationSpinner.setSelection(Math.max(applicationKeys.indexOf(page.optString("home_page_app", "")), 0));
		// The start tab is matched by name against TAB_NAMES; an unknown name selects the first
		// tab.
		int tab = java.util.Arrays.asList(ContactsMainMenuActivity.TAB_NAMES).indexOf(page.optString("start_tab", ""));
		startTabSpinner.setSelection(Math.max(tab, 0));
		background = page.optString("background", "");
		// Color.parseColor throws IllegalArgumentException on a string it cannot read; the colour
		// then falls back to black.
		try {
			fontColor = Color.parseColor(page.optString("font_color", "#000000"));
		} catch (IllegalArgumentException e) {
			fontColor = Color.BLACK;
		}
		// The old rows are removed first so that a second fill, such as after load, does not
		// duplicate the links.
		linksLayout.removeAllViews();
		JSONArray links = page.optJSONArray("links");
		// A missing "links" array adds no rows, and entries that are not objects are skipped.
		for (int i = 0; links != null && i < links.length(); i++) {
			JSONObject link = links.optJSONObject(i);
			if (link != null) {
				addLinkRow(link.optString("title", ""), link.optString("url", ""));
			}
		}
		refreshVisibility();
		// savedState comes from collect, not from the page. The normalising done there (trimming,
		// dropping rows without an address, the #RRGGBB colour) therefore never counts as a user
		// change.
		savedState = collect().toString();
	}

	/** The page as the views show it. */
	private JSONObject collect() {
		JSONObject page = new JSONObject();
		try {
			page.put("info", infoEdit.getText().toString().trim());
			page.put("page_name", pageNameEdit.getText().toString().trim());
			page.put("android", androidCheckBox.isChecked());
			page.put("ios", iosCheckBox.isChecked());
			page.put("use_home_page", useHomePageCheckBox.isChecked());
			// This mirrors fill: 1 for the address, 2 for the service, 0 for the standard links.
			page.put("home_page_type", urlRadio.isChecked() ? 1 : applicationRadio.isChecked() ? 2 : 0);
			page.put("home_page_url", urlEdit.getText().toString().trim());
			int app = applicationSpinner.getSelectedItemPosition();
			// With no services the spinner gives position −1, and the key is then empty.
			page.put("home_page_app", app >= 0 && app < applicationKeys.size() ? applicationKeys.get(app) : "");
			// The selected position is clamped to 0 before indexing TAB_NAMES.
			page.put("start_tab", ContactsMainMenuActivity.TAB_NAMES[Math.max(startTabSpinner.getSelectedItemPosition(), 0)]);
			page.put("background", background);
			// Alpha is dropped and six hex digits are kept; for example 0xFF3366CC becomes
			// "#3366CC".
			page.put("font_color", String.format("#%06X", fontColor & 0xFFFFFF));
			JSONArray links = new JSONArray();
			for (int i = 0; i < linksLayout.getChildCount(); i++) {
				View row = linksLayout.getChildAt(i);
				String title = ((EditText) row.findViewWithTag("title")).getText().toString().trim();
				String url = ((EditText) row.findViewWithTag("url")).getText().toString().trim();
				// Only rows with an address are kept; the title may be empty.
				if (url.length() > 0) {
					links.put(new JSONObject().put("title", title).put("url", url));
				}
			}
			page.put("links", links);
		} catch (Exception e) {
			Logger.logException(e);
		}
		return page;
	}

	/** Shows what the choices call for: the home page's kind, its address or service, the picture and colour. */
	private void refreshVisibility() {
		boolean home = useHomePageCheckBox.isChecked();
		homepageTypeLayout.setVisibility(home ? View.VISIBLE : View.GONE);
		urlLayout.setVisibility(home && urlRadio.isChecked() ? View.VISIBLE : View.GONE);
		applicationLayout.setVisibility(home && applicationRadio.isChecked() ? View.VISIBLE : View.GONE);
		// The button's text depends on whether a picture is set; the cancel control appears only
		// with one.
		backgroundBtnText.setText(background.length() > 0 ? "Заменить изображение" : "Выбрать изображение");
		backgroundCancelLayout.setVisibility(background.length() > 0 ? View.VISIBLE : View.GONE);
		// The colour's hex text is drawn in that colour itself.
		fontColorBtnText.setText(String.format("#%06X", fontColor & 0xFFFFFF));
		fontColorBtnText.setTextColor(fontColor);
		refreshIcon();
	}

	/** The portal's logo over the form. */
	private void refreshIcon() {
		AuthTokenStore.BrandInfo brand = AuthTokenStore.getBrandInfo();
		// The logo comes from BitmapLoader.loadCached for the brand's app address. Without a
		// brand, an address or a cached bitmap, the built-in drawable is shown.
		Bitmap logo = brand != null && brand.getAppUrl().length() > 0 ? BitmapLoader.loadCached(activity, brand.getAppUrl()) : null;
		if (logo != null) {
			appIconImg.setImageBitmap(logo);
		} else {
			appIconImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_main_menu_item_about"));
		}
	}

	private void load() {
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The server read runs off the main thread; its result is applied on the UI thread
				// below.
				final JSONObject page = LinksController.readStartPage();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// loading is cleared before the alive check, so it is reset even when the
						// screen has gone.
						loading = false;
						if (!BaseActivity.isAlive(activity)) {
							return;
						}
						if (page == null) {
							Toast.makeText(activity, "Не удалось загрузить стартовую страницу", Toast.LENGTH_LONG).show();
						} else if (savedState == null || savedState.equals(collect().toString())) {
							fill(page);
						}
					}
				});
			}
		}, "startpage-edit").start();
	}

	private boolean isChanged() {
		// Compares the form's JSON text with savedState. Before any fill, a null savedState counts
		// as unchanged.
		return savedState != null && !savedState.equals(collect().toString());
	}

	/** Back: with changes the user is asked to save them; true when the screen stays for that. */
	public boolean handleBackPressed() {
		if (busy) {
			return true;
		}
		if (!isChanged()) {
			return false;
		}
		// Result 2 saves and −3 finishes without saving. Any other result leaves the screen open
		// with the edits intact.
		BaseFragment dialog = new BaseFragment("Стартовая страница", "Сохранить изменения?", 2, -3, -1);
		DialogActivity.presentDialog(activity, dialog, new BaseFragment.DialogResultListener() {
			@Override
			public void onResult(BaseFragment d, int result) {
				if (result == 2) {
					save();
				} else if (result == -3) {
					activity.finish();
				}
			}
		}, false);
		// True while the dialog is up, so the caller does not close the screen itself.
		return true;
	}

	/** The bar's back icon leaves like back does. */
	public void handleBackIconClick() {
		if (!handleBackPressed()) {
			activity.finish();
		}
	}

	/** Saves the page on the server; the screen closes when it is saved. */
	private void save() {
		// Every value is sent as its string form. Booleans go as "true" or "false", home_page_type
		// as "0" to "2" and links as the JSON text of the array.
		JSONObject page = collect();
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		java.util.Iterator<String> keys = page.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			params.put(key, String.valueOf(page.opt(key)));
		}
		// Set before the request so back is swallowed until the answer comes.
		busy = true;
		ElementRequests.send("/portal/startpage/save", params, new ElementRequests.Result() {
			@Override
			public void onResult(JSONObject answer, String error) {
				busy = false;
				// The save counts only when the answer holds a "startpage" object.
				JSONObject saved = answer != null ? answer.optJSONObject("startpage") : null;
				if (saved == null) {
					// a server's refusal is an error the user may report (the settings decide)
					DialogActivity.presentDialog(activity, new BaseFragment("Стартовая страница", "Стартовая страница не сохранена: "
							+ (answer == null ? error : "нет ответа"), 0), null, SettingsPresenter.isReportDialogEnabled());
					return;
				}
				// The stored page and the new savedState both reflect what was saved before the
				// screen finishes.
				LinksController.storeStartPage(saved);
				savedState = collect().toString();
				ActionDispatcher.dispatch(185);
				Toast.makeText(activity, "Стартовая страница сохранена", Toast.LENGTH_LONG).show();
				activity.finish();
			}
		});
	}

	private void pickBackground() {
		// Below API 33 the storage read permission is checked first. Without it the permission is
		// requested and the method returns; onRequestPermissionsResult calls it again if the
		// permission is granted.
		if (Build.VERSION.SDK_INT < 33
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_STORAGE);
			return;
		}
		// Asks for any openable image through a chooser; the answer arrives in onActivityResult
		// with REQUEST_BACKGROUND.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
		BaseActivity.startActivityForResultLogged(activity, Intent.createChooser(intent, "Выберите изображение"), REQUEST_BACKGROUND, "eas:background");
	}

	/** The storage permission's answer: with it the picture can be picked. */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_STORAGE) {
			return;
		}
		// Only the first result is checked, since a single permission is requested.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			pickBackground();
		} else {
			Toast.makeText(activity, "Без доступа к файлам выбрать изображение нельзя", Toast.LENGTH_LONG).show();
		}
	}

	/** A picked background picture is sent to the server, which gives its address. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, a cancelled pick or a result without a Uri are ignored.
		if (requestCode != REQUEST_BACKGROUND || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		final Uri image = data.getData();
		busy = true;
		// The button shows the loading text until refreshVisibility rewrites it after the upload.
		backgroundBtnText.setText("Загрузка…");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = null;
				try {
					LinkedHashMap<String, Uri> files = new LinkedHashMap<String, Uri>();
					files.put("image", image);
					JSONObject answer = AddTalvovanMaterialController.postMultipart(activity, "/portal/startpage/background",
							new LinkedHashMap<String, String>(), files);
					// An empty or absent "url" leaves the address empty, which is treated as a
					// failure below.
					url = answer.optString("url", "");
				} catch (Exception e) {
					Logger.error("STARTPAGE", "background not sent", e);
				}
				final String result = url;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						busy = false;
						// On failure the previous background is kept; only a non-empty address
						// replaces it.
						if (result == null || result.length() == 0) {
							Toast.makeText(activity, "Изображение не загружено", Toast.LENGTH_LONG).show();
						} else {
							background = result;
						}
						refreshVisibility();
					}
				});
			}
		}, "startpage-background").start();
	}

	/** A loaded picture (message 86) may be the portal's logo. */
	public boolean handleMessage(Message msg) {
		// Does nothing before bindViews has run, and returns false in every case.
		if (msg.what == 86 && appIconImg != null) {
			refreshIcon();
		}
		return false;
	}

	public void onConfigurationChanged() {
		if (scrollView != null) {
			scrollView.requestLayout();
		}
	}

	public void onResume() {
		// The refresh is skipped before bindViews (appIconImg still null) and while the server
		// read runs.
		if (appIconImg != null && !loading) {
			refreshVisibility();
		}
	}
}
