/*
 * Shows a blocking permission prompt for a calling app and returns the user's answer, or the
 * timeout's, as an int. showDialog locks rotation, builds the view through initPermissionDialog,
 * shows the dialog and then runs a nested Looper.loop on the calling thread. The call does not
 * return until endDialog stores dialogResult and posts to mHandler, whose handler throws to break
 * out of that loop. The buttons, cancel and the timeout all finish through endDialog. Actions 0,
 * 1, 4 and 23 use a four-second handler countdown that denies; other actions use a background
 * thread counting seconds toward mTime, which then answers according to mPassWhenTimeout.
 */
package com.velnenor.cta.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.RotationPolicy;
import com.velnenor.cta.R;
import com.velnenor.cta.util.Utils;

public class BlockDialog extends AlertDialog {
    private static final String TAG = "AlertDialog";

    private static final int NOTIFY_TIMEOUT = 5;

    /**
     * Answer code returned by showDialog; written through setDialogResult from endDialog.
     */
    int dialogResult;
    private boolean mIsAlwaysChecked = false;
    private TextView mSubject;
    private TextView mContent;
    private TextView mToField;
    private ImageView mAppIcon;
    private ProgressBar mProgressBar;
    private Context mContext;
    private TextView mDenyAppAlertText;
    private TextView mManualSetText;
    private TextView mSystemAlertText;
    private CheckBox mCheckBoxItem;
    /**
     * Created on the constructing thread's looper, so mUpdateUIRunnable runs on that thread while
     * the timer thread only posts to it.
     */
    private Handler mTimeoutHandler = new Handler();
    private Handler mHandler;
    private View mContentContainer;
    private TextView mAccessHeader;
    private TextView mAccessPermission;
    /**
     * Seconds counted by the timer thread, from 0 up to mTime; a click or cancel sets it to mTime
     * so the thread's loop stops.
     */
    private int mProgressStatus = 0;
    private int mTime;
    private Handler mAutoChooseDenyHandler = null;
    /**
     * Volatile because the timer thread reads it to stop posting UI updates once the user has
     * answered.
     */
    private volatile boolean mUserClicked = false;
    /**
     * Seconds left in the auto-deny countdown; also shown in the deny button label.
     */
    private int mAutoChooseDenyTimeoutMaxCnt = 4;
    private final int AUTO_CHOOSE_DENY_MSG_WHAT = 1;
    private Thread mTimeThread;
    /**
     * Chooses whether a timeout answers allow or deny, and which button shows the countdown.
     */
    private boolean mPassWhenTimeout = false;
    private boolean mIsSystemApp = false;

    public BlockDialog(Context context, int uid) {
        super(context.getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

        Utils.Log.d(TAG, "New One dlg: " + uid);
        mContext = context.getApplicationContext();
        PackageManager pkgManager = mContext.getPackageManager();
        String[] packages = pkgManager.getPackagesForUid(uid);
        // Only the first package reported for the uid is checked. If it carries FLAG_SYSTEM, the
        // timeout answer becomes allow, the remember box starts checked and the system-app notice
        // is shown later; a failed lookup leaves all three false.
        if (packages.length > 0) {
            try {
                ApplicationInfo appInfo = pkgManager.getApplicationInfo(packages[0],
                        PackageManager.GET_META_DATA);
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    mPassWhenTimeout = true;
                    mIsAlwaysChecked = true;
                    mIsSystemApp = true;
                }
            } catch (PackageManager.NameNotFoundException ex) {
                Utils.Log.e(TAG, "getApplicationInfo failed: " + uid, ex);
            }
        }
    }

    public void setDialogResult(int result) {
        dialogResult = result;
    }

