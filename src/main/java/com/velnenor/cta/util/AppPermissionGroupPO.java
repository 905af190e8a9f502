/*
 * Carries one permission group's display data and grant state across a process boundary as a
 * Parcelable. writeToParcel writes the seven fields in declaration order, and the Parcel
 * constructor, reached through CREATOR, reads them back in the same order. A parcel holds no field
 * names, so the two must stay in step. All fields are final, so an instance never changes once it
 * is built or read.
 */
package com.velnenor.cta.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A permission group of an app as IPowerOptimizerInterface.getPermissionList returns it to the
 * optimizer app: its name, declaring package, label, descriptions, icon and whether its runtime
 * permissions are granted.
 */
public class AppPermissionGroupPO implements Parcelable {
    public final String name;
    public final String declaringPackage;
    public final CharSequence label;
    public final CharSequence description;
    public final CharSequence descriptionDetail;
    public final int iconResId;
    public final boolean granted;

    public AppPermissionGroupPO(String name, String declaringPackage, CharSequence label,
            CharSequence description, CharSequence descriptionDetail, int iconResId,
            boolean granted) {
        this.name = name;
        this.declaringPackage = declaringPackage;
        this.label = label;
        this.description = description;
        this.descriptionDetail = descriptionDetail;
        this.iconResId = iconResId;
        this.granted = granted;
    }

    /**
     * Reads mirror writeToParcel exactly: two strings, three CharSequences, then two ints. A new
     * field must be added at the same position in both.
     */
    protected AppPermissionGroupPO(Parcel in) {
        name = in.readString();
        declaringPackage = in.readString();
        // TextUtils.CHAR_SEQUENCE_CREATOR reads back what TextUtils.writeToParcel wrote, including
        // a null label or description.
        label = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        description = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        descriptionDetail = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        iconResId = in.readInt();
        granted = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(declaringPackage);
        TextUtils.writeToParcel(label, dest, flags);
        TextUtils.writeToParcel(description, dest, flags);
        TextUtils.writeToParcel(descriptionDetail, dest, flags);
        dest.writeInt(iconResId);
        // The boolean travels as an int, 1 or 0. The reader treats any non-zero value as granted.
        dest.writeInt(granted ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppPermissionGroupPO> CREATOR =
            new Creator<AppPermissionGroupPO>() {
        @Override
        public AppPermissionGroupPO createFromParcel(Parcel in) {
            return new AppPermissionGroupPO(in);
        }

        @Override
        public AppPermissionGroupPO[] newArray(int size) {
            return new AppPermissionGroupPO[size];
        }
    };
}
