package ru.talvovan.app_288000036641;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.BitmapLoader;
import app.ui.BundleUtils;
import app.ui.UrlUtils;
import logging.ServerUrls;

/**
 * Shows the pictures of a message one at a time, starting with the one tapped. The extras give
 * their count ("img_count_param"), the first to show ("img_index_param") and for each i its
 * address ("img_url_prefix_i") and its kind ("img_url_type_i": "url" for an address on the net
 * or on the app's server, otherwise a local file or content address). A tap on the left third
 * shows the previous picture, on the right third the next one.
 */
public class ImgViewerActivity extends BaseActivity {

	private String[] urls = new String[0];
	private int index = 0;
	private ImageView imageView;
	private TextView counterText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = readArguments(savedInstanceState);
		int count = args != null ? BundleUtils.getInt(args, "img_count_param", 0) : 0;
		urls = new String[Math.max(count, 0)];
		for (int i = 0; i < urls.length; i++) {
			String url = BundleUtils.getString(args, "img_url_prefix_" + i, "");
			String type = BundleUtils.getString(args, "img_url_type_" + i, "url");
			if (type.equals("url")) {
				url = url.startsWith("/") ? UrlUtils.getBaseUrl() + url : ServerUrls.mapHost(url);
			}
			urls[i] = url;
		}
		index = args != null ? BundleUtils.getInt(args, "img_index_param", 0) : 0;
		if (index < 0 || index >= urls.length) {
			index = 0;
		}

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		counterText = new TextView(this);
		counterText.setTextColor(Color.WHITE);
		root.addView(counterText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return true;
				}
				int third = v.getWidth() / 3;
				if (event.getX() < third) {
					show(index - 1);
				} else if (event.getX() > v.getWidth() - third) {
					show(index + 1);
				}
				return true;
			}
		});
		setContentView(root);
		show(index);
	}

	/** Shows the picture at i; an index outside the pictures changes nothing. */
	private void show(int i) {
		if (i < 0 || i >= urls.length) {
			return;
		}
		index = i;
		Bitmap bitmap = BitmapLoader.loadCached(this, urls[i]);
		imageView.setImageBitmap(bitmap);
		counterText.setText(urls.length > 1 ? String.format("%d из %d", i + 1, urls.length) : "");
	}

	/** A picture fetched from the net has come: shown if it is the current one. */
	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		if (msg.what == 86 && urls.length > 0 && urls[index].equals(msg.obj)) {
			show(index);
		}
		return false;
	}

	@Override
	public void saveState(Bundle outState) {
		super.saveState(outState);
		if (outState == null) {
			return;
		}
		BundleUtils.putInt(outState, "img_count_param", urls.length);
		BundleUtils.putInt(outState, "img_index_param", index);
		for (int i = 0; i < urls.length; i++) {
			BundleUtils.putString(outState, "img_url_prefix_" + i, urls[i]);
			BundleUtils.putString(outState, "img_url_type_" + i, "file");
		}
	}

	@Override
	public String getDebugTag() {
		return String.format("ImgViewerActivity>count=%d;index=%d", urls.length, index);
	}
}
