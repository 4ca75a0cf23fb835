/*
 * Keeps a switch in step with the VPN state that OpenVPNService reports. showStatus reads that
 * state and writes it to both the switch and the text. It runs at creation, after a connect, and
 * whenever the disconnect dialog goes away, so Yes, No and an outside dismissal all end with the
 * view redrawn from the real state. The checked-change listener acts only when the new position
 * differs from that state.
 */
package com.draretix.weblive.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.draretix.weblive.R;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

/**
 * The VPN switch. Turning it on connects the VPN; turning it off asks for confirmation before
 * disconnecting. The switch and connectionStatus always show the current state.
 */
public class MainFragment extends Fragment {
    private Switch vpnSwitch;
    private TextView connectionStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        vpnSwitch = view.findViewById(R.id.vpnswitch);
        connectionStatus = view.findViewById(R.id.connectionStatus);
        // Runs before the listener is attached, so this first setChecked can neither connect nor
        // open the dialog.
        showStatus();

        vpnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // showStatus sets the switch to the state it already has, which needs nothing.
                if (isChecked == isVPNRunning()) {
                    return;
                }
                if (isChecked) {
                    OpenVPNService.connect();
                    showStatus();
                } else {
                    // The switch already shows off here; if the user answers No, it is put back on
                    // only when the dialog closes and showStatus rereads the state.
                    confirmDisconnect();
                }
            }
        });
        return view;
    }

    private void confirmDisconnect() {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.connection_close_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only stops the VPN; the switch and text are refreshed by the dismiss
                        // listener, which also runs when a button click closes the dialog.
                        OpenVPNThread.stop();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showStatus();
                    }
                })
                .show();
    }

    private void showStatus() {
        boolean running = isVPNRunning();
        vpnSwitch.setChecked(running);
        connectionStatus.setText(running ? R.string.vpn_on : R.string.vpn_off);
    }

    private boolean isVPNRunning() {
        // Any status other than exactly CONNECTED, DISCONNECTED included, counts as not running.
        return OpenVPNService.getStatus().equals("CONNECTED");
    }
}
