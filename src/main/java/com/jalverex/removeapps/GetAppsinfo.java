/*
 * Lists the package names of non-system apps that have launcher activities, and looks up details
 * for a given package: its icon, its label, an install date taken from the APK file's modification
 * time, and its granted permissions as a numbered list or a count. Every lookup goes through the
 * PackageManager of the Context passed to the constructor, and the class keeps no other state.
 * When a package cannot be found, the error is printed and the method returns an empty string or
 * the app's own launcher icon.
 */
package com.jalverex.removeapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class GetAppsinfo {
    /**
     * Set once by the constructor. Its PackageManager serves every query in this class.
     */
    Context context;

    public GetAppsinfo(Context context) {
        this.context = context;
    }

    /**
     * Adds one entry per launcher activity (ACTION_MAIN plus CATEGORY_LAUNCHER) whose app lacks
     * FLAG_SYSTEM, so an app with two launcher activities appears twice. The code is identical to
     * getappPackageName.
     */
    public List<String> GetAllInstalledApkInfo() {
        List<String> apps = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pManager = context.getPackageManager();
        List<ResolveInfo> rApps = pManager.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : rApps) {
            ActivityInfo activityInfo = ri.activityInfo;
            // System apps are filtered out here, so only user-installed apps reach the list.
            if (isSystemPackage(ri)) {
                continue;
            }
            apps.add(activityInfo.applicationInfo.packageName);
        }
        return apps;
    }


    public List<String> getappPackageName() {
        List<String> apps = new ArrayList<>();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // 设置启动模式
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager pManager = context.getPackageManager();
        List<ResolveInfo> rApps = pManager.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : rApps) {
            ActivityInfo activityInfo = ri.activityInfo;
            if (isSystemPackage(ri)) {
                continue;
            }
            apps.add(activityInfo.applicationInfo.packageName);
        }

        return apps;
    }

    /**
     * Tests only the FLAG_SYSTEM bit of the application that owns the resolved activity. Any other
     * flag bits set alongside it do not change the result.
     */
    public boolean isSystemPackage(ResolveInfo ri) {
        return (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }



    /**
     * Falls back to this app's ic_launcher mipmap when the package name is not installed, so
     * callers get the placeholder icon for an unknown package.
     */
    public  Drawable getAppIconByPackageName(String packageName){
        Drawable drawable;
        try{
            drawable = context.getPackageManager().getApplicationIcon(packageName);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            drawable = ContextCompat.getDrawable(context,R.mipmap.ic_launcher);
        }
        return drawable;
    }


    /**
     * Reads the modification time of the base APK at sourceDir and formats it with getDate. If the
     * package is not found, the caught exception leaves the result as an empty string.
     */
    public String Instaldate(String packageName) {
        String date = "";

        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            String appFile = ai.sourceDir;
            long installed = new File(appFile).lastModified();
            date =getDate(installed, "MM/dd/yyyy hh:mm: a");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return date;
    }

    public String GetAppName(String packageName){

        String AppName="";
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
            if (ai != null) {
                 AppName = (String) packageManager.getApplicationLabel(ai);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return AppName;

    }

    /**
     * Formats epoch milliseconds with the given SimpleDateFormat pattern in the device's default
     * time zone. For example, 0 with pattern "MM/dd/yyyy" in a UTC zone gives "01/01/1970".
     */
    public static String getDate(long milliSeconds, String dateformat)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateformat);
        formatter.setTimeZone(TimeZone.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());

    }

    /**
     * Walks requestedPermissions in step with requestedPermissionsFlags, keeps only entries with
     * the granted bit, and strips the "android.permission." prefix. For example, granted CAMERA
     * and INTERNET give "1. CAMERA\n2. INTERNET\n". Any exception is printed, and the method
     * returns whatever was appended before it.
     */
    protected String getPermissionsByPackageName(String packageName) {
        StringBuilder toString = new StringBuilder();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            System.out.println("packageInfo.requestedPermissions.length"
                    + packageInfo.requestedPermissions.length);
            // Counts only granted entries, so the numbering stays consecutive when ungranted
            // permissions are skipped.
            int i = 1;
            for (int j = 0; j < packageInfo.requestedPermissions.length; j++) {
                if ((packageInfo.requestedPermissionsFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    toString.append(i
                            + ". "
                            + packageInfo.requestedPermissions[j].replace(
                            "android.permission.", "") + "\n");
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toString.toString();
    }

    /**
     * Uses the same granted-bit filter as getPermissionsByPackageName but returns the count as a
     * decimal string, for example "2". Because the count is appended only after the loop, an
     * exception yields an empty string.
     */
    protected String getpermissionlenght(String packageName) {

        StringBuilder toString = new StringBuilder();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            System.out.println("packageInfo.requestedPermissions.length"
                    + packageInfo.requestedPermissions.length);
            int i = 0;
            for (int j = 0; j < packageInfo.requestedPermissions.length; j++) {
                if ((packageInfo.requestedPermissionsFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    i++;
                }
            }
            toString.append("" + i);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toString.toString();
    }

}
