/*
 * Configures the Nordic DFU service: its notification opens DFUNotificationActivity, and the
 * library's debug mode is switched on.
 */
package com.dralevik.foldio360.bluetooth;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DFUService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DFUNotificationActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return true;
    }
}
