/*
 * Plain holder pairing a permission index with its status value, both set at construction.
 */
package com.velnenor.cta.service;

public class AppPermissionData {
    public int permissionIndex;
    public int permissionStatus;

    public AppPermissionData(int index, int status) {
        permissionIndex = index;
        permissionStatus = status;
    }
}
