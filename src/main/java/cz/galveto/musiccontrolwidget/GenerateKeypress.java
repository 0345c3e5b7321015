/*
 * Invisible screen that injects one key event and then closes. onCreate keeps the launch extras.
 * onStart posts work to MusicControlService.handler, which runs "input keyevent" with the
 * "keycode" extra and waits for it. It then schedules finish after the "timeout" preference times
 * 100 ms.
 */
package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class GenerateKeypress extends Activity {
	public Bundle extras;
	public GenerateKeypress that;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invisible);

		extras = getIntent().getExtras();
		that = this;
    }
	
	@Override
    public void onStart() {
        super.onStart();
		MusicControlService.handler.post(new Runnable() {
			public void run() {
				generateKey(extras.getInt("keycode"));
			}
		});
    }
	
	private void generateKey(int keyCode) {
		Runtime runtime = Runtime.getRuntime();
		try {
			Process process = runtime.exec("input keyevent " + keyCode);
			// Waits for the command and closes its streams, so no pipe outlives the press
			process.waitFor();
			process.destroy();
			FinishHandler fh = new FinishHandler();
			// The default timeout of 9 gives 900 ms before the screen finishes.
			fh.sleep(MusicControlService.prefs.getInt("timeout", 9) * 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class FinishHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			finish();
		}
		public void sleep(long millis) {
			// Removing any pending message first makes a later call replace the earlier delay
			// instead of queuing a second finish.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), millis);
		}
	}
}
