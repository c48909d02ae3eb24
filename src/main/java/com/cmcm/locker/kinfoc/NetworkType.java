/*
 * Three constants, NONE, WIFI and MOBILE, with no fields or behaviour.
 */
package com.cmcm.locker.kinfoc;

public enum NetworkType {
    NONE,
    WIFI,
    MOBILE
}
