// Declares the framework class PackageInfo as parcelable, so that aidl accepts it in
// IPowerOptimizerInterface. The framework provides the class.
package android.content.pm;

parcelable PackageInfo;
