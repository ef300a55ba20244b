package ru.talvovan.app_288000036641;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: a handler on the main thread whose messages come to
 * handleMessage, which subclasses extend and call through super.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper(), this);
	}

	/** The handler that delivers messages to this screen's handleMessage. */
	public Handler getHandler() {
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
}
