package com.daltalio.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.daltalio.android.baseactivity.CBBaseActivity;
import com.daltalio.android.data.AppEnvironment;
import com.daltalio.android.data.MapLocator;
import com.daltalio.android.data.xml.CBKMLParser;

/**
 * Launcher: imports the bundled content package off the main thread, shows the parser's progress
 * and error texts, and opens the package once the import has finished.
 */
public class CBStartViewActivity extends CBBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		final TextView progressText = (TextView) findViewById(R.id.text);

		// Texts arrive in Message.obj; the final message is what == -1 without a text.
		AppEnvironment.DATA.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A text takes precedence, so a message with both a text and what == -1 only
				// updates the label.
				if (msg.obj != null) {
					progressText.setText((String) msg.obj);
				} else if (msg.what == -1) {
					// The handler is cleared before the next screen opens, so no later message
					// reaches this finishing activity.
					AppEnvironment.DATA.clearHandler();
					LinkOpener.defaultOpener.openSystemInfo(CBStartViewActivity.this);
					finish();
				}
			}
		});

		// The handler is set before the thread starts, so the first progress text is not lost.
		new Thread(new Runnable() {
			public void run() {
				MapLocator mapLocator = new MapLocator();
				// The system tags are loaded before the import runs, on the same thread.
				mapLocator.loadSystemTags();
				new CBKMLParser().importData(mapLocator);
			}
		}).start();
	}
}
