package com.velnenor.cta.ui;

/**
 * Listener that a PermissionOperationAdapter is given by its owner. The adapter only keeps it;
 * it has no callbacks yet.
 */
public interface AdapterNotifyListener {
}
