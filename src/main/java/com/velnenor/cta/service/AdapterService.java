/*
 * Runs as a started service that, when it receives the connect action, binds to the host APDU
 * service inside the WeChat package and keeps that binding until the service is destroyed.
 * onStartCommand filters the start intent and calls connectWeChat, which records the binding in
 * mBound. onDestroy reads mBound to decide whether to unbind the shared conn callback. Clients
 * cannot bind to this service, since onBind returns null.
 */
package com.velnenor.cta.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.velnenor.cta.util.Utils;

/**
 * Binds to WeChat's HCE service when started with the connect action.
 */
public class AdapterService extends Service {

    /**
     * Start action that triggers the bind; any other non-empty action is accepted but does
     * nothing.
     */
    public static final String ACTION_NAME_CONN_WECHAT = "ACTION_CONNECT_WECHAT";

    private String TAG = getClass().getSimpleName();
    public static final String PACKAGE_MM = "com.tencent.mm";
    public static final String ACTION_NFC_APDU = "android.nfc.cardemulation.action.HOST_APDU_SERVICE";
    public static final String SERVICE_HCE = "com.tencent.mm.plugin.appbrand.jsapi.nfc.hce.HCEService";
    /**
     * Set once bindService has been called; onDestroy uses it to decide whether to unbind.
     */
    private boolean mBound = false;

    /**
     * Every path returns START_NOT_STICKY, so if the process is killed the system does not restart
     * the service to redeliver the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.Log.d(TAG, "AAM-AdapterService onStartCommand");

        if (intent == null) {
            Utils.Log.e(TAG, "intent is null");
            return START_NOT_STICKY;
        }

        String actionName = intent.getAction();
        if (TextUtils.isEmpty(actionName)) {
            Utils.Log.d(TAG, "ActionName value should not be empty");
            return START_NOT_STICKY;
        }

        if (actionName.equals(ACTION_NAME_CONN_WECHAT)) {
            connectWeChat(this);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The binding made in connectWeChat lasts as long as this service.
        if (mBound) {
            unbindService(conn);
            mBound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connectWeChat(Context context) {
        // Builds an explicit intent: the action names the host card emulation service type and the
        // component pins the WeChat package and class. BIND_AUTO_CREATE makes the system create
        // that service if it is not running.
        Intent intent = new Intent(ACTION_NFC_APDU);
        intent.setComponent(new ComponentName(PACKAGE_MM, SERVICE_HCE));
        if (context != null) {
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
            mBound = true;
            Utils.Log.d(TAG, "WeChat bind service");
        } else {
            Utils.Log.e(TAG, "context is null");
        }
    }

    /**
     * The same instance is passed to bindService and unbindService, so the unbind matches the
     * bind; its callbacks only log.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Utils.Log.d(TAG, "Connected WeChat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Utils.Log.d(TAG, "Disconnected WeChat");
        }
    };
}
