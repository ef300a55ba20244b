/*
 * Drives a publishing form whose views the screen creates and hands over: bindViews stores and
 * labels them and wires the clicks, and refresh redraws the form from the controller's state
 * (kind, main photo, attachments, post time, sending flag). The screen must pass its activity
 * results, permission results and messages on to the handle methods. A pick goes through pick and
 * may first wait for a permission asked through PermissionRequester. send checks the form,
 * collects fields and files, uploads them on a worker thread with postMultipart, then reports on
 * the UI thread and opens the channel's feed.
 */
package app.about;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.Logger;
import app.ui.MultipartWriter;
import app.ui.ResourceUtils;
import app.ui.UrlUtils;
import app.ui.UserAgentHelper;
import app.ui.ViewUtils;
import contacts.Element;
import logging.CurrentUser;
import logging.ServerUrls;
import ru.talvovan.app_288000036641.BaseActivity;
import util.StringUtils;

/**
 * The screen that publishes material in a channel: news, a press release or an article, with a
 * title, options (pinned on top, for subscribers only), the author (the channel or the user), a
 * main photo, the text (tags stripped on request), the source's link and name, closed comments,
 * a time to publish at and attached files. "Create" sends it all as one multipart POST
 * /forum/material/add (fields element_type, element_id, kind, title, text, top, subscribers_only,
 * author, source_url, source_name, close_comments, post_time; files main_photo and attachment_N);
 * the server answers {"ser": S, "num": N} of the new message, or {"error": "..."}. Then the
 * channel's feed opens at it.
 */
public class AddTalvovanMaterialController {

	/** Asks the screen for the storage permission, answered in handlePermissionsResult. */
	public interface PermissionRequester {
		/**
		 * The answer must come back with this same code, because handlePermissionsResult compares
		 * it with pendingPick.
		 */
		void requestPermission(int callbackCode);
	}

	/** Request codes of picking the main photo and an attachment. */
	public static final int REQUEST_MAIN_PHOTO = 231;
	/**
	 * These codes also serve as permission request codes, and startPick uses them to choose the
	 * file type.
	 */
	public static final int REQUEST_ATTACHMENT = 232;

	/** The kinds of material as the server names them, in the order of the radio buttons. */
	private static final String[] KINDS = { "news", "press_release", "article" };
	/**
	 * KINDS and KIND_NAMES are both indexed by kind(): 0 news, 1 press release, 2 article.
	 */
	private static final String[] KIND_NAMES = { "Новость", "Пресс-релиз", "Статья" };

	private final BaseActivity activity;
	/**
	 * May be null: send then does nothing, and the labels leave out the name.
	 */
	private final Element channel;
	private final PermissionRequester permissionRequester;

	private ScrollView scrollView;
	private RadioButton typeNews;
	private RadioButton typePressRelease;
	private RadioButton typeArticle;
	private EditText titleEdit;
	private LinearLayout customOptionsTotalLayout;
	private CheckBox topCheckBox;
	private CheckBox visibilityCheckBox;
	private Spinner authorSpinner;
	private LinearLayout mainPhotoBtnLayout;
	private LinearLayout mainPhotoPreviewLayout;
	private ImageView mainPhotoPreview;
	private EditText messageEdit;
	private CheckBox clearTagsCheckBox;
	private LinearLayout sourceLinkLayout;
	private EditText sourceLinkEdit;
	private LinearLayout sourceNameLayout;
	private EditText sourceNameEdit;
	private CheckBox closeCommentsCheckBox;
	private TextView postDateText;
	private TextView postTimeText;
	private ImageView postTimeRemove;
	private TextView postTimeHint;
	private LinearLayout attachmentsNamesLayout;
	private TextView addButtonText;

	private ImageView barPhoto;
	private TextView barName;
	private TextView barStatus;
	/**
	 * The bar's views are touched only when this is true and bindActionBar has supplied them.
	 */
	private boolean actionBarEnabled = false;

