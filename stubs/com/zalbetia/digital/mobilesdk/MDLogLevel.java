// Stand-in for the feedback-form SDK (not served): how much the SDK logs.
package com.zalbetia.digital.mobilesdk;

public enum MDLogLevel {
    ERROR, DEBUG
}
