/*
 * Carries the outcome of a background call: a null Error means success, otherwise the Error is
 * kept with an optional message. Args are never null after construction, because the main
 * constructor replaces a null Bundle with an empty one.
 */
package com.torvito.sdk.core;

import android.os.Bundle;

import com.torvito.sdk.video.core.Error;

/**
 * Base result class
 * A result has all of information need including result, error occurrence, message...
 */

public class Result {

    private Error mError;

    private Object mResult;

    private Bundle mArgs;

    private String mErrorMessage;

    private int mErrorId;

    public Result(Error error, Object result, Bundle args) {
        mError = error;
        mResult = result;
        if (args == null) {
            args = new Bundle();
        }
        mArgs = args;
    }

    /**
     * Sorts the single payload by type. A Bundle becomes the args and leaves getResult null. A
     * String becomes the error message only when error is non-null. Anything else, including a
     * String on success, becomes the result.
     */
    public Result(Error error, Object result) {
        this(error, null, null);
        if (result instanceof Bundle) {
            mArgs = (Bundle) result;
        } else if (error != null && result instanceof String) {
            mErrorMessage = (String) result;
        } else {
            mResult = result;
        }
    }

    public Result(Error error) {
        this(error, null, null);
    }

    /**
     * Maps an Error to fixed text; any value without a case yields the empty string.
     */
    public static String getErrorMessage(Error error) {
        String message = "";
        switch (error) {
            case DATA:
                message = "Data problem";
                break;
            case NETWORK:
                message = "Connection problem";
                break;
            case OFFLINE:
                message = "No internet connection";
                break;
            case EMPTY:
                message = "App Key or User Id cannot be empty";
        }

        return message;
    }

    public boolean isSuccess() {
        return mError == null;
    }

    public Error getError() {
        return mError;
    }

    /**
     * A message from the constructor or from setErrorMessage takes precedence over the default
     * text for the Error.
     */
    public String getErrorMessage() {
        if (mErrorMessage != null)
            return mErrorMessage;
        return getErrorMessage(mError);
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public Object getResult() {
        return mResult;
    }

    public Bundle getArgs() {
        return mArgs;
    }
}
