package ai.velteren.hrv.api;

/**
 * Holds constants only. Clients compare against these values, so existing numbers must never be
 * reused or changed. Groups: 1xxx camera, 20xx license, 300x measurement errors, 35xx measurement
 * warnings, 45xx vital sign warnings, 4 to 17 device, 700x initialization.
 */
public abstract class HealthMonitorCodes {

    /**
     * Declared in name order, not numeric order. Check the full list for an unused value before
     * adding a code.
     */
    public static final int LICENSE_CODE_ACTIVATION_LIMIT_REACHED_ERROR = 2002;
    public static final int LICENSE_CODE_AUTHENTICATION_FAILED_ERROR = 2004;
    public static final int LICENSE_CODE_CANNOT_OPEN_FILE_FOR_READ_ERROR = 2035;
    public static final int LICENSE_CODE_DEVICE_DEACTIVATED_ERROR = 2021;
    public static final int LICENSE_CODE_FORBIDDEN_LICENSE_TYPE = 2041;
    public static final int LICENSE_CODE_INPUT_FINGERPRINT_EMPTY_ERROR = 2033;
    public static final int LICENSE_CODE_INPUT_LICENSE_KEY_EMPTY_ERROR = 2032;
    public static final int LICENSE_CODE_INPUT_PRODUCT_ID_ILLEGAL_ERROR = 2034;
    /**
     * The INTERNAL_ERROR suffixes do not follow the numeric values. For example, _18 is 2001 and
     * _1 is 2006.
     */
    public static final int LICENSE_CODE_INTERNAL_ERROR_1 = 2006;
    public static final int LICENSE_CODE_INTERNAL_ERROR_10 = 2022;
    public static final int LICENSE_CODE_INTERNAL_ERROR_11 = 2023;
    public static final int LICENSE_CODE_INTERNAL_ERROR_16 = 2030;
    public static final int LICENSE_CODE_INTERNAL_ERROR_18 = 2001;
    public static final int LICENSE_CODE_INTERNAL_ERROR_2 = 2008;
    public static final int LICENSE_CODE_INTERNAL_ERROR_3 = 2009;
    public static final int LICENSE_CODE_INTERNAL_ERROR_4 = 2011;
    public static final int LICENSE_CODE_INTERNAL_ERROR_5 = 2012;
    public static final int LICENSE_CODE_INTERNAL_ERROR_7 = 2014;
    public static final int LICENSE_CODE_INTERNAL_ERROR_8 = 2015;
    public static final int LICENSE_CODE_INTERNAL_ERROR_9 = 2016;
    public static final int LICENSE_CODE_INVALID_LICENSE_KEY_ERROR = 2007;
    public static final int LICENSE_CODE_LICENSE_EXPIRED_ERROR = 2017;
    public static final int LICENSE_CODE_LICENSE_SUSPENDED_ERROR = 2018;
    public static final int LICENSE_CODE_METER_ATTRIBUTE_USES_LIMIT_REACHED_ERROR = 2003;

    /**
     * The SDK is below GetDbVersion API minimum SDK value and doesn't exist in DB
     */
    public static final int LICENSE_CODE_MIN_SDK_ERROR = 2039;

    /**
     * Error code indicating that an input parameter is missing
     */
    public static final int LICENSE_CODE_MISSING_SDK_VERSION = 2040;

    public static final int LICENSE_CODE_MONTHLY_USAGE_TRACKING_REQUIRES_SYNC_ERROR = 2036;
    public static final int LICENSE_CODE_NETWORK_ISSUES_ERROR = 2024;
    public static final int LICENSE_CODE_NETWORK_TIMEOUT_ERROR = 2042;

    public static final int LICENSE_CODE_REVOKED_LICENSE_ERROR = 2010;

    public static final int LICENSE_CODE_SSL_HANDSHAKE_CERTIFICATE_EXPIRED_ERROR = 2038;
    public static final int LICENSE_CODE_SSL_HANDSHAKE_DEVICE_DATE_ERROR = 2037;
    public static final int LICENSE_CODE_SSL_HANDSHAKE_ERROR = 2025;

