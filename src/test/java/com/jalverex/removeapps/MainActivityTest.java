/*
 * Drives MainActivity under Robolectric from launch to uninstall. Each test first installs fake
 * launcher packages into the shadow package manager, then builds the activity. Most tests press
 * scan and pump the main looper until the progress bar stays hidden, then inspect the cards in the
 * recycler view. The class setup starts a local HTTP server process and publishes its base URL in
 * a system property, which the scans depend on. Cards are found by their label text, and each
 * card's flag image is checked through the request that Glide tags on the view.
 */
package com.jalverex.removeapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Key of the system property that holds the API base URL; both the class setup and the
     * unreachable-server test change it.
     */
    private static final String API = "remover.api.url";
    /**
     * Stays null when the property was already set, and that is how stopServer knows to leave an
     * outside server and its setting alone.
     */
    private static Process server;

    // The replacement remover API, started as the README starts it, unless the setting already names one.
    @BeforeClass
    public static void startServer() throws Exception {
        if (System.getProperty(API) != null) {
            return;
        }
        int port;
        // Binding port 0 lets the OS choose a free port, and closing the socket right away frees
        // that port for the child process to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the JDK launcher in single-file source mode with the port as the only argument; the
        // relative path means the tests must run from the project root.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/remover-api/RemoverApi.java", "" + port).redirectErrorStream(true).start();
        // Blocks until the child prints its first line, which RemoverApi prints only after
        // server.start(), so the server is already listening before any test runs.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        System.setProperty(API, "http://127.0.0.1:" + port + "/");
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
            System.clearProperty(API);
        }
    }

    // Installs a launcher app whose first `granted` permissions are granted.
    private static void install(String packageName, int flags, int granted, String... permissions) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = packageName + " app";
        // A real temp file whose modification time is fixed gives sourceDir a timestamp, and the
        // scan test checks the card's date text against it.
        File apk = File.createTempFile(packageName, ".apk");
        apk.setLastModified(1592222400000L); // 06/15/2020 12:00 UTC
        info.applicationInfo.sourceDir = apk.getPath();
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, 0, granted, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(pm).installPackage(info);
        // Registering a specific drawable lets the scan test use assertSame to confirm that the
        // card shows this exact icon instance.
        shadowOf(pm).setApplicationIcon(packageName, new ColorDrawable());
        // A MAIN/LAUNCHER filter on an activity makes the package show up in launcher queries;
        // with no filter, the package would be invisible to them.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }

    // Runs the main looper until the progress bar has stayed hidden for three looks in a row.
    private static void settle(MainActivity activity) throws InterruptedException {
        // The quiet counter resets whenever the bar is visible, so a bar hidden briefly between
        // two fetches does not end the wait. The 300-round cap lets a bar that never hides end the
        // loop, and the test's own asserts then fail.
        for (int i = 0, quiet = 0; i < 300 && quiet < 3; i++) {
            // The real sleep gives Volley's background threads time to finish a request and post
            // its response to the main looper.
            Thread.sleep(20);
            // Advances the looper clock by 100 ms, which runs delayed posts such as the ad
            // callbacks and any network replies that have arrived.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            quiet = activity.progressbar.getVisibility() == View.GONE ? quiet + 1 : 0;
        }
    }

    private static MainActivity scan() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.btnScan.performClick();
        settle(activity);
        return activity;
    }

    /**
     * Only attached children are searched, so a card that is not laid out is not found; callers
     * then dereference null and throw.
     */
    private static View card(MainActivity activity, String packageName) {
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View card = activity.recyclerView.getChildAt(i);
            if (text(card, R.id.Apk_Name).equals(packageName + " app")) {
                return card;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int resourceOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void assertFlag(MainActivity activity, String packageName, int flag) {
        // Glide keeps its pending request on the view under this tag. The request's text includes
        // the model, so finding "[model=<id>," shows that the flag drawable with that id was
        // requested. The full request text is the failure message.
        Object request = card(activity, packageName).findViewById(R.id.tvflags).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertTrue(request.toString(), request.toString().contains("[model=" + flag + ","));
    }

    private static long volleyThreads() {
        // Volley starts a fixed set of NetworkDispatcher threads per RequestQueue (four by
        // default), so counting them reveals how many queues were started.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void launchShowsMainScreen() throws Exception {
        install("com.whatsapp", 0, 0);
        // Gives the settings package FLAG_SYSTEM; the log check below expects only the non-system
        // app's label to appear.
        install("com.android.settings", ApplicationInfo.FLAG_SYSTEM, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.btnScan.getVisibility());
        assertEquals(View.GONE, activity.progressbar.getVisibility());
        assertEquals(View.GONE, activity.ivbackground.getVisibility());
        assertEquals(View.GONE, activity.tvmsg.getVisibility());
        assertEquals(View.VISIBLE, activity.cardView.getVisibility());
        assertEquals(Arrays.asList("China", "India", "USA"),
                ((MaterialSpinner) activity.findViewById(R.id.countrySpinner)).getItems());
        String logged = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Ending each message with a newline lets contains() match a whole label rather than
            // the start of a longer one.
            logged += item.msg + "\n";
        }
        assertTrue(logged.contains("com.whatsapp app\n"));
        assertFalse(logged.contains("com.android.settings app"));

        // The qualifier applies to activities built after this call, so only the second activity
        // is laid out in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(View.GONE, Robolectric.buildActivity(MainActivity.class).setup().get().cardView.getVisibility());
    }

    @Test
    public void scanListsTheServersAppsOfTheCountryWithFlagsAndPermissions() throws Exception {
        // Three requested permissions with only two granted; the card must show a total of 2, so
        // only granted permissions are counted.
        install("com.tencent.mm", 0, 2, "android.permission.INTERNET", "android.permission.CAMERA", "android.permission.READ_CONTACTS");
        install("com.UCMobile.intl", 0, 0);
        install("com.phonepe.app", 0, 0);
        install("com.spotify.music", 0, 0);
        install("com.facebook.katana", ApplicationInfo.FLAG_SYSTEM, 0);
        install("com.example.notes", 0, 0);
        MainActivity activity = scan();
        assertEquals(View.GONE, activity.btnScan.getVisibility());
        assertEquals(3, activity.cityspinner.getAdapter().getCount());
        assertEquals("Select Country", activity.cityspinner.getPrompt());
        assertEquals(2, activity.recyclerView.getAdapter().getItemCount());
        for (String app : new String[]{"com.tencent.mm", "com.UCMobile.intl"}) {
            View card = card(activity, app);
            // The date is followed by a time in the local zone, so only the day prefix is checked.
            assertTrue(text(card, R.id.Apk_Package_Name).startsWith("06/15/2020 "));
            assertSame(activity.getPackageManager().getApplicationIcon(app),
                    ((ImageView) card.findViewById(R.id.imageview)).getDrawable());
            assertFlag(activity, app, R.drawable.china);
        }
        assertEquals("Total Permissions:2", text(card(activity, "com.tencent.mm"), R.id.psize));
        assertEquals("Total Permissions:0", text(card(activity, "com.UCMobile.intl"), R.id.psize));

        // a country that has no flag of its own
        activity.recyclerView.setAdapter(activity.new AppsAdapter(activity, Arrays.asList("com.spotify.music"), Arrays.asList("Sweden")));
        // Building the inner adapter directly skips the server. Settling lets the new card bind
        // and Glide record its flag request.
        settle(activity);
        assertFlag(activity, "com.spotify.music", R.drawable.world);
    }

    @Test
    public void scanWithoutListedAppsShowsMessageAndUnreachableServerHidesProgress() throws Exception {
        install("com.example.notes", 0, 0);
        MainActivity activity = scan();
        assertEquals(View.VISIBLE, activity.textviewmsg.getVisibility());
        assertEquals(View.GONE, activity.recyclerView.getVisibility());

        // The saved URL is restored in finally, so later tests reach the server even if this scan
        // throws.
        String api = System.getProperty(API);
        System.setProperty(API, "http://127.0.0.1:1/"); // nothing listens there
        try {
            activity = scan();
        } finally {
            System.setProperty(API, api);
        }
        // A failed request must still hide the progress bar and the layout that holds the results.
        assertEquals(View.GONE, activity.progressbar.getVisibility());
        assertEquals(View.GONE, activity.linearlayout.getVisibility());
    }

    @Test
    public void choosingACountryReloadsBannerAndListsThatCountrysApps() throws Exception {
        // The baseline is taken before this test builds any activity, because queues from earlier
        // tests may still have dispatcher threads alive.
        long threads = volleyThreads();
        install("com.tencent.mm", 0, 0);
        MainActivity activity = scan();
        ViewGroup bannerads = activity.findViewById(R.id.bannerads);
        View banner = bannerads.getChildAt(0);
        // These packages are installed after the first scan, so their cards can appear only if a
        // country change reads the installed packages again.
        install("com.phonepe.app", 0, 0);
        install("com.whatsapp", 0, 0);
        activity.cityspinner.setSelection(1);
        settle(activity);
        assertEquals("India", activity.countryName);
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
        assertFlag(activity, "com.phonepe.app", R.drawable.india);
        // Exactly one child that is not the original view shows that the old banner was removed
        // and a newly loaded one took its place.
        assertEquals(1, bannerads.getChildCount());
        assertNotSame(banner, bannerads.getChildAt(0));

        activity.cityspinner.setSelection(2);
        settle(activity);
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());
        assertFlag(activity, "com.whatsapp", R.drawable.unitestates);
        // every fetch goes through the screen's one request queue
        assertEquals(4, volleyThreads() - threads);
    }

    @Test
    public void tappingACardShowsItsGrantedPermissions() throws Exception {
        install("com.tencent.mm", 0, 2, "android.permission.INTERNET", "android.permission.CAMERA", "android.permission.READ_CONTACTS");
        install("com.UCMobile.intl", 0, 1, "android.permission.INTERNET");
        MainActivity activity = scan();
        card(activity, "com.tencent.mm").performClick();
        settle(activity);
        View card = card(activity, "com.tencent.mm");
        assertEquals(View.VISIBLE, card.findViewById(R.id.tvpermission).getVisibility());
        // The "android.permission." prefix is dropped, the entries are numbered from 1, and the
        // ungranted READ_CONTACTS is left out.
        assertEquals("1. INTERNET\n2. CAMERA\n", text(card, R.id.tvpermission));
        assertEquals(R.drawable.uarrow, resourceOf((ImageView) card.findViewById(R.id.arrow)));

        // Tapping a second card must collapse the first. Cards are looked up again after settling
        // because the adapter may have rebound the views.
        card(activity, "com.UCMobile.intl").performClick();
        settle(activity);
        card = card(activity, "com.tencent.mm");
        assertEquals(View.GONE, card.findViewById(R.id.tvpermission).getVisibility());
        assertEquals(R.drawable.darrow, resourceOf((ImageView) card.findViewById(R.id.arrow)));
        card = card(activity, "com.UCMobile.intl");
        assertEquals(View.VISIBLE, card.findViewById(R.id.tvpermission).getVisibility());

        // A second tap on the expanded card collapses it and turns its arrow back down.
        card.performClick();
        settle(activity);
        card = card(activity, "com.UCMobile.intl");
        assertEquals(View.GONE, card.findViewById(R.id.tvpermission).getVisibility());
        assertEquals(R.drawable.darrow, resourceOf((ImageView) card.findViewById(R.id.arrow)));
    }

    @Test
    public void deleteAsksToUninstallAndRefetchesOnlyWhenDone() throws Exception {
        install("com.tencent.mm", 0, 0);
        MainActivity activity = scan();
        card(activity, "com.tencent.mm").findViewById(R.id.tvdelete).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, asked.intent.getAction());
        assertEquals("package:com.tencent.mm", asked.intent.getDataString());
        assertTrue(asked.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
        // Request code 1 and EXTRA_RETURN_RESULT let the result below be routed back to the
        // activity.
        assertEquals(1, asked.requestCode);

        // The package is removed before the cancelled result arrives; if cancelling triggered a
        // refetch, the card would disappear, so a count of 1 shows it does not.
        shadowOf(activity.getPackageManager()).deletePackage("com.tencent.mm");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        settle(activity);
        assertEquals(1, activity.recyclerView.getAdapter().getItemCount());

        card(activity, "com.tencent.mm").findViewById(R.id.tvdelete).performClick();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // Only RESULT_OK triggers a refetch. The package is already gone, so the list comes back
        // empty and the message is shown.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        settle(activity);
        assertEquals(0, activity.recyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.textviewmsg.getVisibility());
    }

    @Test
    public void shareTextAndButtonOpenAShareChooser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (View share : new View[]{activity.ivshare, activity.floating_action_button}) {
            share.performClick();
            // Each click's chooser is taken in the order it was started, so the two views are
            // checked separately.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("https://play.google.com/store/apps/details?id=com.jalverex.removeapps",
                    send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void launchPutsTheBannerIntoBannerads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner is posted to the main looper rather than added during setup, so the looper
        // has to run before the container has a child.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.bannerads)).getChildCount());
    }
}
