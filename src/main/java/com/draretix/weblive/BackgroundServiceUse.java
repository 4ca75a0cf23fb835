/*
 * Runs as a foreground service that disconnects the OpenVPN tunnel if it is connected when the
 * service is started. onStartCommand shows notification id 2 and posts the runnable once. The
 * runnable calls executeFunction, which checks the status string and calls stopVpn, and stopVpn
 * calls OpenVPNThread.stop(). The runnable does not reschedule itself, so each start command leads
 * to exactly one check, and the service stays in the foreground afterwards.
 */
package com.draretix.weblive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.draretix.weblive.view.MainActivity;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

public class BackgroundServiceUse extends Service {
    /**
     * Ten seconds in milliseconds: 1000 * 10 = 10000.
     */
    private static final long TRIGGER_TIME = 1000 * 10;
    private Handler handler = new Handler();
    private OpenVPNService vpnService = new OpenVPNService();
    private OpenVPNThread vpnThread = new OpenVPNThread();
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        startForeground(2, createNotification());

        // There is no removeCallbacks before this post, so repeated starts each queue their own
        // check.
        handler.post(runnable);

        // A sticky restart runs onStartCommand again, which posts another check.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // This only cancels a check that has been posted but has not run yet.
        handler.removeCallbacks(runnable);
    }

    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            executeFunction();
        }
    };

    private void executeFunction() {
        try {
            if (isVPNRunning()) {
                // The result of stopVpn is ignored here, because stopVpn already handles its own
                // failure.
                this.stopVpn();
            }
        } catch (Exception e) {
            Log.e("App", "Device details sending failed" + e);
        }
    }

    private Notification createNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_id", "Channel Name", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Background")
                .setSmallIcon(2131230844)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false);

        return builder.build();
    }
    public boolean isVPNRunning() {
        if (OpenVPNService.getStatus().equals("CONNECTED")){
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true when OpenVPNThread.stop() returns normally. On an exception it prints the stack
     * trace and returns false.
     */
    public boolean stopVpn() {
        try {
            OpenVPNThread.stop();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