    public static final int LICENSE_CODE_TOKEN_EXPIRED_ERROR = 2020;

    /**
     * MEASUREMENT's ERRORS, indicating that an error happened while operating the measurement
     */
    public static final int MEASUREMENT_CODE_INVALID_MEASUREMENT_AVERAGE_DETECTION_RATE_ERROR = 3008;
    public static final int MEASUREMENT_CODE_INVALID_RECENT_DETECTION_RATE_ERROR = 3004;
    public static final int MEASUREMENT_CODE_LICENSE_ACTIVATION_FAILED_ERROR = 3006;
    public static final int MEASUREMENT_CODE_MISDETECTION_DURATION_EXCEEDS_LIMIT_ERROR = 3003;
    public static final int MEASUREMENT_CODE_TOO_MANY_FRAMES_INORDER = 3009;

    /**
     * MEASUREMENT's WARNINGS, indicating that an error or issue happened while operating the measurement
     * that does not interrupt the measurement flow itself
     */
    public static final int MEASUREMENT_CODE_INVALID_RECENT_FPS_RATE_WARNING = 3505;
    public static final int MEASUREMENT_CODE_MEASUREMENT_MISPLACED_FRAME_WARNING = 3506;
    public static final int MEASUREMENT_CODE_MISDETECTION_DURATION_EXCEEDS_LIMIT_WARNING = 3500;
    public static final int MEASUREMENT_CODE_UNSUPPORTED_ORIENTATION_WARNING = 3504;

    /**
     * CAMERA's group, indicating issues with the camera availability or configuration
     */
    public static final int CAMERA_CODE_CAMERA_MISSING_PERMISSIONS_ERROR = 1005;
    public static final int CAMERA_CODE_CAMERA_OPEN_ERROR = 1002;
    public static final int CAMERA_CODE_NO_CAMERA_ERROR = 1001;

    /**
     * VITAL_SIGN's WARNINGS, indicating an error or issue occurred while evaluating
     * vital signs that did not cause evaluations to fail
     */
    public static final int VITAL_SIGN_CODE_BLOOD_PRESSURE_PROCESSING_FAILED_WARNING = 4505;
    public static final int VITAL_SIGN_CODE_MEASURING_WITH_NO_ENABLED_VITAL_SIGNS_WARNING = 4506;

    /**
     * DEVICE's group, indicating that a problem occurred in the device function that
     * causing the initialization of a session to fail
     */
    public static final int DEVICE_CODE_CLOCK_SKEW_ERROR = 17;
    public static final int DEVICE_CODE_INTERNAL_ERROR_1 = 10;
    public static final int DEVICE_CODE_INTERNAL_ERROR_2 = 11;
    public static final int DEVICE_CODE_INTERNAL_ERROR_3 = 12;
    public static final int DEVICE_CODE_INTERNAL_ERROR_4 = 13;
    public static final int DEVICE_CODE_LOW_POWER_MODE_ENABLED_ERROR = 4;
    public static final int DEVICE_CODE_MINIMUM_BATTERY_LEVEL_ERROR = 14;
    public static final int DEVICE_CODE_TORCH_SHUT_DOWN_ERROR = 7;
    public static final int DEVICE_CODE_TORCH_UNAVAILABLE_ERROR = 6;

    /**
     * INITIALIZATION's group, indicating an issue or error happened while initializing
     * measurement or preparing to create a session.
     */
    public static final int INITIALIZATION_CODE_INTERNAL_ERROR_1 = 7001;
    public static final int INITIALIZATION_CODE_INVALID_PROCESSING_TIME_ERROR = 7002;
    public static final int INITIALIZATION_CODE_ROTATION_AND_ORIENTATION_MISMATCH = 7004;
    public static final int INITIALIZATION_CODE_SESSION_LISTENERS_MISMATCH = 7003;
}
