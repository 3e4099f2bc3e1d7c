// Stand-in for the feedback-form SDK (not served): an error reported to the app.
package com.zalbetia.digital.mobilesdk;

public class MDExternalError {
    private final String message;

    public MDExternalError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
