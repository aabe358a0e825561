// Stand-in for the app's side of the Play Store's billing service (a host that is not rebuilt
// here): the outcome of a billing call, a response code and its message, 0 meaning success.
package com.zenvavan.visualhearingaid.util;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + getMessage() + " (response " + mResponse + ")"; }
}