    /**
     * initPermissionDialog calls this first, before using any field it assigns. The dialog_timeout
     * resource becomes mTime, counted in seconds by the timer thread. The checkbox listener keeps
     * mIsAlwaysChecked in step with the box, which the button handlers and the timeout read.
     */
    private void initDialog() {
        View content = getLayoutInflater().inflate(
                R.layout.user_response_alert_dialog_content, null);
        setView(content);
        setTitle(R.string.cta_dialog_title_txt);

        mTime = mContext.getResources().getInteger(R.integer.dialog_timeout);
        mContent = (TextView) content.findViewById(R.id.content);
        mAppIcon = (ImageView) content.findViewById(R.id.warning_app_icon);
        mToField = (TextView) content.findViewById(R.id.to_field);
        mContentContainer = content.findViewById(R.id.dlg_content);
        mProgressBar = (ProgressBar) content.findViewById(R.id.timeout_progress);
        mDenyAppAlertText = (TextView) content.findViewById(R.id.deny_app_alert_txt);
        mManualSetText = (TextView) content.findViewById(R.id.manual_set_txt);
        mSystemAlertText = (TextView) content.findViewById(R.id.system_app_alert_txt);
        mAccessHeader = (TextView) content.findViewById(R.id.app_access_header_txt);
        mAccessPermission = (TextView) content.findViewById(R.id.access_permission);

        mCheckBoxItem = (CheckBox) content.findViewById(R.id.checkbox_item);
        mCheckBoxItem.setChecked(mIsAlwaysChecked);
        mCheckBoxItem.setVisibility(View.VISIBLE);
        mCheckBoxItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsAlwaysChecked = isChecked;
            }
        });
    }

    /*!
     * \brief This function initialize the dialog view and its parameter
     * \param inputBundle
     * \return void
     */
    private void initPermissionDialog(Bundle inputBundle) {
        Utils.Log.d(TAG, "initPermissionDialog");
        int action = inputBundle.getInt(SecurityGuardService.DATA_BUNDLE_ACTION);
        int pid = inputBundle.getInt(SecurityGuardService.CALLING_PID);
        // With pid 0 the package name comes from the bundle; with a positive pid it is looked up
        // from pid and uid below; a negative pid skips the lookup, leaving an empty name and no
        // icon.
        String packageName =
                (pid == 0) ? inputBundle.getString(SecurityGuardService.CALLING_PACKAGENAME) : null;
        int uid = inputBundle.getInt(SecurityGuardService.CALLING_UID);
        String processName = "";
        PackageManager packageManager;
        Drawable packageIcon = null;

        initDialog();

        // Try to get the corresponding process name
        packageManager = mContext.getPackageManager();
        if (pid >= 0) {
            try {
                if (pid != 0) {
                    packageName = Utils.getPackageName(mContext, pid, uid);
                }
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                processName = packageManager.getApplicationLabel(appInfo).toString();
                packageIcon = appInfo.loadIcon(packageManager);
                // An empty label triggers a second attempt with the first package registered for
                // the uid.
                if (processName.equals("")) {
                    // Try to resolve the uid again
                    appInfo = packageManager.getApplicationInfo(
                            packageManager.getPackagesForUid(uid)[0], PackageManager.GET_META_DATA);
                    processName = packageManager.getApplicationLabel(appInfo).toString();
                    packageIcon = appInfo.loadIcon(packageManager);
                }

            } catch (PackageManager.NameNotFoundException ex) {
                // On a failed lookup the name stays as far as it got, possibly empty, and the
                // dialog is still built.
                Utils.Log.e(TAG, "Cannot get process name: " + uid, ex);
            }
        }

        // SMS (5) and MMS (6) prompts always deny on timeout, even for a system app that the
        // constructor set to allow.
        if (action == 5 || action == 6) {
            mPassWhenTimeout = false;
        }
        // Get hint message
        if (action == 5) {
            String smsAddr = inputBundle.getString(SecurityGuardService.SMS_DES_ADDR);
            String smsBody = inputBundle.getString(SecurityGuardService.SMS_BODY);
            String smsToStr = mContext.getString(R.string.cta_dialog_body_send_sms_to_txt);
            String smsContent = mContext.getString(R.string.cta_dialog_body_send_sms_content_txt);
            smsToStr += smsAddr;
            smsContent += smsBody;

            mToField.setText(smsToStr);
            mContent.setText(smsContent);
        } else if (action == 6) {
            // Action 6 forces the remember choice and hides the box; INVISIBLE keeps its space in
            // the layout, unlike GONE.
            mIsAlwaysChecked = true;
            mCheckBoxItem.setChecked(true);
            mCheckBoxItem.setVisibility(View.INVISIBLE);
        } else {
            // Only action 5 fills the recipient and body fields; other actions hide that area.
            mContentContainer.setVisibility(View.GONE);
        }

        // Change app icon and name
        mAppIcon.setImageDrawable(packageIcon);
        mAccessHeader.setText(mContext.getString(R.string.cta_dialog_app_access_header_txt,
                processName.trim()));
        mAccessPermission.setText(getActionString(mContext, action, inputBundle));

        // Get footer button text
        String denyBtnText = mContext.getString(R.string.cta_dialog_footer_deny_txt);
        String allowBtnText = mContext.getString(R.string.cta_dialog_footer_allow_txt);

        // Hide the remember option for these actions
        boolean isHiddenCheckBox = false;
        // Data, WLAN, Bluetooth and NFC prompts (0, 1, 4, 23) are one-time only: the box and
        // manual-setting text are hidden, and mIsAlwaysChecked is cleared further down, overriding
        // the constructor's system-app default.
        if (action == 0 || action == 4 || action == 1 || action == 23) {
            isHiddenCheckBox = true;
            mManualSetText.setVisibility(View.GONE);
        }

        // Recorder (9) and camera (11) prompts get the colored deny warning.
        if (action == 9 || action == 11) {
            mDenyAppAlertText.setTextColor(mContext.getResources().getColor(
                    R.color.deny_app_alert_txt_color));
            mDenyAppAlertText
                    .setText(mContext.getResources().getString(R.string.cta_dialog_deny_access_alert_txt));
        }

        // A negative pid skipped the app lookup above, so the app notices are hidden and the box
        // reads as an always-allow option instead of remember.
        if (pid < 0) {
            mDenyAppAlertText.setVisibility(View.GONE);
            mSystemAlertText.setVisibility(View.GONE);
            mCheckBoxItem.setText(R.string.cta_dialog_body_always_allow_txt);
        } else {
            mDenyAppAlertText.setVisibility(View.VISIBLE);
            if (mIsSystemApp) {
                mSystemAlertText.setVisibility(View.VISIBLE);
            } else {
                mSystemAlertText.setVisibility(View.GONE);
            }

            mCheckBoxItem.setText(R.string.cta_dialog_body_remember_txt);
        }

        // Remember option passed in the bundle
        if (isHiddenCheckBox) {
            mCheckBoxItem.setVisibility(View.GONE);
            mIsAlwaysChecked = false;
        } else {
            // The bundle flag can only turn the remember choice on; false keeps what the
            // constructor or action 6 set.
            boolean alwaysCheck = inputBundle.getBoolean(SecurityGuardService.ALWAYS_CHECK, false);
            if (alwaysCheck) {
                mIsAlwaysChecked = true;
                mCheckBoxItem.setChecked(true);
            }
        }

        setButton(DialogInterface.BUTTON_NEGATIVE, denyBtnText, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A checked box picks the permanent answer, otherwise the one-time one. The three
                // steps after endDialog end the timer thread's loop, make updates it has already
                // posted return early and drop a pending one; they run before the nested loop
                // handles endDialog's message.
                if (mIsAlwaysChecked) {
                    endDialog(SecurityGuardService.RESPONSE_ALWAYS_NO);
                } else {
                    endDialog(SecurityGuardService.RESPONSE_NO);
                }
                mProgressStatus = mTime;
                mUserClicked = true;
                mTimeoutHandler.removeCallbacks(mUpdateUIRunnable);
            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, allowBtnText, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Same pattern as deny, with the allow codes.
                if (mIsAlwaysChecked) {
                    endDialog(SecurityGuardService.RESPONSE_ALWAYS_YES);
                } else {
                    endDialog(SecurityGuardService.RESPONSE_YES);
                }
                mProgressStatus = mTime;
                mUserClicked = true;
                mTimeoutHandler.removeCallbacks(mUpdateUIRunnable);
            }
        });
        // Cancelling, for example with the back key, counts as a one-time deny (1), and stops the
        // timer as the buttons do.
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                endDialog(SecurityGuardService.RESPONSE_NO);
                mProgressStatus = mTime;
                mUserClicked = true;
                mTimeoutHandler.removeCallbacks(mUpdateUIRunnable);
            }
        });
        Utils.Log.d(TAG, "initPermissionDialog is over");
    }

    /**
     * Needs mHandler, which showDialog creates. Removing a pending countdown message keeps the
     * auto-deny from ending the dialog a second time. The empty message sent last is what makes
     * mHandler throw and so releases showDialog's nested loop; dialogResult is set before it, so
     * showDialog returns the new value.
     */
    public void endDialog(int result) {
        if (mAutoChooseDenyHandler != null && mAutoChooseDenyHandler.hasMessages(AUTO_CHOOSE_DENY_MSG_WHAT)) {
            mAutoChooseDenyHandler.removeMessages(AUTO_CHOOSE_DENY_MSG_WHAT);
        }
        this.dismiss();
        setDialogResult(result);
        Message m = mHandler.obtainMessage();
        mHandler.sendMessage(m);
    }

    public int showDialog(Bundle bundle) {
        Utils.Log.d(TAG, "showDialog!!!");

        // Rotation is locked only if it was not locked already, and only then unlocked on return,
        // so an existing lock is kept.
        boolean isOrientationLocked = RotationPolicy.isRotationLocked(mContext);
        if (!isOrientationLocked) {
            RotationPolicy.setRotationLock(mContext, true, TAG);
        }

        // Ends the nested loop below when the dialog finishes
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The exception propagates out of Looper.loop below and is caught there, which
                // lets showDialog continue to return the result.
                throw new RuntimeException();
            }
        };

        // The view and buttons are set up before show; getButton can return the buttons only once
        // the dialog has been shown.
        initPermissionDialog(bundle);
        super.show();

        Button allowBtn = getButton(DialogInterface.BUTTON_POSITIVE);
        Button denyBtn = getButton(DialogInterface.BUTTON_NEGATIVE);
        // Focus is removed from both buttons, so neither is highlighted for key input when the
        // dialog appears.
        if (allowBtn != null) {
            allowBtn.setFocusable(false);
            allowBtn.setFocusableInTouchMode(false);
        }
        if (denyBtn != null) {
            denyBtn.setFocusable(false);
            denyBtn.setFocusableInTouchMode(false);
        }

        // These actions deny after a countdown; others run the timeout thread
        int action = bundle.getInt(SecurityGuardService.DATA_BUNDLE_ACTION);
        if (action == 0 || action == 4 || action == 1 || action == 23) {

            setAutoChooseDenyTxt();
            // Trace: the label shows 4 at once; the messages at 1, 2 and 3 seconds show 3, 2 and
            // 1, and the one at 4 seconds reaches 0 and ends with RESPONSE_NO. This handler uses
            // the calling thread's looper, so the nested loop below serves it.
            mAutoChooseDenyHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == AUTO_CHOOSE_DENY_MSG_WHAT) {
                        mAutoChooseDenyTimeoutMaxCnt--;
                        if (mAutoChooseDenyTimeoutMaxCnt > 0) {
                            setAutoChooseDenyTxt();
                            sendDelayMessage(1000);
                        } else if (mAutoChooseDenyTimeoutMaxCnt == 0) {
                            endDialog(SecurityGuardService.RESPONSE_NO);
                        }
                    }
                }
            };
            sendDelayMessage(1000);
        } else {
            // Sleeps one second per step and posts an update while the user has not answered; the
            // post made after the last step sees progress equal to mTime and triggers the timeout
            // answer. A click that sets progress to mTime ends the loop after the current sleep.
            mTimeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mProgressStatus < mTime) {
                        SystemClock.sleep(1000);
                        ++mProgressStatus;
                        if (!mUserClicked) {
                            mTimeoutHandler.post(mUpdateUIRunnable);
                        }
                    }
                }
            });
            try {
                mTimeThread.start();
            } catch (IllegalThreadStateException e) {
                // no op
            }
        }
        Utils.Log.d(TAG, "Dialog is Shown now!!!");

        try {
            Looper.getMainLooper();
            // Runs this thread's message queue inside showDialog, so dialog events, the countdown
            // and the timer updates are handled while the call blocks; it is left through the
            // exception thrown by mHandler.
            Looper.loop();
        } catch (RuntimeException e2) {
        }

        Utils.Log.d(TAG, "Return result!!!!!!");
        if (!isOrientationLocked) {
            RotationPolicy.setRotationLock(mContext, false, TAG);
        }
        return dialogResult;
    }

    private void sendDelayMessage(long delay) {
        // Does nothing unless the auto-deny handler exists, so it has no effect for actions that
        // use the timer thread.
        if (mAutoChooseDenyHandler != null) {
            Message m = new Message();
            m.what = AUTO_CHOOSE_DENY_MSG_WHAT;
            mAutoChooseDenyHandler.sendMessageDelayed(m, delay);
        }
    }

    private void setAutoChooseDenyTxt() {
        // Called after show, when getButton can return the deny button; the label gets the current
        // count appended, for example the deny text followed by (3).
        Button denyButton = getButton(DialogInterface.BUTTON_NEGATIVE);
        String denyText = mContext.getString(R.string.cta_dialog_footer_deny_txt);
        if (denyButton != null) {
            denyButton.setText(denyText + "(" + mAutoChooseDenyTimeoutMaxCnt + ")");
        }
    }

    /**
     * Runs on mTimeoutHandler's thread once per timer step. Before the timeout it moves the
     * progress bar and, in the last NOTIFY_TIMEOUT seconds, appends the countdown to the button
     * matching the timeout answer; with mTime 20, progress 15 leaves 5 and shows the countdown,
     * while progress 14 leaves 6 and does not.
     */
    private Runnable mUpdateUIRunnable = new Runnable() {
        public void run() {
            if (mUserClicked) {
                return;
            }

            if (mProgressStatus < mTime) {
                CharSequence timerText = null;

                if (mProgressBar != null) {
                    mProgressBar.setProgress(mProgressStatus);
                }

                Button timeoutBtn = null;
                String btnFooterText = null;
                if (mPassWhenTimeout) {
                    timeoutBtn = getButton(DialogInterface.BUTTON_POSITIVE);
                    btnFooterText = mContext.getString(R.string.cta_dialog_footer_allow_txt);
                } else {
                    timeoutBtn = getButton(DialogInterface.BUTTON_NEGATIVE);
                    btnFooterText = mContext.getString(R.string.cta_dialog_footer_deny_txt);
                }

                if ((timeoutBtn != null) && (mTime - mProgressStatus <= NOTIFY_TIMEOUT)) {
                    timerText = getTimerText(mTime - mProgressStatus);
                    btnFooterText += timerText;
                    timeoutBtn.setText(btnFooterText);
                }
            } else {
                // in timeout, perform dismiss dialog
                if (mIsAlwaysChecked) {
                    // The remember box and mPassWhenTimeout together pick one of four automatic
                    // answers; a system app with the box left checked gets
                    // RESPONSE_AUTO_ALWAYS_ALLOW.
                    endDialog(mPassWhenTimeout ? SecurityGuardService.RESPONSE_AUTO_ALWAYS_ALLOW
                            : SecurityGuardService.RESPONSE_AUTO_ALWAYS_DENY);
                } else {
                    endDialog(mPassWhenTimeout ? SecurityGuardService.RESPONSE_AUTO_ALLOW
                            : SecurityGuardService.RESPONSE_AUTO_DENY);
                }

            }
        }
    };

    /**
     * Maps an action code to its prompt text; for ACTION_HOOK_ACCESS_DB the bundle's DB_TYPE picks
     * the text. An unknown action or database type keeps the starting resource, the same text
     * action 5 uses.
     */
    public String getActionString(Context context, int action, Bundle data) {
        int resId = R.string.cta_dialog_body_send_sms_txt;
        switch (action) {
            case 0:
                resId = R.string.cta_dialog_body_enable_data_txt;
                break;
            case 1:
                resId = R.string.cta_dialog_body_enable_wlan_txt;
                break;
            case 19:
                resId = R.string.cta_dialog_body_call_forward_txt;
                break;
            case 4:
                resId = R.string.cta_dialog_body_turnon_bt_txt;
                break;
            case 12:
                resId = R.string.cta_dialog_body_dial_call_txt;
                break;
            case 23:
                resId = R.string.cta_dialog_body_turnon_nfc_txt;
                break;
            case 5:
                resId = R.string.cta_dialog_body_send_sms_txt;
                break;
            case 6:
                resId = R.string.cta_dialog_body_send_mms_txt;
                break;
            case 18:
                resId = R.string.cta_dialog_body_screen_capture_txt;
                break;
            case 9:
                resId = R.string.cta_dialog_body_use_recorder_only_txt;
                break;
            case 10:
                resId = R.string.cta_dialog_body_turnon_ls_txt;
                break;
            case 11:
                resId = R.string.cta_dialog_body_take_picture_txt;
                break;
            case SecurityGuardService.ACTION_HOOK_ACCESS_DB: {
                switch (data.getInt(SecurityGuardService.DB_TYPE)) {
                    case 7:
                        resId = R.string.cta_dialog_body_read_message_txt;
                        break;
                    case 8:
                        resId = R.string.cta_dialog_body_read_mms_txt;
                        break;
                    case 2:
                        resId = R.string.cta_dialog_body_read_call_log_txt;
                        break;
                    case 3:
                        resId = R.string.cta_dialog_body_read_contacts_txt;
                        break;
                    case 15:
                        resId = R.string.cta_dialog_body_modify_sms_txt;
                        break;
                    case 13:
                        resId = R.string.cta_dialog_body_modify_call_log_txt;
                        break;
                    case 14:
                        resId = R.string.cta_dialog_body_modify_contacts_txt;
                        break;
                    default:
                        break;
                }
                break;
            }
        default:
            break;
        }
        return context.getString(resId);
    }


    /**
     * Returns " ( … )" around the countdown string. Singular or plural wording is chosen from
     * the seconds left.
     */
    private String getTimerText(int time) {
        String timerText = " ( ";
        // In mUpdateUIRunnable the time is at least 1, because that branch runs only while
        // progress is below mTime; 0 or less would give just the brackets.
        if (time > 1) {
            timerText += mContext.getString(R.string.cta_dialog_count_down_txt, time);
        } else if (time == 1) {
            timerText += mContext.getString(R.string.cta_dialog_count_down_1s_txt);
        } else {
            timerText += "";
        }
        timerText += " )";
        return timerText;
    }

}
