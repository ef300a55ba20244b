package ru.talvovan.app_288000036641;

import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import app.ui.ConfigReader;
import app.ui.Logger;
import util.StringUtils;

/**
 * Developer screen (opened from the font test): the text of the INI files as the app reads them,
 * first the defaults shipped in assets, then the INI of the files folder, whose values win.
 */
public class IniContentsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ini_contents);
		TextView text = (TextView) findViewById(R.id.iniContentsText);
		text.setText(readContents());
	}

	@Override
	public void invalidateActionBar() {
		super.invalidateActionBar();
		setActionBarTitle("Настройки INI");
		refreshActionBar();
	}

	/** Both INI files, each under its name; a missing file is said to be missing. */
	private String readContents() {
		StringBuilder sb = new StringBuilder();
		sb.append("assets/").append(ConfigReader.FILE_NAME).append(":\n");
		try (InputStream in = getAssets().open(ConfigReader.FILE_NAME)) {
			sb.append(StringUtils.readStream(in));
		} catch (Exception e) {
			sb.append("(нет файла)");
		}
		File file = new File(getFilesDir(), ConfigReader.FILE_NAME);
		sb.append("\n\n").append(file.getAbsolutePath()).append(":\n");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				sb.append(StringUtils.readStream(in));
			} catch (Exception e) {
				Logger.logException(e);
				sb.append("(не прочитан: ").append(e.getMessage()).append(')');
			}
		} else {
			sb.append("(нет файла)");
		}
		return sb.toString();
	}

	@Override
	public String getDebugTag() {
		return "IniContentsActivity";
	}
}
