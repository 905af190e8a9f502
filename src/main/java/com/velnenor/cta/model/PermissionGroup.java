/*
 * Holds one row of the permission groups list. Its identity (name, declaring package, label and
 * icon) is fixed at construction, while the granted and total counts are filled in later through
 * setCount. Sorting with compareTo looks only at the label. equals and hashCode use name, package
 * and label text. So two entries with the same label but different names sort as equal yet stay
 * distinct in a set or map.
 */
package com.velnenor.cta.model;

import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.Objects;

/**
 * One entry of the permission groups list: a group (or a permission listed on its own, or one of
 * the app's own groups), with the number of apps it is granted to out of the apps that request
 * it. Entries are equal when name, declaring package and label are; the counts do not matter.
 */
public final class PermissionGroup implements Comparable<PermissionGroup> {
    private final String mName;
    private final String mDeclaringPackage;
    private final CharSequence mLabel;
    private final Drawable mIcon;
    /**
     * Both counts are 0 until setCount is called.
     */
    private int mGranted;
    private int mTotal;

    /**
     * The declaring package, label and icon may be null.
     */
    public PermissionGroup(String name, String declaringPackage, CharSequence label,
            Drawable icon) {
        mName = name;
        mDeclaringPackage = declaringPackage;
        mLabel = label;
        mIcon = icon;
    }

    public String getName() {
        return mName;
    }

    public String getDeclaringPackage() {
        return mDeclaringPackage;
    }

    public CharSequence getLabel() {
        return mLabel;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public int getGranted() {
        return mGranted;
    }

    public int getTotal() {
        return mTotal;
    }

    /**
     * Replaces both counts together; for example, 3 of 5 requesting apps granted is setCount(3,
     * 5).
     */
    public void setCount(int granted, int total) {
        mGranted = granted;
        mTotal = total;
    }

    /**
     * Labels are compared and hashed by their text, so a styled CharSequence and a plain String
     * with the same characters match.
     */
    private String getLabelString() {
        return mLabel != null ? mLabel.toString() : null;
    }

    /**
     * Orders by label in the locale's collation; entries without a label come first.
     */
    @Override
    public int compareTo(PermissionGroup another) {
        String label = getLabelString();
        String anotherLabel = another.getLabelString();
        if (label == null || anotherLabel == null) {
            // Null sorts first: null against "Camera" gives -1, "Camera" against null gives 1, and
            // two nulls give 0.
            return label == null ? (anotherLabel == null ? 0 : -1) : 1;
        }
        // A Collator for the current default locale is fetched on each call, so the order follows
        // the locale in effect at sort time.
        return Collator.getInstance().compare(label, anotherLabel);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermissionGroup)) {
            return false;
        }
        PermissionGroup other = (PermissionGroup) o;
        return Objects.equals(mName, other.mName)
                && Objects.equals(mDeclaringPackage, other.mDeclaringPackage)
                && Objects.equals(getLabelString(), other.getLabelString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mDeclaringPackage, getLabelString());
    }
}
