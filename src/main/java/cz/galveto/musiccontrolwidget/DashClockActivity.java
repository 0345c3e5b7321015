/*
 * Invisible screen that sends MusicControlService the "start_player" command for widget id 0, logs
 * any failure, and closes itself at once.
 */
package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;

public class DashClockActivity extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invisible);

		try {
			PendingIntent pi = MusicControlWidget.makeControlPendingIntent(DashClockActivity.this, "start_player", 0, "start_player");
			pi.send();
		} catch (Exception e) {
			MusicControlService.logDebug(e);
		}
		
		DashClockActivity.this.finish();
    }
}
