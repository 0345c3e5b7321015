/*
 * Callback interface that hands over updated DashClock ExtensionData on each change.
 */
package cz.galveto.musiccontrolwidget;

import com.google.android.apps.dashclock.api.ExtensionData;

public interface OnMetadataChangeListener {
	void onChange(ExtensionData data);
}
