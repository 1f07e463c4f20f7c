/*
 * Wraps the outcome of an operation: a null error means success, and otherwise the error carries a
 * message that is either given explicitly or looked up from fixed text per error kind. Callers
 * read the payload from getResult or getArgs.
 */
package com.torvito.sdk.video.core;

import android.os.Bundle;

public class Result {
    private Error mError;
    private Object mResult;
    private Bundle mArgs;
    private String mErrorMessage;
    private int mErrorId;

    public Result(
        @SuppressWarnings("SameParameterValue") Error error,
        @SuppressWarnings("SameParameterValue") Object result,
        Bundle args
    ) {
        mError = error;
        mResult = result;
        // A null Bundle is replaced with an empty one, so getArgs never returns null.
        mArgs = args == null ? new Bundle() : args;
    }

    public Result(Error error, Object result) {
        // The second argument is sorted by type: a Bundle becomes the args, a String with a
        // non-null error becomes the message, and anything else becomes the result; e.g. new
        // Result(NETWORK, "Timeout") reports "Timeout" rather than "Connection problem".
        this(error, null, null);
        if (result instanceof Bundle) {
            mArgs = (Bundle) result;
        } else if (error != null && result instanceof String) {
            mErrorMessage = (String) result;
        } else {
            mResult = result;
        }
    }

    public Result(@SuppressWarnings("SameParameterValue") Error error) {
        this(error, null, null);
    }

    public static String getErrorMessage(Error error) {
        String errorMessage = "";
        // Switching on a null error throws NullPointerException, so this lookup needs a non-null
        // error.
        switch (error) {
            case DATA:
                errorMessage = "Data problem";
                break;
            case NETWORK:
                errorMessage = "Connection problem";
                break;
            case OFFLINE:
                errorMessage = "No internet connection";
                break;
            case EMPTY:
                errorMessage = "App Key or User Id cannot be empty";
        }
        return errorMessage;
    }

    public boolean isSuccess() {
        return mError == null;
    }

    public Error getError() {
        return mError;
    }

    public String getErrorMessage() {
        // An explicitly stored message takes precedence over the default text for the error kind.
        if (mErrorMessage != null) {
            return mErrorMessage;
        }
        return getErrorMessage(mError);
    }

    public void setErrorMessage(String message) {
        mErrorMessage = message;
    }

    public Object getResult() {
        return  mResult;
    }

    public Bundle getArgs() {
        return mArgs;
    }
}
