package com.velnenor.cta.util;

parcelable BatteryParcelable;
