/*
 * Lets the user try system font families, text size in sp and extra line spacing on an editable
 * preview, and keeps these choices and the preview text in the "fonttests" preferences group. Font
 * names come from the Typeface system font map, read by reflection into a static list that backs
 * the picker dialog. The fields currentFontName, fontSize and lineSpacing are changed by onClick,
 * the picker and two text watchers. updateFontViews then pushes them to the label and edits, and
 * applyFontToPreview pushes them to the preview. Settings load in onCreate, onStart and onResume
 * and are saved in onPause and onStop.
 */
package ru.talvovan.app_288000036641;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import core.AppInfo;

import app.ui.Logger;

import ru.talvovan.app_288000036641.utils.BaseFragment;

import util.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.ui.BackgroundUtils;
import app.ui.BundleUtils;
import app.ui.DeviceUtils;
import app.ui.PrefsUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import logging.ElementSync;

/**
 * One listener serves every button on the screen; onClick tells them apart by view id.
 */
public class FontTestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so every instance shares one list; loadFontNames rebuilds it from scratch, and its
     * positions are the positions shown in the picker.
     */
    private static List<String> fontNames = new ArrayList<String>();

    /**
     * Null when no font is stored; the reset button sets "unknown", which is not a map key, so
     * updateFontViews replaces it with the label's own font name.
     */
    private String currentFontName = null;
    /**
     * In sp; any value of zero or below means unset, and updateFontViews then takes the label's
     * text size instead (loadSettings yields -1 when nothing is stored).
     */
    private float fontSize = 0;
    private float lineSpacing = 0;
    /**
     * Set just before a programmatic setText so the matching watcher skips exactly one change and
     * does not feed the value back; loadSettings and updateFontViews set these flags.
     */
    private boolean suppressSizeWatcher = false;
    private boolean suppressSpacingWatcher = false;
    /**
     * True when no spacing is stored, so the next updateFontViews takes the label's line spacing
     * extra once and clears the flag.
     */
    private boolean resetSpacingPending = false;

    private LinearLayout updateLayout;
    private Button updateButton;
    private TextView dpiInfoView;
    private TextView currentFontNameView;
    private Button setFontButton;
    private Button resetFontButton;
    private EditText previewText;
    private EditText fontSizeEdit;
    private Button increaseSizeButton;
    private Button decreaseSizeButton;
    private TextView lineSpacingCaption;
    private EditText lineSpacingEdit;
    private Button increaseSpacingButton;
    private Button decreaseSpacingButton;

    /**
     * True only for a non-null name present in the freshly reloaded map.
     */
    private boolean isFontAvailable(String name) {
        return indexOfFont(name) >= 0;
    }

    /**
     * Reloads the names on every call; -1 for null or an absent name, which the picker treats as
     * no preselected row.
     */
    private int indexOfFont(String name) {
        if (name != null) {
            loadFontNames();
            return fontNames.indexOf(name);
        } else {
            return -1;
        }
    }

    /**
     * Returns the first map key whose Typeface equals tf, or "unknown" for a null tf, no match, or
     * a logged reflection failure.
     */
    private String findFontName(Typeface tf) {
        String name = "unknown";
        if (tf != null) {
            try {
                // The system font map is hidden, so it is read via reflection
                Typeface def = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                Field field = Typeface.class.getDeclaredField("sSystemFontMap");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<String, Typeface> fonts = (Map<String, Typeface>) field.get(def);
                for (Map.Entry<String, Typeface> e : fonts.entrySet()) {
                    if (e.getValue().equals(tf)) {
                        name = e.getKey();
                        // Several names can map to one Typeface; the break keeps the first one met
                        // in map iteration order.
                        break;
                    }
                }
            } catch (Exception ex) {
                app.ui.Logger.logException(ex);
            }
        }
        return name;
    }

    /**
     * Clears first, so if reflection fails the list stays empty and the picker shows no rows.
     */
    private void loadFontNames() {
        fontNames.clear();
        try {
            Typeface def = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Typeface> fonts = (Map<String, Typeface>) field.get(def);
            for (Map.Entry<String, Typeface> e : fonts.entrySet()) {
                fontNames.add(e.getKey());
            }
        } catch (Exception ex) {
            app.ui.Logger.logException(ex);
        }
    }

    /**
     * Builds text such as "DPI=..., SD=..., w=1080 px, h=1920 px"; it runs again from
     * onConfigurationChanged, so width and height follow rotation.
     */
    private void updateDpiInfo() {
        if (dpiInfoView == null) return;
        String s1 = String.format("DPI=%s", ResourceUtils.getDpi());
        String s2 = String.format(", SD=%s", ResourceUtils.getScaledDensity());
        Point size = getScreenSize();
        int width = size.x;
        int height = size.y;
        String s3 = String.format(", w=%d px, h=%d px", width, height);
        dpiInfoView.setText(s1 + s2 + s3);
    }



    /**
     * First fills gaps from currentFontNameView: an unavailable name becomes that view's font
     * name, a non-positive size becomes its text size converted to sp, and a pending spacing reset
     * copies its line spacing extra. With updateEdits false only the name label changes, which
     * keeps user text in the edits intact. With true both edits are rewritten behind their
     * suppress flags.
     */
    private void updateFontViews(boolean updateEdits) {
        if (currentFontNameView != null) {
            if (!isFontAvailable(currentFontName)) {
                currentFontName = findFontName(currentFontNameView.getTypeface());
            }
            if (fontSize <= 0) {
                fontSize = ViewUtils.pxToSp(currentFontNameView.getTextSize(), this);
            }
            if (resetSpacingPending) {
                resetSpacingPending = false;
                // getLineSpacingExtra needs API 16; on older systems lineSpacing keeps the 0 that
                // loadSettings parsed.
                if (Logger.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                    lineSpacing = currentFontNameView.getLineSpacingExtra();
                }
            }
        }
        if (currentFontNameView != null) currentFontNameView.setText(currentFontName);
        if (fontSizeEdit != null && updateEdits) {
            suppressSizeWatcher = true;
            fontSizeEdit.setText(String.valueOf(fontSize));
        }
        if (lineSpacingEdit != null && updateEdits) {
            suppressSpacingWatcher = true;
            lineSpacingEdit.setText(String.valueOf(lineSpacing));
        }
    }

    /**
     * Reads all four values; each missing value falls back (name to null, size to -1, spacing to a
     * pending reset) before updateFontViews(true) fills the gaps and shows them.
     */
    private void loadSettings() {
        suppressSizeWatcher = true;
        currentFontName = PrefsUtils.getString("fonttests", "fonttests_name", "", true);
        // An empty stored name becomes null so isFontAvailable fails and the name is taken from
        // the label.
        if (currentFontName.length() == 0) {
            currentFontName = null;
        }
        fontSize = StringUtils.parseFloat(PrefsUtils.getString("fonttests", "fonttests_spsize", "", true), -1f);
        String spacingText = PrefsUtils.getString("fonttests", "fonttests_linespacingsize", "", true);
        // A missing or blank spacing string marks the reset, and parseFloat falls back to 0
        // meanwhile.
        resetSpacingPending = spacingText.trim().length() == 0;
        lineSpacing = StringUtils.parseFloat(spacingText, 0f);
        updateFontViews(true);
        final String text = PrefsUtils.getString("fonttests", "fonttests_text", "Test text", true);
        if (previewText != null) previewText.setText(text);
    }

    /**
     * A null name is stored as "", which loadSettings turns back into null.
     */
    private void saveSettings() {
        PrefsUtils.putString("fonttests", "fonttests_name", StringUtils.orDefault(currentFontName, ""), true);
        PrefsUtils.putFloat("fonttests", "fonttests_spsize", fontSize, true);
        PrefsUtils.putFloat("fonttests", "fonttests_linespacingsize", lineSpacing, true);
        PrefsUtils.putString("fonttests", "fonttests_text", previewText != null ? previewText.getText().toString() : "", true);
    }

    /**
     * Typeface.create with a null family name gives the default family; size and spacing go
     * through ViewUtils.
     */
    private void applyFontToPreview() {
        if (previewText != null) {
            Typeface tf = Typeface.create(currentFontName, Typeface.NORMAL);
            previewText.setTypeface(tf);
            ViewUtils.setTextSize(previewText, fontSize);
            ViewUtils.setLineSpacing(previewText, lineSpacing);
        }
    }

    /**
     * Reloads the names so the adapter rows and chosenIndex agree. Picking a row sets the name,
     * updates only the label (the edits keep their text), restyles the preview and dismisses.
     * Cancel changes nothing.
     */
    private void showFontPicker(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Выбрать шрифт");
        builder.setNegativeButton("Отмена", null);
        loadFontNames();
        int chosenIndex = indexOfFont(currentFontName);
        builder.setSingleChoiceItems(
        new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice, fontNames),
        chosenIndex,
        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                if (which >= 0) {
                    currentFontName = fontNames.get(which);
                    updateFontViews(false);
                    applyFontToPreview();
                }
                // Any failure while dismissing is ignored.
                try {
                    dialog.dismiss();
                } catch (Exception e) {}
            }
        }
        );
        builder.show();
    }



    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        setActionBarTitle(StringUtils.getString(this, R.string.action_font_tests));
        refreshActionBar();
    }

    /**
     * The update row is shown only while DeviceUtils.getStatus() is zero or above; onCreate hides
     * it until onStart or onResume calls this.
     */
    public void updateUpdateLayoutVisibility() {
        int status = DeviceUtils.getStatus();
        boolean visible = status >= 0;
        if (updateLayout != null) {
            updateLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }



    /**
     * The base class gets the message first. A MESSAGE_CHANGED with arg1 7 only refreshes the
     * update row, and false is still returned.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (msg.what == ElementSync.MESSAGE_CHANGED) {
            if (msg.arg1 == 7) {
                updateUpdateLayoutVisibility();
            }
            return false;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results that carry a data intent, with request code 10 and RESULT_OK, are looked
        // at.
        if (data == null) return;

        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            String command = BundleUtils.getString(data, "chosen_item_fragment", "");
            if (command.startsWith("base_activity_")) {
                command.replace("base_activity_", "").equals("font_test");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int itemId = v.getId();
        switch (itemId) {
            case R.id.activityFontTestClearDB:
                // Only result 2 from the confirmation dialog clears the database, and the process
                // is then ended.
                DialogActivity.presentDialog(this, new BaseFragment("База данных", "Удалить все данные из базы данных?", 2, -3), new BaseFragment.DialogResultListener() {

                    @Override
                    public void onResult(BaseFragment src, int result) {
                        if (result == 2) {
                            AppInfo.clearDatabase();
                            System.exit(0);
                        }
                    }
                }, false);
                break;
            case R.id.activityFontTestDecLineSpacingBtn:
                if (lineSpacingEdit != null) {
                    // The compound assignment updates lineSpacing before setText. The watcher then
                    // re-parses the same value, and there is no lower bound, so spacing can go
                    // negative.
                    lineSpacingEdit.setText(String.valueOf(lineSpacing -= 0.1f));
                }
                break;
            case R.id.activityFontTestDecSizeBtn:
                // Steps down by 1 only while the size is above 1: 14 stops at 1, while 1.5 can
                // reach 0.5, which the watcher still accepts as positive.
                if (fontSizeEdit != null && fontSize > 1) {
                    fontSizeEdit.setText(String.valueOf(fontSize -= 1));
                }
                break;
            case R.id.activityFontTestINI:
                startActivityLogged(this, new Intent(this, IniContentsActivity.class), "fta:ini");
                break;
            case R.id.activityFontTestIncLineSpacingBtn:
                if (lineSpacingEdit != null) {
                    lineSpacingEdit.setText(String.valueOf(lineSpacing += 0.1f));
                }
                break;
            case R.id.activityFontTestIncSizeBtn:
                // No upper bound; the watcher re-parses the new text and restyles the preview.
                if (fontSizeEdit != null) {
                    fontSizeEdit.setText(String.valueOf(fontSize += 1));
                }
                break;
            case R.id.activityFontTestSetDefFontBtn:
                // Traced: after applyFont, the name "unknown" fails isFontAvailable, so
                // updateFontViews takes the label's font name, and applyFontToPreview then creates
                // the preview typeface from that name.
                ViewUtils.applyFont(previewText, this);
                currentFontName = "unknown";
                updateFontViews(false);
                applyFontToPreview();
                break;
            case R.id.activityFontTestSetFontBtn:
                showFontPicker(this);
                break;
            case R.id.activityFontTestShowDB:
                startActivityLogged(this, new Intent(this, AndroidDatabaseManager.class), "fta:db");
                break;
            case R.id.activityFontTestVMG:
                startActivityLogged(this, new Intent(this, VMGDemoActivity.class), "fta:vmg");
                break;
            case R.id.activityFontTestUpdate:
                // Starts a new task only when none is running, and sets the context before
                // execute.
                if (!DeviceUtils.isUpdateRunning()) {
                    DeviceUtils.setContext(this);
                    new DeviceUtils().execute();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDpiInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_font_tests);

        currentFontNameView = (TextView) findViewById(R.id.activityFontTestCurrFontName);
        dpiInfoView = (TextView) findViewById(R.id.activityFontTestsDPIWidthTextView);
        ViewUtils.applyBaseStyle(currentFontNameView);
        ViewUtils.applyBaseStyle(dpiInfoView);
        ViewUtils.applyBaseStyle(findViewById(R.id.activityFontTestFontNameCaption));
        ViewUtils.applyBaseStyle(findViewById(R.id.activityFontTestFontSizeCaption));
        fontSizeEdit = (EditText) findViewById(R.id.activityFontTestFontSizeValue);
        ViewUtils.applyBaseStyle(fontSizeEdit);
        setFontButton = (Button) findViewById(R.id.activityFontTestSetFontBtn);
        ViewUtils.applyBaseStyle(setFontButton);
        resetFontButton = (Button) findViewById(R.id.activityFontTestSetDefFontBtn);
        ViewUtils.applyBaseStyle(resetFontButton);
        increaseSizeButton = (Button) findViewById(R.id.activityFontTestIncSizeBtn);
        ViewUtils.applyBaseStyle(increaseSizeButton);
        decreaseSizeButton = (Button) findViewById(R.id.activityFontTestDecSizeBtn);
        ViewUtils.applyBaseStyle(decreaseSizeButton);
        lineSpacingCaption = (TextView) findViewById(R.id.activityFontTestLineSpacingCaption);
        ViewUtils.applyBaseStyle(lineSpacingCaption);
        lineSpacingEdit = (EditText) findViewById(R.id.activityFontTestLineSpacingValue);
        ViewUtils.applyBaseStyle(lineSpacingEdit);
        increaseSpacingButton = (Button) findViewById(R.id.activityFontTestIncLineSpacingBtn);
        ViewUtils.applyBaseStyle(increaseSpacingButton);
        decreaseSpacingButton = (Button) findViewById(R.id.activityFontTestDecLineSpacingBtn);
        ViewUtils.applyBaseStyle(decreaseSpacingButton);
        Button v = (Button) findViewById(R.id.activityFontTestVMG);
        ViewUtils.applyBaseStyle(v);
        v.setOnClickListener(this);
        v = (Button) findViewById(R.id.activityFontTestINI);
        ViewUtils.applyBaseStyle(v);
        v.setOnClickListener(this);
        v = (Button) findViewById(R.id.activityFontTestShowDB);
        ViewUtils.applyBaseStyle(v);
        v.setOnClickListener(this);
        v = (Button) findViewById(R.id.activityFontTestClearDB);
        ViewUtils.applyBaseStyle(v);
        v.setOnClickListener(this);
        // The clear-database button is shown only when debug logging is on.
        v.setVisibility(Logger.isDebugEnabled() ? View.VISIBLE : View.GONE);
        updateLayout = (LinearLayout) findViewById(R.id.activityFontTestUpdateLayout);
        updateButton = (Button) findViewById(R.id.activityFontTestUpdate);
        ViewUtils.applyBaseStyle(updateButton);
        updateLayout.setVisibility(View.GONE);
        setFontButton.setOnClickListener(this);
        resetFontButton.setOnClickListener(this);
        increaseSizeButton.setOnClickListener(this);
        decreaseSizeButton.setOnClickListener(this);
        increaseSpacingButton.setOnClickListener(this);
        decreaseSpacingButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        previewText = (EditText) findViewById(R.id.activityFontTestText);
        ViewUtils.applyBaseStyle(previewText);
        // The cast requires msg_bg_in to resolve to a nine-patch drawable.
        NinePatchDrawable inMsgDrawable = (NinePatchDrawable) ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
        BackgroundUtils.setBackground(previewText, inMsgDrawable);

        previewText.setMovementMethod(new ScrollingMovementMethod());

        fontSizeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressSizeWatcher) {
                    suppressSizeWatcher = false;
                    return;
                }
                fontSize = StringUtils.parseFloat(s.toString(), -1f);
                boolean invalidSize = fontSize <= 0;
                if (invalidSize) {
                    fontSize = 1;
                }
                updateFontViews(invalidSize);
                applyFontToPreview();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }
        );

        lineSpacingEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                if (suppressSpacingWatcher) {
                    suppressSpacingWatcher = false;
                    return;
                }
                lineSpacing = StringUtils.parseFloat(s.toString(), 0f);
                updateFontViews(true);
                applyFontToPreview();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }
        );
        loadSettings();
        applyFontToPreview();
        updateDpiInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here and in onStop, and reloaded in onStart and onResume, so returning to the
        // screen shows the last saved values.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadSettings();
        updateUpdateLayoutVisibility();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveSettings();
    }

    @Override
    public String getScreenName() {
        return "FontTestActivity";
    }
}
