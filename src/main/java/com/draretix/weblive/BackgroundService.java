/*
 * Runs as a foreground service that reports this device's id and whether the OpenVPN tunnel is
 * connected to a backend over Retrofit. onStartCommand shows the notification, reads the id from
 * the intent and starts a self-rescheduling runnable on the handler. Each run calls
 * executeFunction, which sets Mode from the VPN status and passes DeviceID, Mode and Type to
 * sendDeviceDetails for an asynchronous request. The fields are shared between the start call and
 * every later run. onDestroy removes the pending run, which ends the chain.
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

import com.draretix.weblive.interfaces.VpnDataService;
import com.draretix.weblive.view.MainActivity;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.Timer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BackgroundService extends Service{
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    private static final long TRIGGER_TIME = 1000 * 60 * 5;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so the
     * report runnable runs on that thread.
     */
    private Handler handler = new Handler();
    private OpenVPNService vpnService = new OpenVPNService();
    String DeviceID;
    /**
     * executeFunction overwrites this from the VPN status before every send, so the value read
     * from the intent is replaced on the first run.
     */
    int Mode;
    int Type;
    private Timer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Notification id 1 keeps this notification apart from the id 2 used by
        // BackgroundServiceUse.
        startForeground(1, createNotification());
        // A sticky restart after the process was killed passes a null intent, which leaves the id
        // unset.
        DeviceID = intent == null ? null : intent.getStringExtra("androidID");
        Mode = intent == null ? 3 : intent.getIntExtra("mode", 3);
        Type = 1;
        // The first report runs on the handler's thread, and each later one is rescheduled by the
        // runnable itself. A new start replaces the pending report, so only one chain runs.
        handler.removeCallbacks(runnable);
        handler.post(runnable);
        // START_STICKY has the system recreate the service after the process is killed, which is
        // how the null-intent case above arises.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Without this, the already posted next report would still fire after the service is gone.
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
            // The delay is 1000 * 60 * 15 = 900000 ms, fifteen minutes. Because the request is
            // only enqueued, the next run is timed from when this one started sending, not from
            // when the reply arrives.
            handler.postDelayed(this, 1000 * 60 * 15);
        }
    };
    private void executeFunction() {
        try {
            // Mode 4 reports a connected VPN, mode 3 a disconnected one
            if (isVPNRunning()) {
                Mode = 4;
            } else {
                Mode = 3;
            }

            // Any exception from the status check or from building the request is only logged, and
            // run() still reschedules afterwards.
            sendDeviceDetails(DeviceID, Mode, Type);
        } catch (Exception e) {
            Log.e("App", "Device details sending failed" + e);

        }
    }
    /**
     * Builds a new Retrofit client on every call and sends the request asynchronously. Success and
     * failure are both only logged, and a failed report is not retried until the next scheduled
     * run.
     */
    public void sendDeviceDetails(String deviceID ,int mode,int type) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        VpnDataService vpnDataService = retrofit.create(VpnDataService.class);

        Call<Void> call = vpnDataService.sendDetails(deviceID,mode,type);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.e("App", "Device details send successfully");
                } else {
                    Log.e("App", "Request Failed");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e("VpnDataRequest", "Request can't be send : " + t.getMessage());

            }
        });
    }
    private Notification createNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Notification channels exist only from Android O (API 26). Creating the same channel id
        // again on each start does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_id", "Channel Name", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id")
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("")
                .setSmallIcon(2131230844)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false);
        return builder.build();
    }
    /**
     * Only the exact status string "CONNECTED" counts as running. Any other status gives false.
     */
    public boolean isVPNRunning() {
        if (OpenVPNService.getStatus().equals("CONNECTED")){
            return true;
        }
        else {
            return false;
        }
    }
}
