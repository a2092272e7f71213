/*
 * Lists the package names of user-installed apps that have a launcher activity, and looks up an
 * app's icon and display label by package name. GetAllInstalledApkInfo asks the PackageManager for
 * every activity that matches a MAIN/LAUNCHER intent and drops those whose application carries the
 * system flag. The two lookup methods take those package names and fall back to a default icon or
 * an empty label when the package is not found.
 */
package velsarex.digital.signage.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import velsarex.digital.signage.R;

public class ApkInfoExtractor {

    Context context;

    public ApkInfoExtractor(Context context) {
        this.context = context;
    }

    public List<String> GetAllInstalledApkInfo() {
        List<String> packageList = new ArrayList<String>();


        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Each launcher activity is one result, so a package with several launcher activities
        // shows up several times in the returned list.
        List<ResolveInfo> ril = context.getPackageManager().queryIntentActivities(intent, 0);
        for(ResolveInfo ri : ril) {
            ActivityInfo ai = ri.activityInfo;
            if(isSystemPackage(ri)) continue;
            packageList.add(ai.applicationInfo.packageName);
        }
        return packageList;
    }


    public boolean isSystemPackage(ResolveInfo ri){
        // FLAG_SYSTEM is set for apps installed in the system image, including updated system
        // apps, so those are filtered out.
        return ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public Drawable getAppIconByPackageName(String packageName){
        Drawable icon = null;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // An unknown package gets the app's own launcher icon instead of null.
            icon = ContextCompat.getDrawable(context, R.drawable.ic_launcher);
        }

        return icon;
    }

    public String GetAppName(String strPackageName) {
        String strAppName = "";
        PackageManager packageManager=context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(strPackageName, 0);
            if(applicationInfo != null){
                strAppName = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty string means the package was not found.
        return strAppName;
    }
}
