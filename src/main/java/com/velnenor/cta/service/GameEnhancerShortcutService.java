/*
 * Bound service that answers, over a Messenger, whether a shortcut for the game enhancer package
 * exists. A client binds, sends MSG_REGISTER_CLIENT with its replyTo messenger, and then sends
 * MSG_REQUEST_EXISTS_GAME_ENHANCER_SHORTCUT. The handler checks the shortcut through
 * ShortcutManager and sends the yes or no result code to every registered client, not only to the
 * one that asked. Every message is handled on the main looper, so the client list and the cached
 * manager are only touched from that thread.
 */
package com.velnenor.cta.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.velnenor.cta.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class GameEnhancerShortcutService extends Service {

    private static final String TAG = GameEnhancerShortcutService.class.getSimpleName();
    // Package name of GameEnhancer
    public static final String GAME_ENHANCER_PACKAGE_NAME = "com.velnenor.gameenhancer";

    // Commands from client to service
    public static final int MSG_REGISTER_CLIENT = 10;
    public static final int MSG_UNREGISTER_CLIENT = 20;
    public static final int MSG_REQUEST_EXISTS_GAME_ENHANCER_SHORTCUT = 30;

    // Result from service to client
    public static final int MSG_EXISTS_GAME_ENHANCER_SHORTCUT = 41;
    public static final int MSG_NOT_EXISTS_GAME_ENHANCER_SHORTCUT = 42;
    /**
     * Because the handler is bound to the main looper, registration, removal and checks are
     * processed one at a time, in the order they arrive.
     */
    private final GameEnhancerMessageHandler handler =
            new GameEnhancerMessageHandler(Looper.getMainLooper());
    private final Messenger mMessenger = new Messenger(handler);
    private ShortcutManager mShortcutManager = null;
    /**
     * Reply messengers of registered clients. A messenger registered twice is kept twice and gets
     * each result twice, and each unregister removes a single entry.
     */
    final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    private Context mSettingsContext = null;

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private class GameEnhancerMessageHandler extends Handler {
        public GameEnhancerMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_REQUEST_EXISTS_GAME_ENHANCER_SHORTCUT:
                    sendShortcutExistenceCheckResult(isExistGameEnhancerShortcut());
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        private void sendShortcutExistenceCheckResult(boolean isExist) {
            int resultMsg = MSG_NOT_EXISTS_GAME_ENHANCER_SHORTCUT;
            if (isExist) {
                resultMsg = MSG_EXISTS_GAME_ENHANCER_SHORTCUT;
            }
            // Send to all registered clients
            Iterator<Messenger> it = mClients.iterator();
            while (it.hasNext()) {
                try {
                    it.next().send(Message.obtain(null, resultMsg));
                } catch (RemoteException e) {
                    // Client cannot be reached. Remove it.
                    it.remove();
                }
            }
        }
    }

    /**
     * Looks up a context for the settings package and reads shortcuts through that context's
     * ShortcutManager. If the package is not found, it uses this service's own manager and
     * context, and the lookup is tried again on the next request.
     */
    private Boolean isExistGameEnhancerShortcut() {
        if (mShortcutManager == null || mSettingsContext == null) {
            try {
                mSettingsContext =
                        createPackageContext("com.android.settings", Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                Utils.Log.e(TAG, "catch exception:" + e.toString());
            }
            if (mSettingsContext != null) {
                mShortcutManager = mSettingsContext.getSystemService(ShortcutManager.class);
            } else {
                mShortcutManager = getSystemService(ShortcutManager.class);
            }
        }
        Context context = this;
        if (mSettingsContext != null) {
            context = mSettingsContext;
        }
        if (Utils.isShortcutExisted(mShortcutManager, GAME_ENHANCER_PACKAGE_NAME, context)) {
            return true;
        }
        return false;
    }
}
