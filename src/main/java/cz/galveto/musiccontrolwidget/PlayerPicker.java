/*
 * Lets the user choose which player to control. A list filled from the players_to_choose string
 * array maps the tapped position to a vendor key, which is stored under "vendor" in the private
 * "prefs" preferences. The activity then clears MusicControlService.serviceConnected, rebinds the
 * music service and closes.
 */
package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class PlayerPicker extends Activity{
	
	private SharedPreferences prefs;
	SharedPreferences.Editor edit;
	private MediaPlaybackSplitter mps;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker);
		prefs = PlayerPicker.this.getSharedPreferences("prefs", MODE_PRIVATE);
		edit = prefs.edit();
		mps = MusicControlService.mps;
		ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(ArrayAdapter.createFromResource(this, R.array.players_to_choose, R.layout.list_item));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// Positions 1 to 10 must stay in the same order as the entries in
				// players_to_choose; for example, tapping the fourth row (position 3) stores
				// "piratemedia". Position 0 and any position past 10 fall to default and store
				// "detect".
				switch (position) {
					case 1: {
						edit.putString("vendor", "android");
						break;
					}
					case 2: {
						edit.putString("vendor", "android_no_service");
						break;
					}
					case 3: {
						edit.putString("vendor", "piratemedia");
						break;
					}
					case 4: {
						edit.putString("vendor", "htc");
						break;
					}
					case 5: {
						edit.putString("vendor", "player_pro");
						break;
					}
					case 6: {
						edit.putString("vendor", "poweramp");
						break;
					}
					case 7: {
						edit.putString("vendor", "ubermusic");
						break;
					}
					case 8: {
						edit.putString("vendor", "beyondpod");
						break;
					}
					case 9: {
						edit.putString("vendor", "samsung");
						break;
					}
					case 10: {
						edit.putString("vendor", "headset");
						break;
					}
					default: {
						edit.putString("vendor", "detect");
						break;
					}
				}
				// commit writes synchronously, so the new vendor is already stored when
				// bindMusicService runs below.
				edit.commit();
				MusicControlService.serviceConnected = false;
				MusicControlService.bindMusicService(PlayerPicker.this);
				PlayerPicker.this.finish();
			}
		});
	}
}
