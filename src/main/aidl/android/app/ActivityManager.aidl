// Declares the framework class ActivityManager.RunningAppProcessInfo as parcelable, so that aidl
// accepts it in IPowerOptimizerInterface. The framework provides the class.
package android.app;

parcelable ActivityManager.RunningAppProcessInfo;
