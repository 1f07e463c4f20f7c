/*
 * Holds an enabled flag and two long time values as public fields.
 */
package com.torvito.sdk.backend.model;

public class AppUsageResponse {

    public boolean enabled;
    public long appUsageTime;
    public long appInstalledTime;
}
