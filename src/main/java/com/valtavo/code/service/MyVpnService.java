package com.valtavo.code.service;

import andbackend.Andbackend;

import android.content.Intent;
import android.net.VpnService;

import com.valtavo.android.code.AppBus;
import com.valtavo.code.bus.event.ServiceStartedEvent;

/**
 * The VPN service. START hands the route (GUID), package (PNANE) and device name (MNAME) to the
 * backend, which brings the connection up; STOP ends it and the service.
 */
public class MyVpnService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.valtavo.code.START".equals(action)) {
            Andbackend.start(intent.getStringExtra("GUID"), intent.getStringExtra("PNANE"),
                    intent.getStringExtra("MNAME"));
            AppBus.post(new ServiceStartedEvent());
        } else if ("com.valtavo.code.STOP".equals(action)) {
            Andbackend.stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
