package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: taps the launcher icon, places one widget, fires its update alarm and prints what a
 * person would see. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Home home = new Home();
		Activity launcher = Robolectric.buildActivity(LauncherConfig.class).setup().get();
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		Activity settings = Robolectric.buildActivity(MusicControlConfiguration.class, opened).setup().get();
		System.out.println("Launcher icon opened: " + settings.getClass().getSimpleName()
				+ " \"" + settings.getTitle() + "\"");

		int widget = home.placeWidget();
		home.fireAlarms();
		System.out.println("Widget " + widget + " label: " + home.label(widget));
		int[] buttons = { R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.minus, R.id.plus, R.id.swap };
		StringBuilder shown = new StringBuilder("Widget buttons shown:");
		for (int id : buttons)
			if (home.shown(widget, id))
				shown.append(' ').append(settings.getResources().getResourceEntryName(id));
		System.out.println(shown);
	}
}
