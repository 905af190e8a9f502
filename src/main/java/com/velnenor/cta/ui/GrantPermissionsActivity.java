/*
 * Runs the runtime-permission request dialog for one target package. onCreate resolves the target
 * and its requested permissions, then registers the activity in a static per-package map so that a
 * second request from the same app is merged into the first one. initRequestGroupsForUi and
 * addRequestedPermissions turn each requested permission into a GroupState keyed by group name and
 * a background flag. showNextPermissionGroupGrantRequest shows the first undecided group through
 * the view handler, and onPermissionGrantResult applies the user's answer and moves on to the next
 * group. When no group is left, setResultIfNeeded sends back each permission name with its current
 * grant state, and finish sends RESULT_CANCELED if no result was set yet.
 */
package com.velnenor.cta.ui;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.permission.PermissionManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.velnenor.cta.GrantPermissionOperation;
import com.velnenor.cta.R;
import com.velnenor.cta.model.AppPermissionGroup;
import com.velnenor.cta.model.AppPermissions;
import com.velnenor.cta.model.Permission;
import com.velnenor.cta.provider.AppPermissionProviderInfo;
import com.velnenor.cta.provider.DataProcessorBuilder;
import com.velnenor.cta.ui.handheld.GrantPermissionsViewHandlerImpl;
import com.velnenor.cta.util.ArrayUtils;
import com.velnenor.cta.util.EventLogger;
import com.velnenor.cta.util.SafetyNetLogger;
import com.velnenor.cta.util.Utils;
import com.velnenor.cta.util.Utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GrantPermissionsActivity extends Activity
	implements GrantPermissionsViewHandler.ResultListener
{
	/**
	 * UID of the target package from its PackageInfo; onCreate uses it to pick the UserHandle for
	 * the view handler.
	 */
	private int mCallingUid;
	private String mTargetPackage;
	private View mRootView;
	private GrantPermissionsViewHandler mViewHandler;

	private AppPermissions mAppPermissions;
	/**
	 * Guards setResultIfNeeded so only the first call builds a result intent. Early exits set it
	 * before finish() so no result intent is attached at all; removeActivityFromMap clears it on
	 * followers so they can send their own result.
	 */
	boolean mResultSet;

	private static final String LOG_TAG = "GrantPermissionsActivity";

	/**
	 * Length of mButtonLabels; the LABEL_* constants below are the slot indices 0 to 7 in that
	 * array.
	 */
	private static final int NUM_BUTTONS = 8;
	public static final int LABEL_ALLOW_BUTTON = 0;
	public static final int LABEL_ALLOW_ALWAYS_BUTTON = 1;
	public static final int LABEL_ALLOW_FOREGROUND_BUTTON = 2;
	public static final int LABEL_DENY_BUTTON = 3;
	public static final int LABEL_DENY_AND_DONT_ASK_AGAIN_BUTTON = 4;
	public static final int LABEL_ONE_TIME_BUTTON = 5;
	public static final int LABEL_FINE_RATIO_BUTTON = 6;
	public static final int LABEL_COARSE_RATIO_BUTTON = 7;

	/**
	 * Maps a target package to the first activity showing a request for it. All reads and writes
	 * in onCreate and removeActivityFromMap are made while synchronized on this map.
	 */
	private static final Map<String, GrantPermissionsActivity> sCurrentGrantRequests =
			new HashMap<>();

	/**
	 * True when this activity is a later request from the same app while the first one has not yet
	 * set its result. Such an activity merges its permissions into the first, hides its own view
	 * and waits to be finished by the first.
	 */
	private boolean mSecondFromSameApk;
	/**
	 * Held on the first activity only; onNewFollowerActivity inserts each later activity at the
	 * front, and removeActivityFromMap finishes them.
	 */
	private List<GrantPermissionsActivity> mFollowerActivities = new ArrayList<>();
	/**
	 * Working list of permissions to prompt for; it is filtered in initRequestGroupsForUi and, on
	 * the first activity, replaced by the merged set when a follower arrives.
	 */
	public String[] mRequestedPermissions = new String[0];
	/**
	 * Unfiltered copy of what this activity was asked for; setResultIfNeeded reports on these
	 * names so the result matches the request.
	 */
	private String[] mOriginalRequestedPermissions = new String[0];
	/**
	 * Permissions a follower asked for that the first activity had already requested;
	 * setResultIfNeeded adds them to the follower's result.
	 */
	private HashSet<String> mSecondTimeReqJumpPerm = new HashSet<>();

	/**
	 * The returned policy selects the auto grant, auto deny or prompt branch in
	 * addRequestedPermissions.
	 */
	private int getPermissionPolicy() {
		return getSystemService(DevicePolicyManager.class).getPermissionPolicy(null);
	}

	/**
	 * Rebuilt for each shown group in showNextPermissionGroupGrantRequest; a null slot means no
	 * label is passed for that button.
	 */
	private CharSequence[] mButtonLabels;

	/**
	 * Key is (group name, isBackgroundGroup), so a foreground group and its background group are
	 * tracked as two entries with the same name.
	 */
	private ArrayMap<Pair<String, Boolean>, GroupState> mRequestGrantPermissionGroups =
			new ArrayMap<>();

	/**
	 * Set in onCreate to true when the target SDK is S or higher; it turns on the per-permission
	 * fine and coarse location handling.
	 */
	private boolean mIsSupportApproximateLocation = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides non-system overlay windows while this window is shown.
		getWindow().addSystemFlags(
				WindowManager.LayoutParams.SYSTEM_FLAG_HIDE_NON_SYSTEM_OVERLAY_WINDOWS);
		// A tap outside the dialog does not close it; only an answer, onStop or finish ends the
		// request.
		setFinishOnTouchOutside(false);
		setTitle(R.string.permission_request_title);
		String[] permissions = getIntent().getStringArrayExtra(
				PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);

		// The for-other action names its target in EXTRA_PACKAGE_NAME instead of using the caller,
		// and it skips the empty-list check and the notification filter of the other branch.
		boolean isRequestForOther = "android.content.pm.action.REQUEST_PERMISSIONS_FOR_OTHER".equals(
				getIntent().getAction());
		if (isRequestForOther) {
			 mTargetPackage = getIntent().getStringExtra(
					Intent.EXTRA_PACKAGE_NAME);
			if (mTargetPackage == null) {
				Log.e(LOG_TAG, "null EXTRA_PACKAGE_NAME. Must be set for "
						+ "REQUEST_PERMISSIONS_FOR_OTHER activity");
				// Setting mResultSet first makes the finish() override skip building a result
				// intent.
				mResultSet = true;
				finish();
				return;
			}
		} else {
			mTargetPackage = getCallingPackage();
			if (mTargetPackage == null) {
				Log.e(LOG_TAG, "null callingPackageName. "
						+ "Please use \"RequestPermission\" to request permissions");
				// mResultSet is still false here, so finish() sets RESULT_CANCELED with empty name
				// and result arrays.
				finish();
				return;
			}
			if (permissions == null || permissions.length == 0) {
				finish();
				return;
			}
			// For targets at or below S_V2, POST_NOTIFICATIONS is dropped from the request before
			// anything else sees it.
			permissions = filterNotificationPermissionIfNeededSync(mTargetPackage, permissions);
		}

		final PackageInfo callingPackageInfo = getCallingPackageInfo();
		// The target package could not be found; the activity ends without a result intent.
		if (callingPackageInfo == null) {
			mResultSet = true;
			Log.w(LOG_TAG, "callingPackageInfo is null.");
			finish();
			return;
		}

		// At this point mOriginalRequestedPermissions is still empty, so the result sent carries
		// zero names.
		if (callingPackageInfo.requestedPermissions == null
				|| callingPackageInfo.requestedPermissions.length <= 0) {
			Log.w(LOG_TAG, "App manifest request permissions is empty!");
			setResultAndFinish();
			return;
		}

		Log.d(LOG_TAG, "GrantPermissionActivity showing for package: "
				+ callingPackageInfo.applicationInfo.packageName
				+ ",action=" + getIntent().getAction());
		synchronized (sCurrentGrantRequests) {
			// No request is active for this package, so this activity becomes the first one and
			// owns the map entry until onDestroy.
			if (!sCurrentGrantRequests.containsKey(mTargetPackage)) {
				sCurrentGrantRequests.put(mTargetPackage, this);
			} else {
				// Only the for-other branch can reach this point without a calling package. Its
				// permissions are filtered against the first request but it is not registered as a
				// follower, so mSecondFromSameApk stays false and it prompts on its own.
				if (getCallingPackage() == null) {
					Log.d(LOG_TAG, "system send request again for same package:"
							+ mTargetPackage);
					permissions = filterNecessaryPermissions(null, permissions);
					if (permissions == null) {
						Log.e(LOG_TAG, "This logic should never been running here.");
						return;
					}
				} else {
					Log.d(LOG_TAG, "app send request again for same package:" + mTargetPackage);

					// Registers this activity as a follower of the first and removes permissions
					// the first has already requested, recording them in mSecondTimeReqJumpPerm.
					permissions = filterNecessaryPermissions(this, permissions);
					GrantPermissionsActivity firstActivity =
							sCurrentGrantRequests.get(mTargetPackage);
					// If the first activity has already set its result, its prompt is ending, so
					// this request is shown as a standalone dialog instead of being merged.
					if (firstActivity != null && firstActivity.mResultSet) {
						mSecondFromSameApk = false;
					} else {
						mSecondFromSameApk = true;
					}
					if (permissions == null) {
						Log.e(LOG_TAG, "This logic should never been running here 2.");
						return;
					}
				}
			}
		}
		// permissions is null only on the for-other path without an extras array; both lists then
		// become empty.
		if (permissions == null) {
			mRequestedPermissions = new String[0];
			mOriginalRequestedPermissions = new String[0];
		} else {
			// Two separate copies are made: mRequestedPermissions is filtered and merged later,
			// while mOriginalRequestedPermissions keeps the request as given for the result.
			mRequestedPermissions = new String[permissions.length];
			mOriginalRequestedPermissions = new String[permissions.length];
			for (int i = 0; i != permissions.length; i++) {
				mRequestedPermissions[i] = permissions[i];
				mOriginalRequestedPermissions[i] = permissions[i];
				Log.d(LOG_TAG, "App Request Permissions = " + mRequestedPermissions[i]
						+ ", PackageName=" + callingPackageInfo.packageName
						+ ", targetSdk=" + callingPackageInfo.applicationInfo.targetSdkVersion
						+ ", minSdk=" + callingPackageInfo.applicationInfo.minSdkVersion
				);
			}
		}
		mCallingUid = callingPackageInfo.applicationInfo.uid;
		UserHandle user = UserHandle.getUserHandleForUid(mCallingUid);

		mViewHandler = new GrantPermissionsViewHandlerImpl(this, mTargetPackage, user, false)
				.setResultListener(this);

		// Apps targeting below M get no dialog; the result reports the current grant state of
		// every original name.
		if (callingPackageInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M) {
			mRequestedPermissions = new String[0];
			setResultAndFinish();
			return;
		}

		mIsSupportApproximateLocation =
				callingPackageInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.S
						? false : true;

		// A follower adds its remaining permissions to the first activity's list and rebuilds the
		// first's groups. The HashSet drops duplicates and ordering, and the null bundle makes
		// every group a first instance.
		if (mSecondFromSameApk) {
			synchronized (sCurrentGrantRequests) {
				GrantPermissionsActivity firstActivity = sCurrentGrantRequests.get(mTargetPackage);
				if (firstActivity != null && firstActivity.mRequestedPermissions.length > 0) {
					HashSet<String> mergedRequestedPerm = new HashSet<>();
					mergedRequestedPerm.addAll(Arrays.asList(firstActivity.mRequestedPermissions));
					if (permissions != null && permissions.length > 0) {
						mergedRequestedPerm.addAll(Arrays.asList(permissions));
					}
					firstActivity.mRequestedPermissions = mergedRequestedPerm.toArray(new String[0]);
					for (String rp : firstActivity.mRequestedPermissions) {
						Log.d(LOG_TAG, "ReCreate merged permissions:" + rp);
					}
					firstActivity.initRequestGroupsForUi(callingPackageInfo, null);
				}
			}
		} else {
			initRequestGroupsForUi(callingPackageInfo, savedInstanceState);
		}

		// A follower still creates its view but makes it invisible, so only the first dialog is
		// seen.
		mRootView = mViewHandler.createView();

		if (mSecondFromSameApk) {
			mRootView.setVisibility(View.GONE);
		}

		setContentView(mRootView);

		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		mViewHandler.updateWindowAttributes(params);
		window.setAttributes(params);

		if (mSecondFromSameApk) {
			// With zero dim, the hidden follower window does not darken the screen.
			window.setDimAmount(0f);
		}

		synchronized (sCurrentGrantRequests) {
			// A follower stops here without prompting. It stays open until removeActivityFromMap
			// on the first activity finishes it.
			if (!equals(sCurrentGrantRequests.get(mTargetPackage)) && mSecondFromSameApk) {
				Log.w(LOG_TAG, "Show previous dialog. Not show second with anything.");
				return;
			}

			// No group needs an answer, for example when every requested permission is already
			// granted, so the result is sent at once.
			if (!showNextPermissionGroupGrantRequest()) {
				Log.d(LOG_TAG, "GrantPermissionActivity will close!");
				setResultAndFinish();
				return;
			}
		}

		// Logging runs only on a fresh create, so a recreated activity does not log the same
		// request twice; 1242 is passed as given to EventLogger.
		if (savedInstanceState == null) {
			for (int i = 0, permissionsSize = mRequestedPermissions.length;
				 i<permissionsSize; i++) {
				EventLogger.logPermission(1242,
						mRequestedPermissions[i],
						mAppPermissions.getPackageInfo().packageName);
			}
		}
	}
	
	/**
	 * Builds mAppPermissions for the target and fills mRequestGrantPermissionGroups from
	 * mRequestedPermissions. Existing entries in the map are reused, so on a merge new permissions
	 * are appended to their groups. The Runnable passed to AppPermissions ends the request through
	 * setResultAndFinish.
	 */
	public void initRequestGroupsForUi(final PackageInfo callingPackageInfo, final Bundle savedInstanceState) {
		mAppPermissions = new AppPermissions(this, callingPackageInfo,
				mRequestedPermissions, new Runnable() {
			@Override
			public void run() {
				setResultAndFinish();
			}
		});

		// The loop walks the array it started with, so replacing mRequestedPermissions inside it
		// is seen only by the next loop. List.remove drops only the first matching entry.
		for (String permission : mRequestedPermissions) {
			if(TextUtils.isEmpty(permission)) {
				Log.w(LOG_TAG, "request permission is NULL");
				continue;
			}

			final AppPermissionGroup group = mAppPermissions.getGroupForPermission(permission);

			if (group == null) {
				Log.w(LOG_TAG, "mRequestedPermissions=" + permission
						+ ", it's group is Null");
				List<String> requestList =
						new ArrayList<>(Arrays.asList(mRequestedPermissions));
				requestList.remove(permission);
				Log.d(LOG_TAG, "permissionList.size = " + requestList.size());
				mRequestedPermissions = new String[requestList.size()];
				requestList.toArray(mRequestedPermissions);
			}
		}

		for (String requestedPermission : mRequestedPermissions) {
			Log.d(LOG_TAG, "requestedPermission = " + requestedPermission);
			if(TextUtils.isEmpty(requestedPermission)) {
				Log.w(LOG_TAG, "request permission is NULL");
				continue;
			}

			// Starts from the permission itself and can add split permissions, or whole groups for
			// old target SDKs.
			ArrayList<String> affectedPermissions = computeAffectedPermissions(requestedPermission);

			for (String perm : affectedPermissions) {
				Log.d(LOG_TAG, "affectedPermission = " + perm +
						", requestedPermission = " + requestedPermission);
			}

			// Every permission affected by the requested one is added to the request.
			final int numAffectedPermissions = affectedPermissions.size();

			Log.d(LOG_TAG, "numAffectedPermissions = " + numAffectedPermissions);

			for (int j = 0; j < numAffectedPermissions; j++) {
				String affectedPermissionsName = affectedPermissions.get(j);
				AppPermissionGroup affectedPermissionsGroup = mAppPermissions
						.getGroupForPermission(affectedPermissionsName);
				if (affectedPermissionsGroup == null) {
					Log.w(LOG_TAG, "affectedPermissionsName="
							+ affectedPermissionsName + ", it's group is Null");
					continue;
				}

				// Media groups are not prompted for apps targeting below TIRAMISU, even when a
				// split adds them.
				if (mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion <
						android.os.Build.VERSION_CODES.TIRAMISU &&
						(Manifest.permission_group.READ_MEDIA_AURAL
								.equals(affectedPermissionsGroup.getName()) ||
								Manifest.permission_group.READ_MEDIA_VISUAL
										.equals(affectedPermissionsGroup.getName()))) {
					Log.w(LOG_TAG, "Do not show TIRAMISU new permission ="
							+ affectedPermissionsName + ", when its targetSdk ("
							+ mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion
							+ ") smaller then T");
					continue;
				}

				// For target SDK higher than Q:
				// Apps targeting 30 must have foreground permission before
				// requesting background and must request background on its own.
				if (mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion
						> android.os.Build.VERSION_CODES.Q &&
						mRequestedPermissions.length > 1) {
					// When a background permission is requested together with others, the activity
					// is closed unless a location group whose first permission is fine or coarse
					// is granted, or a sensors group is present. The last matching group in
					// getPermissionGroups decides needClose. finish() does not return, so the
					// permission is still added below.
					if (affectedPermissionsGroup.isBackgroundGroup()) {
						Log.e(LOG_TAG, "Apps targeting 30 must have foreground permission "
								+ "before requesting background and must request background "
								+ "on its own.");
						boolean needClose = true;
						for (AppPermissionGroup group : mAppPermissions.getPermissionGroups()) {
							Log.d(LOG_TAG, "groupName=" + group.getName()
									+ ", permission=" + group.getPermissions().size());
							if (group.getName().equals(Manifest.permission_group.LOCATION)
									&& (group.getPermissions().get(0).getName()
									.equals(Manifest.permission.ACCESS_FINE_LOCATION)
									|| group.getPermissions().get(0).getName()
									.equals(Manifest.permission.ACCESS_COARSE_LOCATION))) {
								// With approximate location, every permission in the group must be
								// granted one by one; for example, coarse granted and fine denied
								// leaves needClose true.
								if (isSupportApproximateLocation()) {
									boolean granted = true;
									for (Permission permFromPG : group.getPermissions()) {
										granted = group.areRuntimePermissionsGranted(new String[]{
												permFromPG.getName()});
										if (!granted) {
											break;
										}
									}
									needClose = !granted;
								} else {
									needClose = !group.areRuntimePermissionsGranted(false);
								}
							} else if (group.getName().equals(Manifest.permission_group.SENSORS)) {
								needClose = false;
							}
						}

						if (needClose) {
							Log.d(LOG_TAG, "GrantPermissionsActivity finished.");
							finish();
						}
					}
				}

				// firstInstance is true only on a fresh create; that lets already-decided groups
				// be marked SKIPPED.
				addRequestedPermissions(affectedPermissionsGroup, affectedPermissionsName,
						savedInstanceState == null);
			}
		}

		// Skip background groups whose foreground permission is neither granted
		// nor requested.
		int groupStateCount = mRequestGrantPermissionGroups.size();
		for (int groupStateNum = 0; groupStateNum < groupStateCount; groupStateNum++) {
			GroupState groupState = mRequestGrantPermissionGroups.valueAt(groupStateNum);
			AppPermissionGroup group = groupState.mGroup;
			// Restores the state stored under getInstanceStateKey, keeping the current state when
			// the key is absent.
			if (savedInstanceState != null) {
				// restore the saved state
				groupState.mState = savedInstanceState.getInt(
						getInstanceStateKey(mRequestGrantPermissionGroups.keyAt(groupStateNum)),
						groupState.mState
				);
			}
			if (!group.isBackgroundGroup()){
				continue;
			}

			// Checks the group named like this background group in mAppPermissions. For example, a
			// background location request with location not granted and no foreground location
			// entry is marked SKIPPED and never shown.
			boolean isBackgroundAlreadyGranted = mAppPermissions.getPermissionGroup(
					group.getName()).areRuntimePermissionsGranted(false);
			GroupState foregroundGroupState = getForegroundGroupState(group.getName());
			boolean needForegroundPermission = foregroundGroupState != null;

			if (!isBackgroundAlreadyGranted && !needForegroundPermission) {
				int permissionCount = groupState.affectedPermissions.length;
				for (int permuNum = 0; permuNum < permissionCount;
					 permuNum++) {
					Log.w(LOG_TAG, "Cannot grant "
							+ groupState.affectedPermissions[permuNum]
							+ " as the matching foreground permission is not already granted.");
				}
				groupState.mState = GroupState.STATE_SKIPPED;
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		// Releases this activity's entry in the static map and finishes any hidden followers
		// before the base class tears down.
		removeActivityFromMap();
		super.onDestroy();
	}

	/**
	 * Forwards permission changes for the target package's UID into
	 * updateIfPermissionsWereGranted. The constructor throws NameNotFoundException if the target
	 * package is not installed.
	 */
	private class PermissionChangeListener implements PackageManager.OnPermissionsChangedListener {
		final int mCallingPackageUid;

		PermissionChangeListener() throws PackageManager.NameNotFoundException {
			mCallingPackageUid = getPackageManager().getPackageUid(mTargetPackage, 0);
		}

		@Override
		public void onPermissionsChanged(int uid) {
			if (uid == mCallingPackageUid) {
				Log.d(LOG_TAG, "onPermissionChanged!!");
				updateIfPermissionsWereGranted();
			}
		}
	}

	/**
	 * Picks up grants made outside the dialog. Only groups still in STATE_UNKNOWN are checked,
	 * using PackageManager for each affected permission. A group counts as granted only when every
	 * affected permission is granted, and a null affectedPermissions counts as not granted.
	 */
	private void updateIfPermissionsWereGranted() {
		final PackageManager pm = getPackageManager();

		boolean allGranted = true;

		final int permissionGroupCount = mAppPermissions.getPermissionGroups().size();
		for (int i = 0; i < permissionGroupCount; i++) {
			final AppPermissionGroup group = mAppPermissions.getPermissionGroups().get(i);
			GroupState groupState = mRequestGrantPermissionGroups.get(
					new Pair<>(group.getName(), group.isBackgroundGroup()));
			if(groupState == null || groupState.mState != GroupState.STATE_UNKNOWN) {
				continue;
			}

			boolean allPermissionsGranted = groupState.affectedPermissions != null;

			if (groupState.affectedPermissions != null) {
				int permissionCount = groupState.affectedPermissions.length;
				for (int permNum = 0; permNum < permissionCount; permNum++) {
					int granted = pm.checkPermission(groupState.affectedPermissions[permNum], mTargetPackage);
					if (PackageManager.PERMISSION_GRANTED != granted) {
						allPermissionsGranted = false;
						break;
					}
				}
			}

			// allGranted turns false at the first undecided group that is still not granted. Later
			// fully granted groups are then marked ALLOWED without moving the dialog on.
			if (allPermissionsGranted) {
				groupState.mState = GroupState.STATE_ALLOWED;
				if (allGranted && !showNextPermissionGroupGrantRequest()) {
					Log.d(LOG_TAG, "In updateIfPermissionsWereGranted exit!");
					setResultAndFinish();
				}
			} else {
				allGranted = false;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(LOG_TAG, "onStop");
		// Leaving the foreground ends the request and reports whatever the grant states are at
		// that moment.
		setResultAndFinish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Make sure, the event y coordinate is within the area we want to get event.
		final View winframe = getWindow().getDecorView();
		if (winframe.getTop() != 0) {
			// Shifts the event into window coordinates; for example, with the decor top at 120 a
			// touch at y=500 is passed on as y=380.
			ev.setLocation(ev.getX(), ev.getY() - winframe.getTop());
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the view handler's state is saved here.
		mViewHandler.saveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mViewHandler.loadInstanceState(savedInstanceState);
	}

	/**
	 * The first pass counts groups that can still be shown, giving the dialog total. The second
	 * pass shows the first UNKNOWN group and passes its position. For example, with [CAMERA
	 * allowed, LOCATION unknown], numRequest is 2 and currentIndex is 1. Returns false when
	 * nothing is left, or when a group needs neither a foreground nor a background grant.
	 */
	private boolean showNextPermissionGroupGrantRequest() {
		int groupCount = mRequestGrantPermissionGroups.size();
		int numRequest = 0;
		for (int i=0; i<groupCount; i++) {
			final GroupState groupState = mRequestGrantPermissionGroups.valueAt(i);
			if(!shouldShowRequestForGroupState(groupState)){
				continue;
			}

			numRequest++;
		}

		int currentIndex = 0;
		for (GroupState groupState : mRequestGrantPermissionGroups.values()) {
			if(!shouldShowRequestForGroupState(groupState)){
				continue;
			}

			Log.d(LOG_TAG, "groupState = " + groupState.mState
					+ ", groupState.mGroup=" + groupState.mGroup.getName()
					+ ", groupState.mGroup.getPermissions.size =" + groupState.mGroup.getPermissions().size() );

			if (groupState.mState == GroupState.STATE_UNKNOWN) {
				boolean needBackgroundPermission = false;
				boolean needForegroundPermission = false;
				boolean isBackgroundPermissionUserSet = false;
				boolean isForegroundPermissionUserSet = false;
				boolean foreGrantedAny = false;

				GroupState backgroundGroupState;
				GroupState foregroundGroupState;
				Icon icon = null;

				// A group is paired with its counterpart of the same name, so one dialog can offer
				// both foreground and background options.
				if (groupState.mGroup.isBackgroundGroup()) {
					backgroundGroupState = groupState;
					foregroundGroupState = getForegroundGroupState(groupState.mGroup.getName());
				} else {
					foregroundGroupState = groupState;
					backgroundGroupState = getBackgroundGroupState(groupState.mGroup.getName());
				}

				CharSequence appLabel = mAppPermissions.getAppLabel();

				try {
					icon = Icon.createWithResource(groupState.mGroup.getIconPkg(),
							groupState.mGroup.getIconResId());
				} catch (Resources.NotFoundException e) {
					Log.e(LOG_TAG, "Cannot load icon for group" + groupState.mGroup.getName(), e);
				}

				// A background entry that is not yet granted adds the "allow always" style
				// options.
				if (backgroundGroupState != null
						&& !backgroundGroupState.mGroup.areRuntimePermissionsGranted(false)) {
					needBackgroundPermission = true;
					isBackgroundPermissionUserSet = backgroundGroupState.mGroup.isUserSet();
					Log.d(LOG_TAG, "needBackgroundPermission true"
							+ ", isBackgroundPermissionUserSet=" + isBackgroundPermissionUserSet);
				}

				if (foregroundGroupState != null) {
					if (Manifest.permission_group.LOCATION.equals(
							foregroundGroupState.mGroup.getName())) {
						if (isSupportApproximateLocation()) {
							List<String> permissionList = new ArrayList<>();
							// Only foreground location permissions that are not yet ALLOWED are
							// checked. For example, with the map {FINE: DENIED, COARSE: ALLOWED},
							// foreGrantedAny becomes true and only FINE decides
							// needForegroundPermission. If all are allowed, null is passed.
							for (String adjustedPerm : foregroundGroupState.mStateMap.keySet()) {
								if (foregroundGroupState.mStateMap.get(adjustedPerm) ==
										GroupState.STATE_ALLOWED) {
									Log.d(LOG_TAG, "continue: granted permission:" + adjustedPerm);
									foreGrantedAny = true;
									continue;
								}
								permissionList.add(adjustedPerm);
							}
							String[] permissions = new String[permissionList.size()];
							if (permissionList.size() > 0) {
								permissionList.toArray(permissions);
							} else {
								permissions = null;
							}

							needForegroundPermission = !foregroundGroupState.mGroup.areRuntimePermissionsGranted(permissions);
							if (needForegroundPermission) {
								isForegroundPermissionUserSet = foregroundGroupState.mGroup.isUserSet(groupState.affectedPermissions);
								Log.d(LOG_TAG, "LOCATION needForegroundPermission = " + needForegroundPermission
										+ ", isForegroundPermissionUserSet="
										+ isForegroundPermissionUserSet);
							}
						} else {
							needForegroundPermission = !foregroundGroupState.mGroup.areRuntimePermissionsGranted(false);
							if (needForegroundPermission) {
								isForegroundPermissionUserSet = foregroundGroupState.mGroup.isUserSet(groupState.affectedPermissions);
								Log.d(LOG_TAG, "LOCATION needForegroundPermission = "
										+ needForegroundPermission
										+ ", isForegroundPermissionUserSet="
										+ isForegroundPermissionUserSet);
							}
						}
					} else {
						needForegroundPermission = !foregroundGroupState.mGroup.areRuntimePermissionsGranted(false);
						if (needForegroundPermission) {
							isForegroundPermissionUserSet = foregroundGroupState.mGroup.isUserSet(groupState.affectedPermissions);
							Log.d(LOG_TAG, "needForegroundPermission = " + needForegroundPermission
									+ ", isForegroundPermissionUserSet="
									+ isForegroundPermissionUserSet);
						}
					}
				}

				boolean supportOneTimeStateButton = groupState.mGroup.supportsOneTimeGrant();
				 // A new array each time means the one-time, fine and coarse slots start null and
				 // only commonUICode fills them.
				 mButtonLabels = new CharSequence[NUM_BUTTONS];

				mButtonLabels[LABEL_ALLOW_BUTTON] = getString(R.string.cta_dialog_list_allow_txt);
				mButtonLabels[LABEL_ALLOW_ALWAYS_BUTTON] = null;
				mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] = null;
				mButtonLabels[LABEL_DENY_BUTTON] = getString(R.string.grant_dialog_button_deny);

				// For targets above Q, three cases are handled: plain groups (no background mode)
				// get allow and deny; a foreground grant still needed gets "allow foreground"; a
				// background grant alone gets allow-always and allow-foreground with no deny.
				if (mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion >
						android.os.Build.VERSION_CODES.Q) {
					if (!groupState.mGroup.hasPermissionWithBackgroundMode() && !groupState.mGroup.isBackgroundGroup()) {
						// Camera and microphone put their allow text in the allow-always slot
						// instead of the plain allow slot.
						if (groupState.mGroup.getName().equals(Manifest.permission_group.CAMERA) ||
								groupState.mGroup.getName()
										.equals(Manifest.permission_group.MICROPHONE)){
							mButtonLabels[LABEL_ALLOW_BUTTON] = null;
							mButtonLabels[LABEL_ALLOW_ALWAYS_BUTTON] = getString(R.string.grant_dialog_button_allow_always);
						}
						commonUICode(supportOneTimeStateButton, isForegroundPermissionUserSet, groupState,
								foreGrantedAny);
					} else if (needForegroundPermission) {
						Log.d(LOG_TAG, "if => needForegroundPermission, groupName=" + groupState.mGroup.getName());
						if (groupState.mGroup.getName().equals(Manifest.permission_group.SENSORS)) {
							mButtonLabels[LABEL_ALLOW_BUTTON] = null;
							// Sensors offers allow-always only to targets below TIRAMISU.
							if (mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion <
									android.os.Build.VERSION_CODES.TIRAMISU) {
								mButtonLabels[LABEL_ALLOW_ALWAYS_BUTTON] =
										getString(R.string.grant_dialog_button_allow_always);
							}
							mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] =
									getString(R.string.grant_dialog_button_allow_foreground);
							mButtonLabels[LABEL_DENY_BUTTON] =
									getString(R.string.grant_dialog_button_deny);
							commonUICode(supportOneTimeStateButton, isForegroundPermissionUserSet, groupState,
									foreGrantedAny);
						} else {
							mButtonLabels[LABEL_ALLOW_BUTTON] = null;
							mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] =
									getString(R.string.grant_dialog_button_allow_foreground);
							mButtonLabels[LABEL_DENY_BUTTON] =
									getString(R.string.grant_dialog_button_deny);
							commonUICode(supportOneTimeStateButton, isForegroundPermissionUserSet, groupState,
									foreGrantedAny);
						}
					} else if (needBackgroundPermission) {
						Log.d(LOG_TAG, "else if => needBackgroundPermission, groupName=" + groupState.mGroup.getName());
						mButtonLabels[LABEL_ALLOW_BUTTON] = null;
						mButtonLabels[LABEL_ALLOW_ALWAYS_BUTTON] =
								getString(R.string.grant_dialog_button_allow_always);
						mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] =
								getString(R.string.grant_dialog_button_allow_foreground);
						mButtonLabels[LABEL_DENY_BUTTON] = null;
						mButtonLabels[LABEL_DENY_AND_DONT_ASK_AGAIN_BUTTON] = null;
					} else {
						// The group is UNKNOWN but nothing is missing; a toast is shown and false
						// makes callers end the request.
						Toast.makeText(this, "R Maybe generate permission error!",
								Toast.LENGTH_SHORT).show();
						return false;
					}
				} else {
					// For targets at Q or below, foreground and background may be requested in one
					// dialog, so the case where both are needed gets both allow options.
					if (!groupState.mGroup.hasPermissionWithBackgroundMode() && !groupState.mGroup.isBackgroundGroup()) {
						if (groupState.mGroup.getName().equals(Manifest.permission_group.CAMERA) ||
								groupState.mGroup.getName()
										.equals(Manifest.permission_group.MICROPHONE)){
							mButtonLabels[LABEL_ALLOW_BUTTON] = null;
							mButtonLabels[LABEL_ALLOW_ALWAYS_BUTTON] = getString(R.string.grant_dialog_button_allow_always);
						}
						commonUICode(supportOneTimeStateButton, isForegroundPermissionUserSet, groupState,
								foreGrantedAny);
					} else if (needForegroundPermission && needBackgroundPermission) {
						mButtonLabels[LABEL_ALLOW_BUTTON] = null;
						mButtonLabels[LABEL_ALLOW_ALWAYS_BUTTON] =
								getString(R.string.grant_dialog_button_allow_always);
						mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] =
								getString(R.string.grant_dialog_button_allow_foreground);
						commonUICode(supportOneTimeStateButton, isForegroundPermissionUserSet, groupState,
								foreGrantedAny);
					} else if (needForegroundPermission) {
						mButtonLabels[LABEL_ALLOW_BUTTON] = null;
						mButtonLabels[LABEL_ALLOW_ALWAYS_BUTTON] = null;
						mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] =
								getString(R.string.grant_dialog_button_allow_foreground);
						commonUICode(supportOneTimeStateButton, isForegroundPermissionUserSet, groupState,
								foreGrantedAny);
					} else if (needBackgroundPermission) {
						mButtonLabels[LABEL_ALLOW_BUTTON] = null;
						mButtonLabels[LABEL_ALLOW_ALWAYS_BUTTON] =
								getString(R.string.grant_dialog_button_allow_always);
						mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] =
								getString(R.string.grant_dialog_button_allow_foreground);
						mButtonLabels[LABEL_DENY_BUTTON] = null;
					} else {
						Toast.makeText(this, "Q Maybe generate permission error!",
								Toast.LENGTH_SHORT).show();
						return false;
					}
				}

				SpannableString newTitle = new SpannableString(
						getString(R.string.permission_description_template,
								groupState.mGroup.getDescription()));

				CharSequence customDescription =
						groupState.mGroup.getRequestPermissionsDescription();

				SpannableString groupStateDescription = null;
				// The fine-upgrade wording is used when only the fine radio label was set, meaning
				// ACCESS_FINE_LOCATION is DENIED in the state map and coarse is not.
				if (Manifest.permission_group.LOCATION.equals(groupState.mGroup.getName()) &&
						mButtonLabels[LABEL_FINE_RATIO_BUTTON] != null &&
						mButtonLabels[LABEL_COARSE_RATIO_BUTTON] == null) {
					groupStateDescription = new SpannableString(getString(
							R.string.permgrouprequest_fineupgrade,
							appLabel
					));
				} else {
					groupStateDescription = new SpannableString(getString(
							R.string.application_permission_group_request_template,
							appLabel,
							groupState.mGroup.getLabel(),
							!TextUtils.isEmpty(customDescription) ? getString(
									R.string.permission_description_detail_prefix)
									+ customDescription : ""));
				}

				// Finds the first occurrence of the app label in the description so just that text
				// is colored.
				int appNameStartIndex = groupStateDescription.toString().indexOf(
						appLabel.toString(), 0);
				groupStateDescription.setSpan(new ForegroundColorSpan(getColor(
								R.color.grant_permissions_app_color)),
						appNameStartIndex, appNameStartIndex + appLabel.length(), 0);

				setTitle(newTitle);

				Log.d(LOG_TAG, "mButtonLabels = " + Arrays.toString(mButtonLabels));
				for (String mapKey : groupState.mStateMap.keySet()) {
					Log.d(LOG_TAG, " key = " + mapKey
							+ ", state=" + groupState.mStateMap.get(mapKey));
				}

				// Precise is preselected when some foreground location permission is already
				// allowed; otherwise the group's own accuracy flag is used.
				final boolean isAccuracySetFine =
						foreGrantedAny ? true :
								groupState.mGroup.isPreciseLocationAccuracy();
				mViewHandler.updateUi(groupState.mGroup.getName(), numRequest, currentIndex, icon,
						newTitle, groupStateDescription, mButtonLabels, isAccuracySetFine);
				return true;
			}

			if (groupState.mState != GroupState.STATE_SKIPPED) {
				currentIndex++;
			}
		}
		return false;
	}

	/**
	 * Fills the labels shared by the cases above. Deny-and-don't-ask-again is offered only when
	 * the user has set the foreground group before and nothing in it is allowed yet. For
	 * foreground location with approximate support, it adds the fine and coarse labels for each
	 * DENIED entry in the state map.
	 */
	private void commonUICode(boolean supportOneTimeStateButton,
							  boolean isForegroundPermissionUserSet, GroupState groupState,
							  boolean foreGrantedAny) {
		if (supportOneTimeStateButton) {
			mButtonLabels[LABEL_ONE_TIME_BUTTON] =
					getString(R.string.grant_dialog_button_allow_one_time);
		}

		if (isForegroundPermissionUserSet) {
			mButtonLabels[LABEL_DENY_AND_DONT_ASK_AGAIN_BUTTON] =
					getString(R.string.grant_dialog_button_deny_and_dont_ask_again);
			if (foreGrantedAny) {
				mButtonLabels[LABEL_DENY_AND_DONT_ASK_AGAIN_BUTTON] = null;
			}
		} else {
			mButtonLabels[LABEL_DENY_AND_DONT_ASK_AGAIN_BUTTON] = null;
		}

		if(isSupportApproximateLocation() &&
				groupState.mGroup.getName().equals(Manifest.permission_group.LOCATION) &&
				!groupState.mGroup.isBackgroundGroup()) {
			for (String mapKey : groupState.mStateMap.keySet()) {
				int value = groupState.mStateMap.get(mapKey);
				Log.d(LOG_TAG, " key = " + mapKey
						+ ", state=" + value);
				if (value == GroupState.STATE_DENIED) {
					if(mapKey.equals(Manifest.permission.ACCESS_FINE_LOCATION)){
						mButtonLabels[LABEL_FINE_RATIO_BUTTON] = getString(
								R.string.permgrouprequest_finelocation_imagetext);
					} else if (mapKey.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
						mButtonLabels[LABEL_COARSE_RATIO_BUTTON] = getString(
								R.string.permgrouprequest_coarselocation_imagetext);
					}
				}
			}

			// When some location access is already allowed, the deny button is dropped and "allow
			// foreground" becomes "change to precise", unless coarse is one-time, in which case
			// that slot is cleared.
			if (foreGrantedAny) {
				if (groupState.mGroup.isOneTime(
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})) {
					mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] = null;
				} else {
					mButtonLabels[LABEL_ALLOW_FOREGROUND_BUTTON] = getString(
							R.string.grant_dialog_button_change_to_precise_location);
				}
				mButtonLabels[LABEL_DENY_BUTTON] = null;
			}
		}
	}

	/**
	 * Applies the user's answer to one group and then shows the next group or ends the request.
	 * Results that grant or deny permanently wait for the keyguard first. One-time grants return
	 * early, before the common state updates. Afterwards both the foreground and background
	 * entries of the group are marked from the result.
	 */
	@Override
	public void onPermissionGrantResult(String groupName, int result,
			String[] affectedPermission) {
		Log.d(LOG_TAG, "onPermissionGrantResult=" + groupName + ", result=" + result);
		// The anonymous callback below cannot capture affectedPermission because that parameter is
		// reassigned later, so a final copy is replayed instead.
		final String[] permissions = affectedPermission;
		// For answers 0, 1 and 3 on a locked device, nothing changes until the keyguard is
		// dismissed; the answer is then applied as if given on the unlocked device.
		if ((result == GrantPermissionsViewHandler.GRANTED_ALWAYS)
				|| (result == GrantPermissionsViewHandler.GRANTED_FOREGROUND_ONLY)
				|| (result == GrantPermissionsViewHandler.DENIED_DO_NOT_ASK_AGAIN)) {
			KeyguardManager kgm = getSystemService(KeyguardManager.class);
			if (kgm.isDeviceLocked()) {
				kgm.requestDismissKeyguard(GrantPermissionsActivity.this,
						new KeyguardManager.KeyguardDismissCallback(){

					@Override // KeyguardManager.KeyguardDismissCallback
					public void onDismissError () {
						Log.e(LOG_TAG, "Cannot dismiss keyguard perm=" + groupName
								+ " result=" + result);
					}

					@Override // KeyguardManager.KeyguardDismissCallback
					public void onDismissSucceeded () {
						// Replays the same answer once the device is unlocked. A cancelled or
						// failed dismiss leaves the dialog open without applying the answer.
						onPermissionGrantResult(groupName, result, permissions);
					}

					@Override // KeyguardManager.KeyguardDismissCallback
					public void onDismissCancelled () {
					}
				});
				return;
			}
		}

		// The foreground entry is preferred. For location and sensors, the background entry is
		// used when there is no foreground entry or the foreground one is already allowed or
		// skipped. For example, answering the background location dialog after foreground was
		// allowed updates the background entry.
		GroupState foundGroupState = mRequestGrantPermissionGroups.get(
				new Pair<>(groupName, false));
		if (groupName.equals(Manifest.permission_group.LOCATION) ||
				groupName.equals(Manifest.permission_group.SENSORS)) {
			if (foundGroupState == null) {
				foundGroupState = mRequestGrantPermissionGroups.get(
						new Pair<>(groupName, true));
			} else if ((foundGroupState.mState == GroupState.STATE_ALLOWED ||
					foundGroupState.mState == GroupState.STATE_SKIPPED) &&
					!foundGroupState.mGroup.isBackgroundGroup()) {
				foundGroupState = mRequestGrantPermissionGroups.get(
						new Pair<>(groupName, true));
			}
		}

		if (foundGroupState != null &&
				foundGroupState.mGroup != null &&
				foundGroupState.mGroup.supportsOneTimeGrant()) {
			// 4: one time grant
			if (GrantPermissionsViewHandler.GRANTED_ONE_TIME == result) {
				Boolean[] isCoarseGranted = new Boolean[]{false};
				// When coarse is already held permanently and both location permissions were
				// answered, only fine is granted one-time. isCoarseGranted is filled as an out
				// value.
				affectedPermission = filterOutCoarseGrantedState(
						foundGroupState, affectedPermission, isCoarseGranted);

				foundGroupState.mGroup.setOneTime(true, affectedPermission);

				if(!isCoarseGranted[0]){
					Utils.updateLocationAccuracyFlag(foundGroupState.mGroup, affectedPermission);
				}

                foundGroupState.mGroup.grantRuntimePermissions(true, false, affectedPermission);

				foundGroupState.mState = GroupState.STATE_ALLOWED;

				// Without approximate location support, a one-time foreground grant also revokes
				// any background grant.
				if (!isSupportApproximateLocation()) {
					AppPermissionGroup bkGroup =
							foundGroupState.mGroup.getBackgroundPermissions();
					if (bkGroup != null) {
						bkGroup.revokeRuntimePermissions(false);
					}
				}

				boolean shownNextGroup = showNextPermissionGroupGrantRequest();

				if (!shownNextGroup) {
					setResultAndFinish();
				}

				return;
			} else {
				// Any other answer clears the one-time flag on loaded groups with the same name
				// before the normal handling.
				Log.d(LOG_TAG, "not one time then revoke 3 group with default: " + result);
				for (AppPermissionGroup perm : mAppPermissions.getPermissionGroups()) {
					if (perm.isOneTime() && foundGroupState.mGroup.getName().equals(perm.getName())) {
						perm.setOneTime(false, affectedPermission);
					}
				}
			}
		}

		if (foundGroupState != null && foundGroupState.mGroup != null) {
			GrantPermissionOperation operation = new GrantPermissionOperation(this, mAppPermissions);

			final boolean grantState =
					(result == GrantPermissionsViewHandler.GRANTED_ALWAYS)
							|| (result == GrantPermissionsViewHandler.GRANTED_FOREGROUND_ONLY);
			final boolean grantBackgroundAccess =
					(result == GrantPermissionsViewHandler.GRANTED_ALWAYS);
			final boolean doNotAskAgain =
					(result == GrantPermissionsViewHandler.DENIED_DO_NOT_ASK_AGAIN);

			// finalResponsePermParm is built from every requested permission, not only this
			// group's, and is used only when denying one of the four groups named below.
			List<String> permissionList = new ArrayList<>(Arrays.asList(mRequestedPermissions));

			Log.d(LOG_TAG, "apk dynamic request permission size = " + permissionList.size()
					+ ", granted = " + grantState);

			// On denial, leave out permissions that are already granted.
			if (!grantState) {
				Iterator<String> iterator = permissionList.iterator();
				while (iterator.hasNext()) {
					String perm = iterator.next();
					if (this.getPackageManager().checkPermission(perm,
							mTargetPackage) == PackageManager.PERMISSION_GRANTED) {
						iterator.remove();
					}
				}
			}

			String[] finalResponsePermParm = new String[permissionList.size()];
			permissionList.toArray(finalResponsePermParm);

			// With approximate support, a foreground-only grant keeps background access when
			// background is already granted, so the answer does not revoke it.
			boolean grantBackground = grantBackgroundAccess;
			if (isSupportApproximateLocation() && grantState && !grantBackgroundAccess) {
				AppPermissionGroup bkGroup =
						foundGroupState.mGroup.getBackgroundPermissions();
				if (bkGroup != null &&
						bkGroup.areRuntimePermissionsGranted(false)) {
					Log.d(LOG_TAG, "background already granted!!!");
					grantBackground = true;
				}
			}

			if (grantState) {
				// Contacts, calendar, SMS and call log are granted for all affected permissions.
				if (foundGroupState.mGroup.getName().equals(Manifest.permission_group.CONTACTS)
						|| foundGroupState.mGroup.getName().equals(Manifest.permission_group.CALENDAR)
						|| foundGroupState.mGroup.getName().equals(Manifest.permission_group.SMS)
						|| foundGroupState.mGroup.getName().equals(Manifest.permission_group.CALL_LOG)) {
					// These groups are granted for every permission collected in the GroupState
					// rather than just the dialog's list, and SMS may also set the data migration
					// flag.
					operation.changePermission(foundGroupState.mGroup,
							true,
							grantBackground,
							false,
							foundGroupState.affectedPermissions);
					openWriteSmsForDataMigration(foundGroupState.mGroup.getName(),
							foundGroupState.mGroup.getPackageInfo().packageName,
							foundGroupState.mGroup.getPackageInfo().applicationInfo.uid);
				} else {
					Utils.updateLocationAccuracyFlag(foundGroupState.mGroup, affectedPermission);

					operation.changePermission(foundGroupState.mGroup,
							true,
							grantBackground,
							false,
							affectedPermission);
				}
			} else if (!foundGroupState.mGroup.getName().equals(
					Manifest.permission_group.CONTACTS) &&
					!foundGroupState.mGroup.getName().equals(
							Manifest.permission_group.CALENDAR) &&
					!foundGroupState.mGroup.getName().equals(Manifest.permission_group.SMS) &&
					!foundGroupState.mGroup.getName().equals(Manifest.permission_group.CALL_LOG)) {
				// CONTINUE_USE_COARSE leaves grants untouched, but the state below still becomes
				// DENIED.
				if (result != GrantPermissionsViewHandler.CONTINUE_USE_COARSE) {
					operation.changePermission(foundGroupState.mGroup,
							false /* grantState */,
							false,
							doNotAskAgain,
							affectedPermission);
				}
			} else {
				// Denying one of the four groups passes the requested permissions that are not yet
				// granted, with doNotAskAgain for the "don't ask again" answer.
				operation.changePermission(foundGroupState.mGroup,
						false /* grantState */,
						grantBackground,
						doNotAskAgain,
						finalResponsePermParm);
			}

			// Every result other than GRANTED_ALWAYS and GRANTED_FOREGROUND_ONLY, including
			// CONTINUE_USE_COARSE, marks the entry DENIED.
			foundGroupState.mState = grantState
					? GroupState.STATE_ALLOWED
					: GroupState.STATE_DENIED;
		}

		GroupState foregroundGroupState = getForegroundGroupState(groupName);
		GroupState backgroundGroupState = getBackgroundGroupState(groupName);

		// Only entries still UNKNOWN are changed. For example, GRANTED_FOREGROUND_ONLY marks a
		// pending foreground entry ALLOWED and a pending background entry DENIED, so neither is
		// asked again. Other result codes change nothing here.
		switch (result) {
			case GrantPermissionsViewHandler.GRANTED_ALWAYS: {
				if (foregroundGroupState != null) {
					onPermissionGrantResultSingleState(foregroundGroupState,true, false);
				}
				if (backgroundGroupState != null) {
					onPermissionGrantResultSingleState(backgroundGroupState,true, false);
				}
			} break;

			case GrantPermissionsViewHandler.GRANTED_FOREGROUND_ONLY: {
				if (foregroundGroupState != null) {
					onPermissionGrantResultSingleState(foregroundGroupState,true, false);
				}
				if (backgroundGroupState != null) {
					onPermissionGrantResultSingleState(backgroundGroupState,false, false);
				}
			} break;

			case GrantPermissionsViewHandler.DENIED: {
				if (foregroundGroupState != null) {
					onPermissionGrantResultSingleState(foregroundGroupState,false, false);
				}
				if (backgroundGroupState != null) {
					onPermissionGrantResultSingleState(backgroundGroupState,false, false);
				}
			} break;

			case GrantPermissionsViewHandler.DENIED_DO_NOT_ASK_AGAIN: {
				if (foregroundGroupState != null) {
					onPermissionGrantResultSingleState(foregroundGroupState,false, true);
				}
				if (backgroundGroupState != null) {
					onPermissionGrantResultSingleState(backgroundGroupState,false, true);
				}
			} break;
		}

		Log.d(LOG_TAG, "Show next dialog!");
		if (!showNextPermissionGroupGrantRequest()) {
			setResultAndFinish();
		}
	}

	@Override
	public void finish() {
		// Every exit path sets a result. A result already set by setResultAndFinish is kept,
		// because setResultIfNeeded runs only once.
		setResultIfNeeded(Activity.RESULT_CANCELED);
		super.finish();
	}

	/**
	 * Returns the grant state from the manifest entry and the permission's protection. It returns
	 * GRANTED when the request flags show it granted; DENIED when the permission is not in the
	 * manifest, not dangerous, unknown, not instant-capable for an instant app, or runtime-only
	 * for a pre-M target. Otherwise it returns GRANTED only when permNum is 1.
	 */
	private int computePermissionGrantState(PackageInfo callingPackageInfo,
			String permission, int permNum) {
		int i = 0;
		for (; i < callingPackageInfo.requestedPermissions.length; i++) {
			if (permission.equals(callingPackageInfo.requestedPermissions[i])) {
				if ((callingPackageInfo.requestedPermissionsFlags[i]
						& PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
					return PackageManager.PERMISSION_GRANTED;
				}
				break;
			}
		}
		if (i >= callingPackageInfo.requestedPermissions.length) {
			return PackageManager.PERMISSION_DENIED;
		}
		int flags;
		try {
			PermissionInfo pInfo = getPackageManager().
					getPermissionInfo(permission, 0 /*flags*/);
			flags = pInfo.getProtection();
			if (flags != PermissionInfo.PROTECTION_DANGEROUS) {
				return PackageManager.PERMISSION_DENIED;
			}
			if ((flags & PermissionInfo.PROTECTION_FLAG_INSTANT) == 0
					&& callingPackageInfo.applicationInfo.isInstantApp()) {
				return PackageManager.PERMISSION_DENIED;
			}
			if ((flags & PermissionInfo.PROTECTION_FLAG_RUNTIME_ONLY) != 0
					&& callingPackageInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M) {
				return PackageManager.PERMISSION_DENIED;
			}

		} catch (PackageManager.NameNotFoundException e) {
			return PackageManager.PERMISSION_DENIED;
		}

		int grantState;
		if (permNum == 1) {
			grantState = PackageManager.PERMISSION_GRANTED;
		} else {
			grantState = PackageManager.PERMISSION_DENIED;
		}
		return grantState;
	}

	/**
	 * 用来获取调用者的包信息
	 */
	private PackageInfo getCallingPackageInfo() {
		try {
			// GET_PERMISSIONS fills requestedPermissions, which onCreate checks before prompting.
			return getPackageManager().getPackageInfo(
					mTargetPackage,
					PackageManager.GET_PERMISSIONS
			);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(LOG_TAG, "No package: " + mTargetPackage + e.getMessage());
			return null;
		}
	}

	/**
	 * Builds the result once. The names are mOriginalRequestedPermissions, each with
	 * PackageManager's current state, and empty names count as DENIED. A follower with skipped
	 * duplicates reports the union of those and its own originals. For example, jump {CAMERA} plus
	 * original {CONTACTS} gives two names in HashSet order.
	 */
	private void setResultIfNeeded(int resultCode) {
		if (!mResultSet) {
			Log.d(LOG_TAG, "setResultIfNeeded == "+resultCode);
			mResultSet = true;

			// Send the result.
			logRequestedPermissionGroups();

			final Intent intent = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS);
			if (mSecondTimeReqJumpPerm.size() == 0) {
				Log.d(LOG_TAG, "secondTimeReqPerm.size=" + mSecondTimeReqJumpPerm.size()
						+ ", OriginalReq=" + mOriginalRequestedPermissions.length);
				intent.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, mOriginalRequestedPermissions);
				final PackageManager manager = getPackageManager();
				int[] finalResponse = new int[mOriginalRequestedPermissions.length];
				for (int i = 0; i < mOriginalRequestedPermissions.length; i++) {
					if (TextUtils.isEmpty(mOriginalRequestedPermissions[i])) {
						finalResponse[i] = PackageManager.PERMISSION_DENIED;
					} else {
						finalResponse[i] =
								manager.checkPermission(mOriginalRequestedPermissions[i],
										mTargetPackage);
						Log.d(LOG_TAG, "finalResponsePerm[i]" + mOriginalRequestedPermissions[i] + ", " + finalResponse[i]);
					}
				}
				intent.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						finalResponse);
			} else {
				Log.d(LOG_TAG, "secondTimeReqPerm.size=" + mSecondTimeReqJumpPerm.size()
						+ ", OriginalReq=" + mOriginalRequestedPermissions.length);
				mSecondTimeReqJumpPerm.addAll(Arrays.asList(mOriginalRequestedPermissions));
				String[] finalResponsePermParm = mSecondTimeReqJumpPerm.toArray(new String[0]);
				intent.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, finalResponsePermParm);
				final PackageManager manager = getPackageManager();
				int[] finalResponse = new int[finalResponsePermParm.length];
				for (int i = 0; i < finalResponsePermParm.length; i++) {
					if (TextUtils.isEmpty(finalResponsePermParm[i])) {
						finalResponse[i] = PackageManager.PERMISSION_DENIED;
					} else {
						finalResponse[i] =
								manager.checkPermission(finalResponsePermParm[i],
										mTargetPackage);
						Log.d(LOG_TAG, "finalResponsePerm[i]" + finalResponsePermParm[i] + ", " + finalResponse[i]);
					}
				}
				intent.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						finalResponse);
			}

			setResult(resultCode, intent);
		}
	}

	private void setResultAndFinish() {
		setResultIfNeeded(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Returns early when no group was built, which also covers early exits from onCreate where
	 * mAppPermissions was never set.
	 */
	private void logRequestedPermissionGroups() {
		if (mRequestGrantPermissionGroups.isEmpty()) {
			return;
		}
		final int groupCount = mRequestGrantPermissionGroups.size();
		List<AppPermissionGroup> groups = new ArrayList<>(groupCount);
		for (GroupState groupState : mRequestGrantPermissionGroups.values()) {
			groups.add(groupState.mGroup);
		}
		SafetyNetLogger.logPermissionsRequested(mAppPermissions.getPackageInfo(), groups);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so it cannot dismiss the dialog; other keys return false
		// without reaching the base class.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	/**
	 * Removes null entries only; empty strings stay in the array.
	 */
	private void removeEmptyRequestPermission(){
		ArrayList<String> nonNullNames = new ArrayList<>();
		for (String permission: mRequestedPermissions) {
			if (permission != null){
				nonNullNames.add(permission);
			}
		}
		mRequestedPermissions = nonNullNames.toArray(new String[nonNullNames.size()]);
	}

	/**
	 * Adds the new permissions of each split entry for this permission whose target SDK is above
	 * the app's. For example, an app targeting 28 gets the new permissions of a split whose target
	 * SDK is 29. For targets at or below LOLLIPOP_MR1, each entry is replaced by every permission
	 * in its group, and entries without a group are dropped, including the requested one.
	 */
	private ArrayList<String> computeAffectedPermissions(String permission) {
		final int targetSdk = mAppPermissions.getPackageInfo().applicationInfo.targetSdkVersion;
		ArrayList<String> affectedPermissions = new ArrayList<>();

		affectedPermissions.add(permission);

		PermissionManager pm = getSystemService(PermissionManager.class);
		List<PermissionManager.SplitPermissionInfo> spiList = pm.getSplitPermissions();
		for (int splitPermissionNum = 0, spiListSize = spiList.size();
			 splitPermissionNum < spiListSize; splitPermissionNum++) {
			PermissionManager.SplitPermissionInfo spi =
					spiList.get(splitPermissionNum);
			if (targetSdk < spi.getTargetSdk()
					&& permission.equals(spi.getSplitPermission())) {
				affectedPermissions.addAll(spi.getNewPermissions());
			}
		}

		if (targetSdk <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			ArrayList<String> finalAffectedPermissions = new ArrayList<>();
			for (int k = 0, affectedPermissionsSize = affectedPermissions.size(); k <
					affectedPermissionsSize; k++) {
				final AppPermissionGroup group =
						AppPermissionGroup.mPermissionNameToGroup.get(affectedPermissions.get(k));
				if (group == null) {
					Log.d(LOG_TAG, "group is NULL.");
					continue;
				}
				ArrayList<Permission> groupPermission = new ArrayList<>(group.getPermissions());
				for (int groupNum = 0, groupSize = groupPermission.size();
					 groupNum < groupSize; groupNum++) {
					finalAffectedPermissions.add(groupPermission.get(groupNum).getName());
				}
			}
			return finalAffectedPermissions;
		} else {
			return affectedPermissions;
		}
	}

	/**
	 * Each early return leaves the group out of mRequestGrantPermissionGroups, so it is never
	 * shown. Otherwise the permission is appended to its group entry and marked UNKNOWN, and the
	 * device policy decides the state. firstInstance lets groups that need no prompt become
	 * SKIPPED.
	 */
	private void addRequestedPermissions(AppPermissionGroup affectedPermissionsGroup,
			String permission, boolean firstInstance) {
		boolean skipGroup = true;
		for (Permission pm : affectedPermissionsGroup.getPermissions()) {
			Log.d(LOG_TAG, "isUserFixed = " + pm.isUserFixed()
					+ ", pm.Name = " + pm.getName()
					+ ", permission=" + permission
					+ ", isPolicyFixed=" + pm.isPolicyFixed()
					+ ", isUserSet=" + pm.isUserSet()
					+ ", isGranted=" + pm.isGranted()
					+ ", isUserFixed=" + affectedPermissionsGroup.isUserFixed()
					+ ", isEphemeral=" + pm.isEphemeral()
					+ ", isGrantedByDefault=" + pm.isGrantedByDefault()
					+ ", isAppOpAllowed=" + pm.isAppOpAllowed()
					+ ", isGrantedIncludingAppOp=" + pm.isGrantedIncludingAppOp()
					+ ", isSystemFixed=" + pm.isSystemFixed()
					+ ", isRuntimeOnly=" + pm.isRuntimeOnly()
					+ ", isGrantingAllowed=" + pm.isGrantingAllowed(pm.isEphemeral(), true)
					+ ", isUserSensitive=" + pm.isUserSensitive()
					+ ", isReviewRequired=" + pm.isReviewRequired()
					+ ", isRevokedCompat=" + pm.isRevokedCompat()
			);
		}

		// A system fixed group that already holds a grant is granted directly.
		if (affectedPermissionsGroup.isSystemFixed() && affectedPermissionsGroup.areRuntimePermissionsGranted(false)) {
			Log.d(LOG_TAG, "group is SystemFixed and some permissions in group has been "
					+ "granted, so grant this permission directly");
			// The whole group is granted, not just the requested permission.
			affectedPermissionsGroup.grantRuntimePermissions(true, false);
			return;
		}

		// Do not prompt for groups that cannot be granted.
		if (!affectedPermissionsGroup.isGrantingAllowed()) {
			Log.d(LOG_TAG, "Skip showing groups that we know cannot be granted.");
			return;
		}

		// Don't bother with requesting permissions that have been explicitly
		// denied by the user.
		if (affectedPermissionsGroup.isUserFixed(permission)) {
			Log.d(LOG_TAG, "isUserFixed =" + affectedPermissionsGroup.isUserFixed(permission));
			return;
		}

		// Don't bother with requesting new permission groups from
		// policy-fixed groups.
		if (affectedPermissionsGroup.isPolicyFixed()
				&& !affectedPermissionsGroup.areRuntimePermissionsGranted(false)) {
			Log.d(LOG_TAG, "isPolicyFixed =" + affectedPermissionsGroup.isPolicyFixed());
			return;
		}

		Pair<String, Boolean> groupKey = new Pair<>(affectedPermissionsGroup.getName(),
				affectedPermissionsGroup.isBackgroundGroup());
		GroupState groupState = mRequestGrantPermissionGroups.get(groupKey);
		if (groupState == null) {
			groupState = new GroupState(affectedPermissionsGroup);
			mRequestGrantPermissionGroups.put(groupKey, groupState);
			Log.d(LOG_TAG, "GroupKey=" + groupKey.first + ", isBackground="
					+ groupKey.second + ", state=" + groupState.mState);
		}

		// A permission that reaches this point twice for the same group is appended again.
		groupState.affectedPermissions = ArrayUtils.appendString(groupState.affectedPermissions,
				permission);

		groupState.mStateMap.put(permission, GroupState.STATE_UNKNOWN);

		final int policy = getPermissionPolicy();
		// Passing null in getPermissionPolicy asks for the device-wide policy. Auto grant and auto
		// deny keep skipGroup true, so on a first instance their ALLOWED or DENIED state becomes
		// SKIPPED below.
		switch (policy) {
			case DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT: {
				Log.d(LOG_TAG, "PERMISSION_POLICY_AUTO_GRANT");
				affectedPermissionsGroup.grantRuntimePermissions(true, false);
				groupState.mState = GroupState.STATE_ALLOWED;
				affectedPermissionsGroup.setPolicyFixed();
			} break;

			case DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY: {
				Log.d(LOG_TAG, "PERMISSION_POLICY_AUTO_DENY");
				groupState.mState = GroupState.STATE_DENIED;
				affectedPermissionsGroup.setPolicyFixed();
			} break;

			case DevicePolicyManager.PERMISSION_POLICY_PROMPT:
			default: {
				Log.d(LOG_TAG, "PERMISSION_POLICY_PROMPT");
				// Fills mStateMap with the current state of each affected permission.
				affectedPermissionsGroup.isRuntimePermissionsGranted(
						groupState.affectedPermissions, groupState.mStateMap);
				Log.d(LOG_TAG, "state.mStateMap.size = " + groupState.mStateMap.size());
				// The user has already responded to this permission group.
				if (isGroupAllowed(groupState)) {
					groupState.mState = GroupState.STATE_ALLOWED;
				} else {
					skipGroup = false;
				}
			} break;
		}

		Log.d(LOG_TAG, "skipGroup = " + skipGroup + ", isFirstInstance=" + firstInstance);

		// With prompt policy, skipGroup stays true only when every affected permission is already
		// allowed, so on a fresh create that group is SKIPPED rather than shown as ALLOWED.
		if (skipGroup && firstInstance) {
			groupState.mState = GroupState.STATE_SKIPPED;
		}
	}

	/**
	 * Returns true when every affected permission with a known state is ALLOWED, or when none has
	 * a known state. As a side effect, it resets mState to UNKNOWN when it returns false.
	 */
	private boolean isGroupAllowed(GroupState groupState) {
		for (String affectedPerm : groupState.affectedPermissions) {
			Integer gState = groupState.mStateMap.get(affectedPerm);
			if (gState == null) {
				Log.d(LOG_TAG, "Continue:" + affectedPerm);
				continue;
			}

			Log.d(LOG_TAG, "gState = " + gState);

			if (gState != GroupState.STATE_ALLOWED) {
				groupState.mState = GroupState.STATE_UNKNOWN;
				return false;
			}
		}

		return true;
	}

	/**
	 * For example, the foreground location key is the class name followed by
	 * "_android.permission-group.LOCATION_false".
	 */
	private static String getInstanceStateKey(Pair<String, Boolean> groupKey) {
		return GrantPermissionsActivity.class.getName() + "_" + groupKey.first + "_" +
				String.valueOf(groupKey.second);
	}

	private GroupState getBackgroundGroupState(String groupName) {
		return mRequestGrantPermissionGroups.get(new Pair<>(groupName, true));
	}

	private GroupState getForegroundGroupState(String groupName) {
		return mRequestGrantPermissionGroups.get(new Pair<>(groupName, false));
	}

	// Moves a still undecided group state to allowed (granted == true) or denied.
	private void onPermissionGrantResultSingleState(GroupState groupState,
			boolean granted, boolean neverAsk) {
		// Results already decided for a group are kept; neverAsk is not used for the state.
		if (groupState == null || groupState.mGroup == null) {
			return;
		}
		if (groupState.mState == GroupState.STATE_UNKNOWN) {
			if (granted) {
				groupState.mState = GroupState.STATE_ALLOWED;
			} else {
				groupState.mState = GroupState.STATE_DENIED;
			}
		}
	}

	/**
	 * Per-group request record; mStateMap holds the state of each permission, and
	 * affectedPermissions keeps the order in which permissions were added.
	 */
	private static final class GroupState {
		static final int STATE_UNKNOWN = 0;
		static final int STATE_ALLOWED = 1;
		static final int STATE_DENIED = 2;
		static final int STATE_SKIPPED = 3;

		final AppPermissionGroup mGroup;
		/**
		 * Starts UNKNOWN; addRequestedPermissions, onPermissionGrantResult and
		 * updateIfPermissionsWereGranted move it to ALLOWED, DENIED or SKIPPED.
		 */
		int mState = STATE_UNKNOWN;
		HashMap<String, Integer> mStateMap = new HashMap<>();
		String[] affectedPermissions;

		GroupState(AppPermissionGroup group) {
			mGroup = group;
		}
	}

	/**
	 * SKIPPED groups are never shown. A background group is hidden while its foreground group with
	 * the same name is showable, even when that group is already allowed, so the background choice
	 * is offered through the foreground dialog's labels.
	 */
	private boolean shouldShowRequestForGroupState(GroupState state) {
		if(state.mState == GroupState.STATE_SKIPPED) {
			return false;
		}

		GroupState foregroundState = getForegroundGroupState(state.mGroup.getName());

		if (state.mGroup.isBackgroundGroup() && foregroundState != null &&
				shouldShowRequestForGroupState(foregroundState)) {
			return false;
		}

		return true;
	}

	/**
	 * 如果粗略定位权限已授权（非一次性），且请求了两个定位权限，只保留精确定位权限。
	 * @param groupState
	 * @param affectedPermission
	 */
	private String[] filterOutCoarseGrantedState(
			GroupState groupState, String[] affectedPermission,Boolean[] isCoarseGranted) {
		// For location, a coarse grant that is held and not one-time sets isCoarseGranted[0]; a
		// two-permission answer is then narrowed to fine only.
		if(groupState.mGroup.getName().equals(Manifest.permission_group.LOCATION)){
			for (Permission perm : groupState.mGroup.getPermissions()) {
				Log.d(LOG_TAG, "perm =" + perm.getName() +
						", isOneTime=" + perm.isOneTime());
				if(perm.getName().equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
					if(perm.isGranted()&&!perm.isOneTime()){
						isCoarseGranted[0] = true;
						Log.d(LOG_TAG, "isCoarseGranted = " + isCoarseGranted[0]);
						if(affectedPermission != null && affectedPermission.length == 2){
							return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
						}
					}
				}
			}
		}
		return affectedPermission;
	}

	public boolean isSupportApproximateLocation() {
		return mIsSupportApproximateLocation;
	}

	/**
	 * Assumes at most one POST_NOTIFICATIONS entry, since the new array is exactly one shorter. If
	 * the package lookup fails, the array is returned unchanged.
	 */
	private String[] filterNotificationPermissionIfNeededSync(
			String packageName, String[] permissions) {
		if (permissions == null) return null;
		PackageInfo callingPackageInfo = null;
		try {
			PackageManager packageManager = getPackageManager();
			callingPackageInfo = packageManager.getPackageInfo(packageName, 0);
			if (callingPackageInfo.applicationInfo.targetSdkVersion <= Build.VERSION_CODES.S_V2) {
				if (Arrays.asList(permissions).contains(Manifest.permission.POST_NOTIFICATIONS)) {
					String[] newPermissions = new String[permissions.length - 1];
					int newCount = 0;
					for (int i = 0; i < permissions.length; i++) {
						if (!permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)) {
							newPermissions[newCount++] = permissions[i];
						}
					}
					return newPermissions;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return permissions;
	}

	/**
	 * Runs on the first activity. Permissions the first activity has already requested are removed
	 * and, when a follower is given, recorded in its mSecondTimeReqJumpPerm. For example, a first
	 * request of {CAMERA} and a new request of {CAMERA, CONTACTS} returns {CONTACTS}.
	 */
	private String[] onNewFollowerActivity(GrantPermissionsActivity followerActivity,
										   String[] newReqPermissions) {
		if (followerActivity != null) {
			mFollowerActivities.add(0, followerActivity);
		}
		GrantPermissionsActivity firstActivity =
				sCurrentGrantRequests.get(mTargetPackage);
		if (firstActivity != null) {
			List<String> firstOriginalPerm =
					Arrays.asList(firstActivity.getOriginalRequestedPermissions());

			List<String> distinctPermList = new ArrayList<>();
			for (String perm : newReqPermissions) {
				if (firstOriginalPerm.contains(perm)) {
					Log.d(LOG_TAG, "already request this permission [" +
							perm + "] in previous request.");
					if (followerActivity != null) {
						followerActivity.mSecondTimeReqJumpPerm.add(perm);
					}
				} else {
					distinctPermList.add(perm);
				}
			}
			return distinctPermList.toArray(new String[0]);
		}

		return newReqPermissions;
	}

	private String[] getOriginalRequestedPermissions() {
		return mOriginalRequestedPermissions;
	}

	/**
	 * When the first activity goes away, each hidden follower gets mResultSet cleared so
	 * setResultAndFinish sends its own result. Visible followers stay open, and the map entry is
	 * removed so a later request becomes first again.
	 */
	private void removeActivityFromMap() {
		synchronized (sCurrentGrantRequests) {
			GrantPermissionsActivity firstActivity =
					sCurrentGrantRequests.get(mTargetPackage);
			if(equals(firstActivity)){
				for(GrantPermissionsActivity gpa : firstActivity.mFollowerActivities){
					if(gpa.mSecondFromSameApk){
						if(gpa.mResultSet) {
							gpa.mResultSet = false;
						}
						Log.d(LOG_TAG, "setResult and finished!!!!");
						gpa.setResultAndFinish();
					} else {
						Log.d(LOG_TAG, "second Activity still showing!!!!");
					}
				}
				mFollowerActivities.clear();
				sCurrentGrantRequests.remove(mTargetPackage);
			} else if (mFollowerActivities.size() > 0){
				mFollowerActivities.clear();
			}
		}
	}

	/**
	 * Returns the new permissions minus those the first activity has already requested. If no
	 * first activity is in the map, it marks the result as set, finishes and returns null.
	 */
	private String[] filterNecessaryPermissions(
			GrantPermissionsActivity followerActivity, String[] newReqPermissions) {
		GrantPermissionsActivity firstActivity =
				sCurrentGrantRequests.get(mTargetPackage);
		if (firstActivity != null) {
			newReqPermissions = firstActivity.onNewFollowerActivity(
					followerActivity, newReqPermissions);
		} else {
			// should never run this logic.
			mResultSet = true;
			// finish self.
			Log.e(LOG_TAG, "This logic should never been running here.");
			finish();
			return null;
		}

		return newReqPermissions;
	}

	/**
	 * Returns true only for one hard-coded package name, and only when both it and a second
	 * hard-coded package are installed and Utils.isBackdoorSignature accepts it.
	 */
	private boolean isSupportDataMigration(final Context context, final String packageName) {
		if (!"com.fm.datamigration.sony".equals(packageName)) {
			return false;
		}

		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, 0);
			pm.getPackageInfo("jp.co.draratro.mc.mlc.flyme.helper", 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, packageName + " does not exist!");
			return false;
		}
		if (!Utils.isBackdoorSignature(context, packageName)) {
			Log.e(LOG_TAG, packageName + " is not a legal app");
			return false;
		}
		return true;
	}

	/**
	 * After an SMS grant for that package, sets the modify-SMS column to 1 in the provider row
	 * matching its package name and UID. The check uses mTargetPackage, while the row is chosen by
	 * the packageName and uid arguments.
	 */
	private void openWriteSmsForDataMigration(String groupName, String packageName, int uid) {
		if (Manifest.permission_group.SMS.equals(groupName)
				&& isSupportDataMigration(this, mTargetPackage)) {
			Log.d(LOG_TAG, mTargetPackage + " request SMS. Need open WRITE_SMS");
			String[] whereArgs = {packageName, Integer.toString(uid)};
			ContentValues values = new ContentValues();
			values.put(AppPermissionProviderInfo.PermissionData.PERMISSION_COLUMNS[
					AppPermissionProviderInfo.PermissionData.PERMISSION_MODIFY_SMS_INDEX], 1);
			DataProcessorBuilder.build(this, "sqlite").update(this,
					AppPermissionProviderInfo.ALL_PERMISSION_URI, values,
					"package_name = ? AND uid = ?", whereArgs);
		}
	}
}
