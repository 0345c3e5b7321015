/*
 * Lets the user pick a player from the installed packages and saves that choice. onCreate gets a
 * list from getInstalledApps, which sorts it by label with PInfoComparator. It then splits the
 * list into two parallel lists: labels for display and package names for saving. A tap on row n
 * stores the n-th package name under "custom_player" in the private "prefs" file, then closes the
 * screen.
 */
package cz.galveto.musiccontrolwidget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppPicker extends Activity {
	private List<PackageInfo> pkgList;
	private SharedPreferences prefs;
	SharedPreferences.Editor edit;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker);

		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		edit = prefs.edit();
		
		// apps and pkgs stay index-aligned, since entry i of each comes from the same PInfo; this
		// is what lets the tapped position select the matching package name.
		final ArrayList<String> apps = new ArrayList<String>();
		final ArrayList<String> pkgs = new ArrayList<String>();
        apps.clear();
		pkgs.clear();
		
		ArrayList<PInfo> installedApps = getInstalledApps(false);
		for(PInfo pi : installedApps) {
			apps.add(pi.appname);
			pkgs.add(pi.pname);
		}
		
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item, apps));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                // commit writes synchronously, so the choice is already stored when finish closes
                // the screen.
                edit.putString("custom_player", pkgs.get(position));
				edit.commit();
				finish();
            }
        });
    }
	
	 private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();   
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for(int i=0;i<packs.size();i++) {
            PackageInfo p = packs.get(i);
            // With getSysPackages false, as onCreate passes it, packages whose versionName is null
            // are left out.
            if ((!getSysPackages) && (p.versionName == null)) {
                continue ;
            }
            PInfo newInfo = new PInfo();
            newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
            newInfo.pname = p.packageName;
            res.add(newInfo);
        }
        
		PInfoComparator comparator = new PInfoComparator();
		Collections.sort(res, comparator);
		
        return res; 
    }
	
	class PInfo {
		private String appname = "";
		private String pname = "";
	}
	
	class PInfoComparator implements Comparator<PInfo>{

		public int compare(PInfo i1, PInfo i2) {
			final int AFTER = 1;
			final int EQUAL = 0;
			final int BEFORE = -1;
			
			// Upper-cases both labels so case is ignored, then folds the difference to -1, 0 or 1;
			// for example "beta" against "Alpha" compares "BETA" with "ALPHA", which is positive,
			// so the result is 1.
			int compare = i1.appname.toUpperCase().compareTo(i2.appname.toUpperCase());
			if (compare > 0) {
				return AFTER;
			}
			else if (compare < 0) {
				return BEFORE;
			}
			else {
				return EQUAL;
			}
		}
		
	}
}
