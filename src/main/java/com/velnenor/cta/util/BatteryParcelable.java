/*
 * Parcels a single int, the uid. The one constructor reads from a Parcel, so CREATOR is the only
 * way to build an instance.
 */
package com.velnenor.cta.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One battery usage entry passed over IPowerOptimizerInterface. It carries the uid of the entry.
 */
public class BatteryParcelable implements Parcelable {
    public int uid;

    protected BatteryParcelable(Parcel in) {
        uid = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the uid, so the reading side must read exactly one int.
        dest.writeInt(uid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BatteryParcelable> CREATOR = new Creator<BatteryParcelable>() {
        @Override
        public BatteryParcelable createFromParcel(Parcel in) {
            return new BatteryParcelable(in);
        }

        @Override
        public BatteryParcelable[] newArray(int size) {
            return new BatteryParcelable[size];
        }
    };
}
