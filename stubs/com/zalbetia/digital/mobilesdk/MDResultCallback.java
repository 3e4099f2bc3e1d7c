// Stand-in for the feedback-form SDK (not served): the result of init and of showing a form.
package com.zalbetia.digital.mobilesdk;

public interface MDResultCallback {
    void onSuccess();

    void onError(MDExternalError error);
}