	private Uri mainPhoto = null;
	/**
	 * Kept in pick order, duplicates allowed; they are sent as attachment_0, attachment_1 and so
	 * on, in this order.
	 */
	private final ArrayList<Uri> attachments = new ArrayList<Uri>();
	/** The time to publish at, epoch seconds; 0 publishes at once. */
	private int postTime = 0;
	/** The pick waiting for the permission (a request code), -1 for none. */
	private int pendingPick = -1;
	/**
	 * Set while an upload runs; it blocks a second send and changes the button's caption. It is
	 * cleared on the UI thread when the answer comes.
	 */
	private boolean sending = false;

	public AddTalvovanMaterialController(BaseActivity activity, Element channel, PermissionRequester permissionRequester) {
		this.activity = activity;
		this.channel = channel;
		this.permissionRequester = permissionRequester;
	}

	/** Takes the form's views, section by section, and sets them up. */
	public void bindViews(ScrollView scrollView, LinearLayout totalLayout,
			LinearLayout typeLayout, LinearLayout typeCaptionLayout, TextView typeCaption, RadioGroup typeRadioGroup,
			RadioButton typeNews, RadioButton typePressRelease, RadioButton typeArticle,
			LinearLayout titleLayout, LinearLayout titleCaptionLayout, TextView titleCaption, LinearLayout titleEditLayout, EditText titleEdit,
			LinearLayout customOptionsTotalLayout, LinearLayout customOptionsCaptionLayout,
			LinearLayout customOptionsLayout, LinearLayout topCheckBoxLayout, CheckBox topCheckBox, TextView topHintText,
			LinearLayout visibilityCheckBoxLayout, CheckBox visibilityCheckBox,
			LinearLayout authorLayout, LinearLayout authorCaptionLayout, TextView authorCaption, LinearLayout authorSpinnerOuterLayout,
			LinearLayout authorSpinnerInnerLayout, Spinner authorSpinner, ImageView authorSpinnerImg,
			LinearLayout mainPhotoLayout, LinearLayout mainPhotoCaptionLayout, TextView mainPhotoCaption, LinearLayout mainPhotoBtnLayout,
			LinearLayout addMainPhotoBtnLayout, TextView addMainPhotoBtnText,
			LinearLayout mainPhotoPreviewLayout, LinearLayout mainPhotoPreviewCaptionLayout, LinearLayout mainPhotoPreviewImageLayout,
			ImageView mainPhotoPreview, ImageView mainPhotoPreviewDelete,
			LinearLayout messageLayout, LinearLayout messageCaptionLayout, TextView messageCaption, LinearLayout messageEditLayout, EditText messageEdit,
			LinearLayout clearTagsLayout, LinearLayout clearTagsCaptionLayout, LinearLayout clearTagsCheckBoxLayout, CheckBox clearTagsCheckBox,
			LinearLayout sourceLinkLayout, LinearLayout sourceLinkCaptionLayout, TextView sourceLinkCaption, LinearLayout sourceLinkEditLayout, EditText sourceLinkEdit,
			LinearLayout sourceNameLayout, LinearLayout sourceNameCaptionLayout, TextView sourceNameCaption, LinearLayout sourceNameEditLayout, EditText sourceNameEdit,
			LinearLayout closeCommentsLayout, LinearLayout closeCommentsCaptionLayout, LinearLayout closeCommentsCheckBoxLayout, CheckBox closeCommentsCheckBox,
			LinearLayout postTimeLayout, LinearLayout postTimeCaptionLayout, TextView postTimeCaption, LinearLayout postTimeValuesLayout,
			LinearLayout postTimeDateTimeValuesLayout, TextView postDateText, TextView postTimeText, ImageView postTimeRemove,
			LinearLayout postTimeHintLayout, LinearLayout postTimeHintCaptionLayout, LinearLayout postTimeHintValueLayout, TextView postTimeHint,
			LinearLayout attachmentsLayout, LinearLayout attachmentsCaptionLayout, TextView attachmentsCaption, LinearLayout attachmentsBtnLayout,
			LinearLayout addAttachmentsBtnLayout, TextView addAttachmentsBtnText, LinearLayout attachmentsNamesLayout,
			LinearLayout createBtnLayout, LinearLayout addBtnLayout, TextView addButtonText) {
		// Only views that refresh or send read later are stored; the rest are set up here and not
		// kept.
		this.scrollView = scrollView;
		this.typeNews = typeNews;
		this.typePressRelease = typePressRelease;
		this.typeArticle = typeArticle;
		this.titleEdit = titleEdit;
		this.customOptionsTotalLayout = customOptionsTotalLayout;
		this.topCheckBox = topCheckBox;
		this.visibilityCheckBox = visibilityCheckBox;
		this.authorSpinner = authorSpinner;
		this.mainPhotoBtnLayout = mainPhotoBtnLayout;
		this.mainPhotoPreviewLayout = mainPhotoPreviewLayout;
		this.mainPhotoPreview = mainPhotoPreview;
		this.messageEdit = messageEdit;
		this.clearTagsCheckBox = clearTagsCheckBox;
		this.sourceLinkLayout = sourceLinkLayout;
		this.sourceLinkEdit = sourceLinkEdit;
		this.sourceNameLayout = sourceNameLayout;
		this.sourceNameEdit = sourceNameEdit;
		this.closeCommentsCheckBox = closeCommentsCheckBox;
		this.postDateText = postDateText;
		this.postTimeText = postTimeText;
		this.postTimeRemove = postTimeRemove;
		this.postTimeHint = postTimeHint;
		this.attachmentsNamesLayout = attachmentsNamesLayout;
		this.addButtonText = addButtonText;

		typeCaption.setText("Тип материала");
		typeNews.setText(KIND_NAMES[0]);
		typePressRelease.setText(KIND_NAMES[1]);
		typeArticle.setText(KIND_NAMES[2]);
		titleCaption.setText("Заголовок");
		topCheckBox.setText("Закрепить вверху ленты");
		topHintText.setText("Материал будет показан первым, пока не закреплен другой");
		visibilityCheckBox.setText("Только для подписчиков");
		authorCaption.setText("Автор");
		mainPhotoCaption.setText("Главное фото");
		addMainPhotoBtnText.setText("Выбрать фото");
		messageCaption.setText("Текст");
		clearTagsCheckBox.setText("Убрать из текста HTML-теги");
		sourceLinkCaption.setText("Ссылка на источник");
		sourceNameCaption.setText("Название источника");
		closeCommentsCheckBox.setText("Закрыть комментарии");
		postTimeCaption.setText("Время публикации");
		postTimeHint.setText("Без времени материал публикуется сразу");
		attachmentsCaption.setText("Вложения");
		addAttachmentsBtnText.setText("Добавить файл");
		addButtonText.setText("Опубликовать");

		// Every field above is assigned before this point, so the refresh that setChecked below
		// fires can already draw the whole form.
		typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				refresh();
			}
		});
		// News is the default; kind() also gives 0 when no button is checked.
		typeNews.setChecked(true);

		// The order matters: send maps position 1 to "user" and any other position to "channel".
		ArrayList<String> authors = new ArrayList<String>();
		authors.add("Канал" + (channel != null ? " \"" + channel.getName() + "\"" : ""));
		// With no current user the name is "", and the entry is shown without it.
		String me = CurrentUser.getCurrent() != null ? CurrentUser.getCurrent().getName() : "";
		authors.add("От своего имени" + (me.length() > 0 ? " (" + me + ")" : ""));
		ArrayAdapter<String> authorAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, authors);
		authorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		authorSpinner.setAdapter(authorAdapter);
		authorSpinnerImg.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_arrow_drop_down"));
		View.OnClickListener openAuthors = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The arrow and the inner layout both open the spinner's dropdown.
				AddTalvovanMaterialController.this.authorSpinner.performClick();
			}
		};
		authorSpinnerImg.setOnClickListener(openAuthors);
		authorSpinnerInnerLayout.setOnClickListener(openAuthors);

		View.OnClickListener pickPhoto = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick(REQUEST_MAIN_PHOTO);
			}
		};
		addMainPhotoBtnLayout.setOnClickListener(pickPhoto);
		addMainPhotoBtnText.setOnClickListener(pickPhoto);
		mainPhotoPreviewDelete.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_talvovan_delete_email"));
		mainPhotoPreviewDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the chosen URI is dropped; refresh swaps the preview back for the pick
				// button.
				mainPhoto = null;
				refresh();
			}
		});
		View.OnClickListener pickFile = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick(REQUEST_ATTACHMENT);
			}
		};
		addAttachmentsBtnLayout.setOnClickListener(pickFile);
		addAttachmentsBtnText.setOnClickListener(pickFile);

		View.OnClickListener pickTime = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPostTime();
			}
		};
		postDateText.setOnClickListener(pickTime);
		postTimeText.setOnClickListener(pickTime);
		postTimeDateTimeValuesLayout.setOnClickListener(pickTime);
		postTimeRemove.setImageDrawable(ResourceUtils.loadDrawable("@drawable;vmg_talvovan_delete_email"));
		postTimeRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 means publish at once; refresh shows the immediate caption and the hint again.
				postTime = 0;
				refresh();
			}
		});

		// Three views share this listener; the sending flag in send stops repeated taps from
		// posting twice.
		View.OnClickListener create = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		};
		createBtnLayout.setOnClickListener(create);
		addBtnLayout.setOnClickListener(create);
		addButtonText.setOnClickListener(create);

		for (TextView tv : new TextView[] { typeCaption, titleCaption, topHintText, authorCaption, mainPhotoCaption, addMainPhotoBtnText, messageCaption,
				sourceLinkCaption, sourceNameCaption, postTimeCaption, postDateText, postTimeText, postTimeHint, attachmentsCaption,
				addAttachmentsBtnText, addButtonText, titleEdit, messageEdit, sourceLinkEdit, sourceNameEdit }) {
			ViewUtils.applyFont(tv, activity);
		}
		// The text and visibility set above change sizes, so a new layout pass is asked for.
		totalLayout.requestLayout();
		refresh();
	}

	/** Takes the views of the screen's own bar: the channel's picture and name. */
	public void bindActionBar(View backButton, ImageView photo, ImageView status, ImageView alarmAnimation, ImageView typingAnimation,
			LinearLayout clickableLayout, LinearLayout leftLayout, LinearLayout rightLayout, TextView name, TextView exStatus) {
		barPhoto = photo;
		barName = name;
		barStatus = exStatus;
		// Each of these views is null-checked, since the screen may not have them.
		for (ImageView v : new ImageView[] { status, alarmAnimation, typingAnimation }) {
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
		if (clickableLayout != null) {
			clickableLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (channel != null) {
						BaseActivity.openInfo(activity, channel);
					}
				}
			});
		}
	}

	/** Whether the screen's own bar is shown and so drawn by refresh. */
	public void setActionBarEnabled(boolean enabled) {
		// Nothing is redrawn here; the change shows at the next refresh.
		actionBarEnabled = enabled;
	}

	/** Shows the form for the chosen kind, the photo, the time and the attachments, and the bar. */
	public void refresh() {
		// The bar is drawn even before bindViews; refresh then stops at the titleEdit check.
		if (actionBarEnabled && barName != null) {
			barName.setText("Новый материал: " + KIND_NAMES[kind()]);
			barStatus.setText(channel != null ? channel.getName() : "");
			if (barPhoto != null && channel != null) {
				// handleMessage calls refresh on message 86, which sets the channel's icon again.
				barPhoto.setImageDrawable(channel.loadIcon(null).drawable);
			}
		}
		if (titleEdit == null) {
			return;
		}
		// Pinning and subscribers-only are shown only for news, and the source fields are hidden
		// for articles (kind 2). send follows the same rules, sending "0" and "" for the hidden
		// ones.
		boolean news = kind() == 0;
		customOptionsTotalLayout.setVisibility(news ? View.VISIBLE : View.GONE);
		sourceLinkLayout.setVisibility(kind() != 2 ? View.VISIBLE : View.GONE);
		sourceNameLayout.setVisibility(kind() != 2 ? View.VISIBLE : View.GONE);

		// The preview is decoded again from the URI on each refresh; a null bitmap clears the
		// image.
		Bitmap photo = mainPhoto != null ? readPreview(mainPhoto) : null;
		mainPhotoPreview.setImageBitmap(photo);
		mainPhotoPreviewLayout.setVisibility(mainPhoto != null ? View.VISIBLE : View.GONE);
		mainPhotoBtnLayout.setVisibility(mainPhoto != null ? View.GONE : View.VISIBLE);

		// postTime is in epoch seconds and is formatted here as a date and a time.
		if (postTime > 0) {
			postDateText.setText(StringUtils.formatDate("dd.MM.yyyy", postTime));
			postTimeText.setText(StringUtils.formatDate("HH:mm", postTime));
		} else {
			postDateText.setText("Сразу");
			postTimeText.setText("");
		}
		postTimeRemove.setVisibility(postTime > 0 ? View.VISIBLE : View.GONE);
		postTimeHint.setVisibility(postTime > 0 ? View.GONE : View.VISIBLE);

		// The attachment rows are rebuilt on every refresh; a tap on a row takes its file out.
		attachmentsNamesLayout.removeAllViews();
		for (final Uri uri : attachments) {
			TextView name = new TextView(activity);
			ViewUtils.applyFont(name, activity);
			name.setText("✕ " + displayName(uri));
			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// ArrayList.remove(Object) removes the first equal URI, so when a file was
					// picked twice, one copy stays.
					attachments.remove(uri);
					refresh();
				}
			});
			attachmentsNamesLayout.addView(name);
		}
		addButtonText.setText(sending ? "Публикация…" : "Опубликовать");
	}

	/** A loaded picture (message 86) may be the channel's: the bar is drawn again. */
	public boolean handleMessage(Message msg) {
		// Redraws only while the bar is shown, since only the bar uses the loaded picture.
		if (msg.what == 86 && actionBarEnabled) {
			refresh();
		}
		// Returns false, so the message stays available to other handlers.
		return false;
	}

	/** A picked photo or file joins the form. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and empty results are ignored; an unknown request code returns before
		// refresh.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		if (requestCode == REQUEST_MAIN_PHOTO) {
			// A new photo replaces the previous one.
			mainPhoto = data.getData();
		} else if (requestCode == REQUEST_ATTACHMENT) {
			attachments.add(data.getData());
		} else {
			return;
		}
		refresh();
	}

	/** The storage permission's answer: the waiting pick goes on when granted. */
	public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers to other requests are ignored, and once pendingPick is back at -1 a repeated
		// answer is ignored too.
		if (requestCode != pendingPick) {
			return;
		}
		pendingPick = -1;
		// Only the first result is checked; an empty or null array counts as refused.
		if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startPick(requestCode);
		} else {
			Toast.makeText(activity, "Без доступа к файлам выбрать файл нельзя", Toast.LENGTH_LONG).show();
		}
	}

	/** The form's state, for the log. */
	public String getInfo() {
		// The photo is logged only as true or false, and the attachments only as a count.
		return String.format("channel=%s;kind=%s;photo=%s;attachments=%d;post_time=%d", Element.toRef(channel), KINDS[kind()],
				mainPhoto != null, attachments.size(), postTime);
	}

	/**
	 * Returns 0 whenever the radio buttons are not bound yet.
	 */
	private int kind() {
		if (typePressRelease != null && typePressRelease.isChecked()) {
			return 1;
		}
		if (typeArticle != null && typeArticle.isChecked()) {
			return 2;
		}
		return 0;
	}

	/** Picks a file, asking for the storage permission first where the system has it. */
	private void pick(int requestCode) {
		// Below API 33 the read-storage permission must be granted first; from 33 on, the pick
		// starts at once.
		if (Build.VERSION.SDK_INT < 33
				&& ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The code is remembered so that the permission's answer can resume this pick.
			pendingPick = requestCode;
			permissionRequester.requestPermission(requestCode);
			return;
		}
		startPick(requestCode);
	}

	private void startPick(int requestCode) {
		// GET_CONTENT with CATEGORY_OPENABLE asks for files that can be opened as streams; images
		// only for the main photo, any type for attachments.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
				.setType(requestCode == REQUEST_MAIN_PHOTO ? "image/*" : "*/*");
		// The result comes back through handleActivityResult with the same request code.
		BaseActivity.startActivityForResultLogged(activity, Intent.createChooser(intent, "Выберите файл"), requestCode, "atma:pick " + requestCode);
	}

	private void pickPostTime() {
		// The current postTime (0 when none is set) is handed to the picker; the chosen seconds
		// replace it and the form redraws.
		ViewUtils.pickDateTime(activity, postTime, seconds -> {
			postTime = seconds;
			refresh();
		});
	}

	/** Checks the form and sends it in the background. */
	private void send() {
		// Taps are ignored while an upload runs or when there is no channel.
		if (sending || channel == null) {
			return;
		}
		String title = titleEdit.getText().toString().trim();
		String text = messageEdit.getText().toString().trim();
		// Both texts are trimmed first, so a title of spaces alone is refused.
		if (title.length() == 0) {
			Toast.makeText(activity, "Задайте заголовок", Toast.LENGTH_LONG).show();
			titleEdit.requestFocus();
			return;
		}
		if (text.length() == 0) {
			Toast.makeText(activity, "Задайте текст", Toast.LENGTH_LONG).show();
			messageEdit.requestFocus();
			return;
		}
		if (clearTagsCheckBox.isChecked()) {
			// Removes everything from a '<' to the next '>': "<p>Hello</p>" becomes "Hello", while
			// a lone '<' stays.
			text = text.replaceAll("<[^>]*>", "");
		}
		// A set time earlier than CurrentUser.getServerTime() is refused; 0 skips the check.
		if (postTime > 0 && postTime < CurrentUser.getServerTime()) {
			Toast.makeText(activity, "Время публикации уже прошло", Toast.LENGTH_LONG).show();
			return;
		}
		// A LinkedHashMap keeps the insertion order, so the parts are written in the order below.
		final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("element_type", String.valueOf(channel.getType()));
		fields.put("element_id", String.valueOf(channel.getId()));
		fields.put("kind", KINDS[kind()]);
		fields.put("title", title);
		fields.put("text", text);
		// Pinning and subscribers-only go out as "1" only for news; other kinds send "0" even if a
		// box was checked earlier.
		fields.put("top", kind() == 0 && topCheckBox.isChecked() ? "1" : "0");
		fields.put("subscribers_only", kind() == 0 && visibilityCheckBox.isChecked() ? "1" : "0");
		fields.put("author", authorSpinner.getSelectedItemPosition() == 1 ? "user" : "channel");
		// Articles send empty source fields, since their source views are hidden.
		fields.put("source_url", kind() != 2 ? sourceLinkEdit.getText().toString().trim() : "");
		fields.put("source_name", kind() != 2 ? sourceNameEdit.getText().toString().trim() : "");
		fields.put("close_comments", closeCommentsCheckBox.isChecked() ? "1" : "0");
		fields.put("post_time", String.valueOf(postTime));
		// The main photo, when set, goes first, then the attachments: two files become
		// attachment_0 and attachment_1.
		final LinkedHashMap<String, Uri> files = new LinkedHashMap<String, Uri>();
		if (mainPhoto != null) {
			files.put("main_photo", mainPhoto);
		}
		for (int i = 0; i < attachments.size(); i++) {
			files.put("attachment_" + i, attachments.get(i));
		}
		// The flag is set and the form redrawn before the thread starts, so the button shows
		// progress and taps are ignored.
		sending = true;
		refresh();
		BaseActivity.hideKeyboard(activity, messageEdit);
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = null;
				String error;
				try {
					answer = postMultipart(activity, "/forum/material/add", fields, files);
					// A missing "error" key gives "", which counts as success below; an exception
					// gives a general message instead.
					error = answer.optString("error", "");
				} catch (Exception e) {
					Logger.error("MATERIAL", "material not sent", e);
					error = "не удалось сделать запрос на сервер";
				}
				// result is non-null only when there is no error text, so the UI code has a single
				// case to test.
				final JSONObject result = error.length() == 0 ? answer : null;
				final String finalError = error;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cleared before the alive check, so the flag is reset even when the
						// screen has closed.
						sending = false;
						if (!BaseActivity.isAlive(activity)) {
							return;
						}
						refresh();
						if (result == null) {
							Toast.makeText(activity, "Материал не опубликован: " + finalError, Toast.LENGTH_LONG).show();
							return;
						}
						// postTime is read on the UI thread when the answer arrives.
						Toast.makeText(activity, postTime > 0 ? "Материал будет опубликован в заданное время" : "Материал опубликован", Toast.LENGTH_LONG).show();
						// The feed opens at the new message's ser and num, or -1 when missing, and
						// this screen closes.
						Intent forum = BaseActivity.createForumIntent(activity, channel.getId(), channel.getType(), false, "",
								result.optInt("ser", -1), result.optInt("num", -1));
						BaseActivity.startActivityLogged(activity, forum, "atma:published");
						activity.finish();
					}
				});
			}
		}, "material").start();
	}

	/**
	 * Sends a multipart POST to a path of the server (with the user and the session) and reads
	 * its JSON answer, on the calling thread: the fields, then each file under its field name.
	 */
	public static JSONObject postMultipart(Activity activity, String path, Map<String, String> fields, Map<String, Uri> files) throws Exception {
		// The path and the __USER_ID__ and __SESSION_ID__ query placeholders go through
		// ServerUrls.resolve before the request is made.
		String url = ServerUrls.resolve(UrlUtils.getBaseUrl() + path + "?user_id=__USER_ID__&session_id=__SESSION_ID__");
		// The boundary marks the parts; it is derived from the current time in milliseconds.
		String boundary = "----talvovan" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			UserAgentHelper.applyUserAgent(conn);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Chunk length 0 uses the default chunk size, so the body is streamed rather than
			// buffered to learn its length.
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			MultipartWriter.writeStart(out, boundary);
			// Tells MultipartWriter whether a part has come before; it is true from the second
			// part on, field or file.
			boolean notFirst = false;
			for (Map.Entry<String, String> field : fields.entrySet()) {
				MultipartWriter.writeField(out, boundary, field.getKey(), field.getValue(), notFirst);
				notFirst = true;
			}
			for (Map.Entry<String, Uri> file : files.entrySet()) {
				// Double quotes are removed because the name is written inside the quoted filename
				// of the part's header.
				String name = displayName(activity, file.getValue()).replace("\"", "");
				InputStream in = activity.getContentResolver().openInputStream(file.getValue());
				MultipartWriter.writeFile(out, boundary, "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + name + "\"",
						name, in, notFirst);
				notFirst = true;
			}
			MultipartWriter.writeEnd(out, boundary);
			out.close();
			// Any code other than 200 throws, which send's thread reports as a failed request.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("response code " + code + " for " + path);
			}
			// The body must be JSON; other text makes the JSONObject constructor throw.
			return new JSONObject(StringUtils.readStream(conn.getInputStream()));
		} finally {
			// The connection is released on success and on every failure.
			conn.disconnect();
		}
	}

	private String displayName(Uri uri) {
		return displayName(activity, uri);
	}

	/** The name a picked file shows under, its last path segment when the provider gives none. */
	static String displayName(Activity activity, Uri uri) {
		// Asks the content provider for the display name; try-with-resources closes the cursor.
		try (Cursor c = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (c != null && c.moveToFirst() && c.getString(0) != null) {
				return c.getString(0);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		// Without a name it falls back to the URI's last path segment, through
		// StringUtils.orDefault with "file".
		return StringUtils.orDefault(uri.getLastPathSegment(), "file");
	}

	/** A small copy of a picked photo for the preview, null when it can't be read. */
	private Bitmap readPreview(Uri uri) {
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of each side: a 4000x3000 photo gives a 1000x750 bitmap, a
			// sixteenth of the pixels.
			options.inSampleSize = 4;
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}
}
