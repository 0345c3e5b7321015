/*
 * Checks the headset vendor: GenerateKeypress, started with a keycode, gets the key event written
 * to the file named by INPUT_LOG and finishes once the stored timeout has passed on the service
 * handler's looper.
 */
package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GenerateKeypressTest {
	@Test
	public void headsetModePressesTheKeyAndFinishesAfterTheTimeout() throws Exception {
		File log = new File(System.getenv("INPUT_LOG"));
		// The file is deleted first, so its existence later means this run wrote it.
		log.delete();
		Home home = new Home();
		home.prefs.edit().putInt("timeout", 3).commit();
		home.placeWidget();
		home.fireAlarms();
		home.choosePlayer(10);
		assertEquals("headset", home.prefs.getString("vendor", ""));
		// Polls up to 100 times at 50 ms, about 5 seconds, for the service's handler, which the
		// later steps idle.
		for (int i = 0; i < 100 && MusicControlService.handler == null; i++)
			Thread.sleep(50);

		Activity keypress = Robolectric.buildActivity(GenerateKeypress.class, new Intent().putExtra("keycode", 85)).setup().get();
		for (int i = 0; i < 100 && !log.exists(); i++)
			Thread.sleep(50);
		assertEquals("keyevent 85", Files.readAllLines(log.toPath()).get(0));

		shadowOf(MusicControlService.handler.getLooper()).idle();
		ShadowSystemClock.advanceBy(Duration.ofMillis(250));
		shadowOf(MusicControlService.handler.getLooper()).idle();
		// With timeout 3, the activity is still open at 250 ms and is finishing at 300 ms.
		assertFalse(keypress.isFinishing());
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		shadowOf(MusicControlService.handler.getLooper()).idle();
		assertTrue(keypress.isFinishing());
	}
}
