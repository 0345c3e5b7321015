/*
 * Stand-in for the DashClock app, the host of the extension (another app, not rebuilt here). It is
 * installed under the host's package and signature, binds an extension as the host would, and
 * records each ExtensionData that the extension publishes.
 */
package standin;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.RemoteException;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class StandInDashClock extends IExtensionHost.Stub {
	public static final String PACKAGE = "net.nurik.roman.dashclock";
	private static final int UID = 10123;
	public final List<ExtensionData> published = new ArrayList<ExtensionData>();

	/** Installs the host with the signature that DashClockExtension accepts from its caller. */
	public StandInDashClock(Application app) {
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.signatures = new Signature[] {
				ReflectionHelpers.getStaticField(DashClockExtension.class, "DASHCLOCK_SIGNATURE") };
		shadowOf(app.getPackageManager()).installPackage(info);
		shadowOf(app.getPackageManager()).setPackagesForUid(UID, PACKAGE);
	}

	/** Initialises a bound extension as the host does, from the host's uid, and asks for its data. */
	public void initialize(IExtension extension) throws RemoteException {
		ShadowBinder.setCallingUid(UID);
		try {
			extension.onInitialize(this, true);
			extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
		} finally {
			ShadowBinder.reset();
		}
	}

	public void publishUpdate(ExtensionData data) {
		published.add(data);
	}

	public void addWatchContentUris(String[] uris) {
	}

	public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
	}

	public void removeAllWatchContentUris() {
	}
}
