package com.velnenor.cta.util;

parcelable AppPermissionGroupPO;
