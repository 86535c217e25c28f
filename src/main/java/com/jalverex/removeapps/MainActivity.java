/*
 * Lets the user check packages on the device against a remote list for a chosen country, then view
 * their permissions and uninstall them. onCreate wires the views, the ad SDK callbacks and the
 * click handlers. The scan button and the searchable country spinner both call getValidapps. That
 * method posts the package list from GetAppsinfo and countryName through Volley, then builds a new
 * AppsAdapter from two parallel lists taken from the JSON reply. Each row's delete button starts
 * the system uninstaller with request code 1, and onActivityResult reruns the same query on
 * success. countryName is the shared state: selection changes it, and every later query and
 * refresh reuses it.
 */
package com.jalverex.removeapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    Button btnScan;
    RecyclerView.LayoutManager recyclerViewLayoutManager;
    RecyclerView.Adapter adapter;

    RecyclerView recyclerView;
    /**
     * Supplies the package list for every query and is created later in onCreate, so only handlers
     * that fire after onCreate returns should read it.
     */
    public GetAppsinfo appif;
    ProgressBar progressbar;
    ImageView ivbackground;
    TextView tvmsg,ivshare,textviewmsg;

    CardView cardView;

    FloatingActionButton floating_action_button;
    LinearLayout linearlayout;
    Activity myActivity;
    /**
     * Starts as China, the first entry of al, and is replaced on each spinner selection, so a
     * refresh after an uninstall queries the last chosen country.
     */
    public String countryName="China";
    /**
     * Backs the searchable spinner; positions reported by the spinner index straight into this
     * list, so its order defines which country each position means.
     */
    public ArrayList al;
    SearchableSpinner cityspinner;
    SearchableSpinner distspinner;
    ArrayAdapter<String> adapter1;
    /**
     * Passed once to UnityAds.initialize together with testMode.
     */
    private String unityGameId = "YOUR_UNITY_GAME_ID";
    private Boolean testMode = false;
    /**
     * Placement used for every banner load, both when ads become ready and on each country
     * selection.
     */
    private String placementId = "banner";
    private View bannerView;
    /**
     * Created in onCreate and stopped in onDestroy; getValidapps adds each query to it.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myActivity = this;

        // Only readiness is acted on: once the SDK reports ready, a banner is requested; errors,
        // starts and finishes are ignored.
        IUnityAdsListener mainGameListener = new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String zoneId) {
                 loadBanner();
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError val, String s) {

            }

            @Override
            public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {

            }


            @Override
            public void onUnityAdsStart(String vall) {

            }
        };

        IUnityBannerListener bannerListener = new IUnityBannerListener() {
            @Override
            public void onUnityBannerLoaded(String placementId, View view) {
              ((ViewGroup)findViewById(R.id.bannerads)).removeView(view);
               ((ViewGroup)findViewById(R.id.bannerads)).addView(view);
            }

            @Override
            public void onUnityBannerUnloaded(String placementId) { }

            @Override
            public void onUnityBannerShow(String placementId) { }

            @Override
            public void onUnityBannerClick(String placementId) { }

            @Override
            public void onUnityBannerHide(String placementId) { }

            @Override
            public void onUnityBannerError(String message) { }
        };

        // Initialization must come before any banner load; the listener set next receives each
        // loaded banner view.
        UnityAds.initialize(this, unityGameId, mainGameListener, testMode ) ;
        UnityBanners.setBannerListener(bannerListener);

        btnScan = (Button) findViewById(R.id.btnscan);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        ivbackground = (ImageView) findViewById(R.id.ivbackground);
        tvmsg =  (TextView) findViewById(R.id.tvmsg);
        linearlayout =  (LinearLayout) findViewById(R.id.linearlayout);
        // The background image and message start hidden, and nothing in this class shows them
        // again.
        ivbackground.setVisibility(View.GONE);
        tvmsg.setVisibility(View.GONE);
        ivshare =  (TextView) findViewById(R.id.ivshare);
        cityspinner = (SearchableSpinner) findViewById(R.id.cityspinner);

        floating_action_button =  (FloatingActionButton) findViewById(R.id.floating_action_button);
        cardView  = (CardView)findViewById(R.id.card);
        textviewmsg = findViewById(R.id.textviewmsg);

        // Only writes the non-system package list to the log; the list shown on screen comes from
        // the server query instead.
        this.installedApps();


        // The card's visibility follows the orientation read here in onCreate: hidden in
        // landscape, shown in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.println("--- In landscape");
            cardView.setVisibility(View.GONE);
        }else {
            System.out.println("--- In portrait");
            cardView.setVisibility(View.VISIBLE);
        }


        // Opens a chooser to share a plain-text store link for this app's own package; the subject
        // is a single space.
        ivshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_SUBJECT, " ");

                String strShareMessage = "https://play.google.com/store/apps/details?id=com.jalverex.removeapps";

                intent.putExtra(Intent.EXTRA_TEXT, strShareMessage);

                startActivity(Intent.createChooser(intent, "Share via"));
            }
        });

        // Repeats the share action above, so the floating button and the share text behave the
        // same.
        floating_action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_SUBJECT, " ");

                String strShareMessage = "https://play.google.com/store/apps/details?id=com.jalverex.removeapps";

                intent.putExtra(Intent.EXTRA_TEXT, strShareMessage);

                startActivity(Intent.createChooser(intent, "Share via"));
            }
        });


        appif = new GetAppsinfo(this);
        // Bound to the application context rather than the activity.
        requestQueue = Volley.newRequestQueue(getApplicationContext());


        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A one-column grid, which lays out like a vertical list; the same manager is reattached
        // on every response.
        recyclerViewLayoutManager = new GridLayoutManager(this, 1);

        System.out.println("package name----"+appif.GetAllInstalledApkInfo());

        // Raw list of country names; China, India, USA give spinner positions 0, 1, 2.
        al = new ArrayList();

        al.add("China");
        al.add("India");
        al.add("USA");

        // The first scan hides the button, fills the searchable spinner from al, and runs the
        // first query with the current countryName, China unless a selection has changed it.
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                btnScan.setVisibility(View.GONE);

                // The adapter is built on the button click, so the searchable spinner has no items
                // until a scan has started.
                adapter1 = new ArrayAdapter<String>(getApplicationContext(),
                        R.layout.spinneritemforprofile, al);
                adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cityspinner.setAdapter(adapter1);
                cityspinner.setTitle("Select Country");
                getValidapps(appif.GetAllInstalledApkInfo(),countryName);

            }
        });

        MaterialSpinner spinner = (MaterialSpinner) findViewById(R.id.countrySpinner);

        spinner.setItems("China", "India", "USA");
        spinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {

            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {


            }
        });

        // A selection reloads the banner, stores the chosen country and queries again; for
        // example, position 1 sets countryName to India before getValidapps runs.
        cityspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The current banner is destroyed before a new one is requested for the same
                // placement.
                UnityBanners.destroy();
                UnityBanners.loadBanner(MainActivity.this, placementId);
                countryName=(String)al.get(i);
                 getValidapps(appif.GetAllInstalledApkInfo(),countryName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Walks every installed package, skips those with FLAG_SYSTEM set, and writes the label,
     * package name and ApplicationInfo text of the rest to the log and standard output; nothing is
     * stored or returned.
     */
    public void installedApps() {
        PackageManager pm = getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                String appName = p.applicationInfo.loadLabel(pm).toString();
                String packageName = p.packageName.toString();
                String appInfo = p.applicationInfo.toString();
                // The index counts system packages too, so logged numbers can skip; if package 0
                // is a system app, the first line logged is App № 1.
                Log.e("App № " + Integer.toString(i), appName);
                System.out.println("app no" + Integer.toString(i) + appName + "   " + packageName + "          " + appInfo);
            }
        }

    }

    /**
     * Request code 1 comes from the uninstall intent started in AppsAdapter, which asks for a
     * result through EXTRA_RETURN_RESULT.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // if the app was uninstalled then resultCode will be RESULT_OK or if cancelled RESULT_CANCELED
        if(requestCode==1){
            if(resultCode==RESULT_OK){
                Log.d("TAG", "onActivityResult: user accepted the (un)install");
                // A successful removal reruns the query with the current countryName, so the list
                // is rebuilt without the removed package.
                getValidapps(appif.GetAllInstalledApkInfo(),countryName);
            }else if(resultCode==RESULT_CANCELED){
                Log.d("TAG", "onActivityResult: user canceled the (un)install");
            }else if(resultCode==RESULT_FIRST_USER){
                Log.d("TAG", "onActivityResult: failed to (un)install");
            }
        }


    }

    /**
     * Posts the package names and country as form fields and, on a JSON reply, replaces the list
     * adapter. The spinner shown first is hidden again on success, on a parse failure and on a
     * network error.
     */
    private void getValidapps(final List<String> pkgName, final String countryName) {
        progressbar.setVisibility(View.VISIBLE);

        // The endpoint URL comes from the system property remover.api.url when set; otherwise the
        // built-in default is used.
        StringRequest request = new StringRequest(Request.Method.POST
                , System.getProperty("remover.api.url", "https://apps.example/remover/api/v1/index_test.php"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("response----- :" + response);
                       progressbar.setVisibility(View.GONE);
                        try {
                            // The list area is made visible before parsing, so when parsing fails
                            // it stays visible with whatever adapter it already had.
                            btnScan.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            linearlayout.setVisibility(View.VISIBLE);

                            JSONObject jsonObject = new JSONObject(response);

                            // The reply must be an object holding a data array of objects, each
                            // with appName and countryName; a missing key throws JSONException,
                            // which skips the adapter update.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            System.out.println("response :" + jsonArray.length());


                            // Parallel lists: index i in both lists comes from the same data
                            // element, and the adapter depends on that pairing.
                            final ArrayList packageNamelist = new ArrayList();
                            final ArrayList countryNamelist = new ArrayList();

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject json = jsonArray.getJSONObject(i);

                                // appName values are used as package names, since the adapter
                                // passes them to GetAppName, the icon lookup and the uninstall
                                // URI.
                                packageNamelist.add(json.getString("appName"));
                                System.out.println("cccccccc"+json.getString("countryName"));
                                countryNamelist.add(json.getString("countryName"));
                            }

                            // An empty data array shows the message and hides the list; the empty
                            // adapter is still installed below.
                            if(packageNamelist.size() == 0){
                                textviewmsg.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }else{
                                textviewmsg.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }

                            System.out.println("-----------al"+packageNamelist.size());

                            // Volley delivers listener callbacks on the main thread, so this block
                            // runs at once. A fresh adapter starts with prvposition -1, so no row
                            // stays expanded after a refresh.
                            runOnUiThread(new Runnable() {

                                public void run() {

                                    recyclerView.setLayoutManager(recyclerViewLayoutManager);
                                    adapter = new AppsAdapter(MainActivity.this, packageNamelist,countryNamelist);
                                    recyclerView.setAdapter(adapter);

                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressbar.setVisibility(View.GONE);
                            System.out.println("webserviceTogetShipdays error : " + e.toString());

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached after the retry policy gives up or the server answers with an error
                // status; the list is not changed.
                progressbar.setVisibility(View.GONE);
                System.out.println("webserviceTogetShipdays error : "+  error.toString());
            }
        }) {
            // Each entry is sent as a form field. For two packages a and b with China selected,
            // the fields are action=compare, countryName=China, appList[0]=a, appList[1]=b. An
            // empty package list sends only action and countryName.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();

                params.put("action", "compare");
                params.put("countryName", countryName);
for(int i=0;i<pkgName.size();i++){
                params.put("appList["+i+"]", pkgName.get(i));
}

                System.out.println(" param are : " + params);

                return params;

            }
        };

        // Each attempt waits up to 30000 ms, and Volley's default retry count and backoff
        // multiplier stretch later attempts.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue here means a query still pending when the activity is destroyed never
        // reaches its listeners.
        requestQueue.stop();
    }

    /**
     * Binds each package name to a card with its label, icon, install date, permission text and a
     * country flag. At most one card shows its permission text at a time, tracked by prvposition.
     */
    public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
        Context context1;
        List<String> stringList;
        List<String> countrylist;
        /**
         * Position of the expanded card, or -1 when none is expanded.
         */
        int prvposition = -1;

        public AppsAdapter(Context context1, List<String> stringList,List<String> countrylist) {
            this.context1 = context1;
            this.stringList = stringList;
            this.countrylist = countrylist;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context1).inflate(R.layout.appcard, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // Every lookup below goes through a new GetAppsinfo keyed by the package name at this
            // position.
            GetAppsinfo appsinfo = new GetAppsinfo(context1);
         String   ApplicationPackageName     =  stringList.get(position);

            String Application_Name = appsinfo.GetAppName(ApplicationPackageName);
            Drawable ic = appsinfo.getAppIconByPackageName(ApplicationPackageName);
            String installdate = appsinfo.Instaldate(ApplicationPackageName);


            viewHolder.textView_App_Name.setText(Application_Name);

            System.out.println("wwwwwwwwwwww"+appsinfo.getPermissionsByPackageName(ApplicationPackageName));

            viewHolder.textView_Install_Date.setText(installdate);
            viewHolder.imageView.setImageDrawable(ic);
            viewHolder.tvpermission.setText(appsinfo.getPermissionsByPackageName(ApplicationPackageName));
            // The label text is followed directly by the count from getpermissionlenght, with no
            // space between them.
            viewHolder.psize.setText("Total Permissions:"+appsinfo.getpermissionlenght(ApplicationPackageName));
            // Rebinding restores the expanded state from prvposition, so recycled views do not
            // carry over another row's open permissions.
            if (prvposition == position) {
                viewHolder.arrow.setImageResource(R.drawable.uarrow);
                viewHolder.tvpermission.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tvpermission.setVisibility(View.GONE);
                viewHolder.arrow.setImageResource(R.drawable.darrow);
            }
            // Matching is exact and case-sensitive: only China, India and USA get their own flag,
            // and any other value, such as china, gets the world image.
            if(countrylist.get(position).equals("China"))
            {
                System.out.println("sssssssssss chi"+position+countrylist.get(position));
                Glide.with(getApplicationContext())
                        .load(R.drawable.china)
                        .centerCrop().into(viewHolder.tvflags);
            }
            else  if(countrylist.get(position).equals("India"))
            {
                System.out.println("sssssssssss ind"+position+countrylist.get(position));
                Glide.with(getApplicationContext())
                        .load(R.drawable.india)
                        .centerCrop().into(viewHolder.tvflags);
            }
            else  if(countrylist.get(position).equals("USA"))
            {
                System.out.println("sssssssssss usa"+position+countrylist.get(position));
                Glide.with(getApplicationContext())
                        .load(R.drawable.unitestates)
                        .centerCrop().into(viewHolder.tvflags);
            }
            else {
                Glide.with(getApplicationContext())
                        .load(R.drawable.world)
                        .centerCrop().into(viewHolder.tvflags);
                System.out.println("sssssssssss other" + position + countrylist.get(position)+stringList.get(position));
            }
            viewHolder.tvdelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // The system uninstaller asks the user to confirm; the result returns to
                    // onActivityResult under request code 1.
                    Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                    // The package: scheme followed by the package name tells the uninstaller which
                    // app to remove.
                    intent.setData(Uri.parse("package:" + ApplicationPackageName));
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    startActivityForResult(intent, 1);


                }
            });

            // Clicking the expanded card collapses it in place. Clicking another card stores its
            // position and rebinds every row, so the old card closes. For example, with row 2
            // open, clicking row 5 sets prvposition to 5 and the rebind hides row 2.
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Shown at once; the branches below then decide whether it stays visible.
                    viewHolder.tvpermission.setVisibility(View.VISIBLE);

                     if (prvposition == position) {
                        //this code will be executed if the same item is clicked twice
                        prvposition = -1;
                        viewHolder.tvpermission.setVisibility(View.GONE);
                        viewHolder.arrow.setImageResource(R.drawable.darrow);
                    } else {
                        //arrow up will be displayed when the item is clicked
                        prvposition = position;
                        notifyDataSetChanged();
                    }


                }
            });


        }

        @Override
        public int getItemCount() {
            // Only stringList sets the count, so countrylist must hold at least as many entries or
            // the flag lookup goes out of range.
            return stringList.size();
        }

        /**
         * Looks up every child view once per inflated card, so onBindViewHolder only fills them
         * in.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView textView_App_Name;
            public TextView textView_Install_Date,tvpermission;
            public ImageView imageView,tvflags,arrow;
            public Button tvdelete;
            public TextView psize;
            public CardView cardView;

            public ViewHolder(View itemView) {
                super(itemView);
                tvflags = (ImageView) itemView.findViewById(R.id.tvflags);
                tvdelete  = (Button) itemView.findViewById(R.id.tvdelete);
                cardView  = (CardView)itemView.findViewById(R.id.card_view);
                imageView = (ImageView) itemView.findViewById(R.id.imageview);
                textView_App_Name = (TextView) itemView.findViewById(R.id.Apk_Name);
                textView_Install_Date = (TextView) itemView.findViewById(R.id.Apk_Package_Name);
                tvpermission = (TextView) itemView.findViewById(R.id.tvpermission);
                psize = (TextView) itemView.findViewById(R.id.psize);
                arrow = (ImageView)itemView.findViewById(R.id.arrow);
            }
        }
    }


    /**
     * Called from onUnityAdsReady; the loaded view reaches the banner listener, which places it in
     * the bannerads container.
     */
    public void loadBanner() {
        UnityBanners.loadBanner(this, placementId);
    }
}
