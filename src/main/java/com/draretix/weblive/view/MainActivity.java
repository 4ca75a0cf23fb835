/*
 * Shows the main screen: the app version, a list of redirect entries, and a settings button that
 * opens VPNActivity. On create it fetches website details from a remote API with Retrofit on a
 * background AsyncTask. If the remote version code is higher than the installed one it offers an
 * update dialog; otherwise it refills the shared list with the active RedirectUrl entries and
 * refreshes the adapter. BackgroundService is started as a foreground service on create, and
 * stopped on destroy unless the VPN status is CONNECTED. When the user leaves for something other
 * than another app screen while the VPN is connected, onPause schedules BackgroundServiceUse to
 * start five minutes later, and onResume cancels that and stops it.
 */
package com.draretix.weblive.view;

import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draretix.weblive.BackgroundService;
import com.draretix.weblive.BackgroundServiceUse;
import com.draretix.weblive.CheckInternetConnection;
import com.draretix.weblive.R;
import com.draretix.weblive.interfaces.WebService;
import com.draretix.weblive.model.RedirectUrl;
import com.draretix.weblive.model.WebDetails;
import com.draretix.weblive.view.adapter.ButtonsAdapter;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "SampleVPN";
    String[] webArray = new String[]{
            "http://sample.example"};
    /**
     * Set to false only when the version check succeeds and the installed version is current.
     */
    boolean isOld = true;
    /**
     * Installed versionCode, read in onCreate; stays 0 if the package lookup fails.
     */
    int cVersion;
    int inewVersion;
    /**
     * Empty until the version check returns; the dialog's Yes button opens a browser only when
     * this is non-empty.
     */
    String updateUrl = "";
    String reDirectUrl = "";
    public RecyclerView mRecycleView;
    public ButtonsAdapter mAdapter;
    public RecyclerView.LayoutManager mManager;
    WebDetails webDetails;
    TextView vrtText;
    ImageView settingsBtn;
    private OpenVPNService vpnService = new OpenVPNService();
    private FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    private Handler handler = new Handler();
    private boolean isActivity = false;
    private Fragment fragment;
    ProgressBar progressBar;
    /**
     * The same list object is handed to ButtonsAdapter, so the adapter sees changes made here only
     * after notifyDataSetChanged.
     */
    ArrayList<RedirectUrl> list = new ArrayList<>();

    /**
     * Posted with a 300000 ms (five minute) delay in onPause and removed again by stopTimer in
     * onResume.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            startBackgroundServiceUse();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Must run before getInternetStatus is used, because connection is assigned only here.
        initializeAll();

        vrtText = findViewById(R.id.versiontxt);
        progressBar = findViewById(R.id.progressBar2);
        settingsBtn = findViewById(R.id.settinsBtn);
        mRecycleView = findViewById(R.id.postRecyclerView);
        mRecycleView.setHasFixedSize(true);
        mManager = new LinearLayoutManager(this);
       // The adapter gets the progress bar as well, so it can show or hide it itself.
       mAdapter = new ButtonsAdapter(list, progressBar);
        mRecycleView.setLayoutManager(mManager);
        mRecycleView.setAdapter(mAdapter);
        // Hidden by default, then shown only if the package info is read; the background tasks
        // hide it again when they finish.
        progressBar.setVisibility(View.INVISIBLE);
        try {

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String currentVersionName = pInfo.versionName;
            cVersion = pInfo.versionCode;

            vrtText.setText("Sample is operated by Demo Holdings Ltd. (V " + currentVersionName +")");
            progressBar.setVisibility(View.VISIBLE);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The network call runs off the main thread; its onPostExecute runs back on the main
        // thread and updates the list.
        CheckWebsitesVersion task = new CheckWebsitesVersion();
        task.execute();

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), VPNActivity.class);
                startActivity(intent);
                // Until the screen resumes, onPause no longer schedules the delayed start of
                // BackgroundServiceUse.
                isActivity = true;
            }
        });
        startBackgroundService();

    }

    /**
     * Called from CheckWebsitesVersion.onPostExecute on the main thread; No only dismisses the
     * dialog.
     */
    public void showPopup() {
        new AlertDialog.Builder(this)
                .setTitle("Update Available")
                .setMessage("A new version of the app is available. Do you want to update?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!updateUrl.isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                            startActivity(intent);
                        }
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }


    private void initializeAll() {
        connection = new CheckInternetConnection();
    }

    /**
     * Fetches the same details endpoint as the version check, then probes each listed URL and
     * opens the first reachable one in LiveWebView.
     */
    public class CheckWebsitesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            WebService webService = retrofit.create(WebService.class);
            Call<WebDetails> call = webService.getWebsiteDetails();
            try {
                Response<WebDetails> response = call.execute();
                if (response.isSuccessful()) {
                    WebDetails webDetails = response.body();

                    // URLs are tried in list order and the first 2xx wins. For example, with [a,
                    // b, c], if a fails and b answers 200, b is returned and c is never probed.
                    for (String url : webDetails.getWeburl()) {
                        if (isWebsiteAccessible(url)) {
                            return url;
                        }
                    }
                } else {
                    // doInBackground runs on a worker thread, so view changes are posted to the UI
                    // thread.
                    progressBar.post(() -> progressBar.setVisibility(View.INVISIBLE));
                    Log.e("CheckWebsitesTask", "Failed to fetch website list");
                }
            } catch (IOException e) {
                progressBar.post(() -> progressBar.setVisibility(View.INVISIBLE));
                Log.e("CheckWebsitesTask", "Error: " + e.getMessage());
            }

            // Null covers a non-2xx details response, an IOException, and the case where no URL is
            // reachable.
            return null;
        }

        @Override
        protected void onPostExecute(String accessibleUrl) {
            if (accessibleUrl != null) {
                progressBar.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(getApplicationContext(), LiveWebView.class);
                // LiveWebView reads the chosen address from the "url" extra.
                intent.putExtra("url", accessibleUrl);
                startActivity(intent);
                // Stops the pause caused by opening LiveWebView from scheduling
                // BackgroundServiceUse.
                isActivity = true;
            } else {
                // No accessible website found: the check ends without starting over.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Uses the checked URL itself as the Retrofit base URL, so only a valid base URL ending
         * in "/" can count as reachable.
         */
        private boolean isWebsiteAccessible(String url) {
            try {
                // Each URL gets its own Retrofit instance, because the URL itself is the base URL.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(url)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                WebService webService = retrofit.create(WebService.class);
                Call<Void> call = webService.getWebsite(url);

                Response<Void> response = call.execute();
                // Any 2xx counts as reachable. Other status codes, IOExceptions and rejected base
                // URLs give false.
                return response.isSuccessful();
            } catch (IOException | IllegalArgumentException e) {
                Log.e("CheckWebsitesTask", "Website can't be loaded: " + e.getMessage());
            }

            return false;
        }
    }

    public class CheckWebsitesVersion extends AsyncTask<Void, Void, Integer> {

        // to check if the app is latest or not
        @Override
        protected Integer doInBackground(Void... voids) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            WebService webService = retrofit.create(WebService.class);
            Call<WebDetails> call = webService.getWebsiteDetails();

            try {
                Response<WebDetails> response = call.execute();
                if (response.isSuccessful()) {
                    progressBar.post(() -> progressBar.setVisibility(View.INVISIBLE));
                    // Written on the worker thread and read later by onPostExecute on the main
                    // thread.
                    webDetails = response.body();
                    int newVersion = webDetails.getVersion();
                    inewVersion = newVersion;
                    updateUrl = webDetails.getUpdateUrl();
                    return newVersion;

                } else {
                    progressBar.post(() -> progressBar.setVisibility(View.INVISIBLE));

                    Log.e("CheckWebsitesTask", "Failed to fetch website list");
                }
            } catch (IOException e) {
                progressBar.post(() -> progressBar.setVisibility(View.INVISIBLE));

                Log.e("CheckWebsitesTask", "Error: " + e.getMessage());
            }

            // A failed check returns 0. Since cVersion is never negative, the update dialog is not
            // shown, and with webDetails still null no entries are added.
            return 0;

        }

        @Override
        protected void onPostExecute(Integer newVersionCode) {
            // Cleared before either branch, so a new result replaces the old entries instead of
            // appending to them.
            list.clear();
            // Example: installed 5, remote 7 shows the dialog; remote 5 fills the list instead.
            if (cVersion < newVersionCode){
                showPopup();


            }
            else if (webDetails != null) {

                isOld = false;
                ArrayList<RedirectUrl> redirectUrlList = webDetails.getRedirectUrl();
                webDetails.getImageUrl();
                reDirectUrl = webDetails.getReDirectWebUrl();
                webDetails.getStatus();
                if (redirectUrlList != null) {
                    for (RedirectUrl redirectUrl : redirectUrlList) {
                        // Only entries with isActive equal to 1 are listed; any other value hides
                        // the entry.
                        if (redirectUrl.getIsActive() == 1) {
                            list.add(redirectUrl);

                        }
                    }

                // Refreshes only when a redirect list was present in the response.
                mAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    private CheckInternetConnection connection;

    /**
     * Delegates to CheckInternetConnection.netCheck with this activity as context.
     */
    public boolean getInternetStatus() {
        return connection.netCheck(this);
    }


    private void startBackgroundService() {

        try {
            // The device's ANDROID_ID is passed to the service together with mode 1.
            String android_id = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Intent serviceIntent = new Intent(this, BackgroundService.class);

            serviceIntent.putExtra("mode", 1);
            serviceIntent.putExtra("androidID", android_id);
            // Any exception from starting the service is logged, and the activity carries on
            // without it.
            ContextCompat.startForegroundService(this, serviceIntent);
        } catch (Exception ex) {
            Log.e("startBackgroundService", "Can't start: " + ex);
        }
    }


    private void stopBackgroundService() {
        if (isServiceRunning(BackgroundService.class)) {
            Intent serviceIntent = new Intent(getApplicationContext(), BackgroundService.class);
            stopService(serviceIntent);
        }
    }

    /**
     * Matches running services by fully qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // BackgroundService is left running while the VPN is connected.
        if (!isVPNRunning()) {
            stopBackgroundService();
        }
    }


    @Override
    public void onResume() {
        // Returning to the screen cancels a pending delayed start and stops BackgroundServiceUse
        // if it is running. The next pause may schedule it again.
        stopTimer();
        isActivity = false;
        // The adapter keeps its own flag for screens it opens, so both flags are reset here.
        mAdapter.isActivity = false;
        super.onResume();
    }

    @Override
    public void onPause() {

        // Both flags must be false, meaning neither this screen nor the adapter just opened
        // another app screen.
        if (!isActivity && !mAdapter.isActivity) {
            if (isVPNRunning()) {
                handler.postDelayed(runnable, 300000);
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public boolean isVPNRunning() {
        // Connected only when the status string is exactly "CONNECTED".
        if (OpenVPNService.getStatus().equals("CONNECTED")) {
            return true;
        }
        else {
            return false;

        }

    }

    /**
     * Removes the pending start first, so the runnable cannot fire after the service has been
     * stopped.
     */
    private void stopTimer() {
        handler.removeCallbacks(runnable);
        stopBackgroundServiceUse();
    }


    private void stopBackgroundServiceUse() {
        if (isServiceRunning(BackgroundServiceUse.class)) {
            Intent serviceIntent = new Intent(getApplicationContext(), BackgroundServiceUse.class);
            stopService(serviceIntent);
        }
    }

    private void startBackgroundServiceUse() {

        try {
            Intent serviceIntent = new Intent(this, BackgroundServiceUse.class);
            ContextCompat.startForegroundService(this, serviceIntent);
        } catch (Exception ex) {
            Log.e("startBackgroundService", "Can't start: " + ex);
        }
    }

}
