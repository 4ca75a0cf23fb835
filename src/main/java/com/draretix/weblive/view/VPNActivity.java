/*
 * Hosts MainFragment in its container and offers a home button. Both the home button and the back
 * key start MainActivity and mark isActivity. As in MainActivity, onPause schedules
 * BackgroundServiceUse to start five minutes later when the VPN is connected and the pause was not
 * caused by going home. onResume cancels any pending start and stops the service if it is running.
 */
package com.draretix.weblive.view;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draretix.weblive.BackgroundServiceUse;
import com.draretix.weblive.R;

import de.blinkt.openvpn.core.OpenVPNService;

public class VPNActivity extends AppCompatActivity {
    private Fragment fragment;
    private ImageView homeBtn;
    /**
     * Begun when the activity is constructed and committed once, only on first creation in
     * onCreate.
     */
    private FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    private Handler handler = new Handler();
    /**
     * True after this screen starts MainActivity, so the pause that follows does not schedule the
     * service.
     */
    private boolean isActivity = false;
    private OpenVPNService vpnService = new OpenVPNService();

    /**
     * Posted with a 300000 ms (five minute) delay in onPause and removed by stopTimer in onResume.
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
        setContentView(R.layout.activity_vpnactivity);
        homeBtn = findViewById(R.id.homeBtnn);
        // After a configuration change the fragment manager restores the fragment by itself.
        if (savedInstanceState == null) {
            // Fragment is assigned only on first creation; after recreation the field stays null.
            fragment = new MainFragment();
            transaction.add(R.id.container, fragment);
            transaction.commit();
        }

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                isActivity = true;


            }
        });

    }

    @Override
    public void onBackPressed() {

    // Does not call super, so back does not finish this activity; it starts MainActivity instead.
    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    startActivity(intent);
    isActivity = true;

    }


    @Override
    public void onResume() {
        // Cancels a pending delayed start and stops BackgroundServiceUse if it is running. Back on
        // this screen, the next pause may schedule it again.
        stopTimer();
        isActivity = false;

        super.onResume();
    }

    @Override
    public void onPause() {

        // Leaving for MainActivity skips scheduling, because that screen handles its own timer.
        if (!isActivity) {


        if (isVPNRunning()) {
            // 300000 ms is five minutes.
            handler.postDelayed(runnable, 300000);

        }
        }
        super.onPause();
    }
    @Override
    public void onStop(){
        super.onStop();
    }


    /**
     * Removes the pending start first, then stops a service that may already be running.
     */
    private void stopTimer(){
            handler.removeCallbacks(runnable);
            stopBackgroundServiceUse();

    }


    private void stopBackgroundServiceUse() {
        if (isServiceRunning(BackgroundServiceUse.class)) {
            Intent serviceIntent = new Intent(this.getApplicationContext(), BackgroundServiceUse.class);
            this.stopService(serviceIntent);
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

    public boolean isVPNRunning() {
        // Connected only when the status string is exactly "CONNECTED".
        if (OpenVPNService.getStatus().equals("CONNECTED")) {
            return true;
        }
        else {
            return false;

        }

    }
}
