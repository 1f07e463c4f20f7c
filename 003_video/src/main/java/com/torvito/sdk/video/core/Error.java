/*
 * Four failure kinds; the constants carry no data of their own.
 */
package com.torvito.sdk.video.core;

/**
 * Kinds of failure a Result can carry; Result.getErrorMessage gives each its default text.
 */
public enum Error {
    DATA,
    NETWORK,
    OFFLINE,
    EMPTY
}
