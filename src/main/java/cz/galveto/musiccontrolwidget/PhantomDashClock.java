/*
 * Feeds music metadata into a DashClock extension: a listener registered with MusicControlService
 * caches each ExtensionData it receives and publishes it at once, and DashClock's update requests
 * republish that cached value. Until the first change arrives, a hidden placeholder whose click
 * opens DashClockActivity is published instead. Creation asks for a forced update before
 * registering the listener, and destruction unregisters it.
 */
package cz.galveto.musiccontrolwidget;

import android.content.Intent;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

public class PhantomDashClock extends DashClockExtension {
    private ExtensionData lastExtensionData;
	
	OnMetadataChangeListener onMetadataChangeListener = new OnMetadataChangeListener() {
		
		@Override
		public void onChange(ExtensionData extensionData) {
			// Cached so a later onUpdateData can republish the same data without waiting for the
			// next change.
			lastExtensionData = extensionData;
			publishUpdate(extensionData);
		}
	};

	
	@Override
	protected void onUpdateData(int reason) {
		// Built only while nothing has been received yet.
		if (lastExtensionData == null){
			Intent i = new Intent(this, DashClockActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    lastExtensionData = new ExtensionData()
			  .visible(false)
			  .icon(R.drawable.dashclock_icon)
			  .status(getString(R.string.app_name))
			  .expandedBody(getString(R.string.empty_track))
			  .clickIntent(i);
		}
		publishUpdate(lastExtensionData);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			MusicControlWidget.makeControlPendingIntent(this, "force_update", 0, "force_update", null).send();
		} catch (Exception e) { MusicControlService.logDebug(e);}
		MusicControlService.registerOnMetadataChangeListener(onMetadataChangeListener);
	}
	@Override
	public void onDestroy() {
		MusicControlService.unregisterOnMetadataChangeListener(onMetadataChangeListener);
		super.onDestroy();
	}

}
