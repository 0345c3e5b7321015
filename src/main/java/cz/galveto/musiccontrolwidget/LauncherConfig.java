/*
 * Invisible launcher entry that opens MusicControlConfiguration with the extra fromLauncher set to
 * true, then finishes itself straight away.
 */
package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import java.lang.reflect.Method;

public class LauncherConfig extends Activity {
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invisible);
		
		Intent i = new Intent(this.getApplicationContext(), MusicControlConfiguration.class);
		i.putExtra("fromLauncher", true);
		startActivity(i);
		finish();
		
		// On API level DONUT or later, it looks up a class named AQuery by reflection and calls
		// its overridePendingTransition5 with 0 and 0; any failure on the way is ignored.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT) {
			try {
				Class<?> c = Class.forName("AQuery");
				Object o = c.getConstructor(new Class[] { Context.class }).newInstance(getApplicationContext());

				Method m1 = c.getMethod("overridePendingTransition5", new Class[] { Integer.class, Integer.class });
				m1.invoke(o, 0, 0);
			} catch (Exception e) {
			}
		}
	}
}
