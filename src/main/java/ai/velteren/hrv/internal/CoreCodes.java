/*
 * Integer status codes: 0 for no error, 41xxx for image preprocessing, 20xx for license and 50xx
 * for the recorder.
 */
package ai.velteren.hrv.internal;

public class CoreCodes {

  public static final int NO_ERROR = 0;

  public static final int IMAGE_PRE_PROCESS_UNSUPPORTED_ORIENTATION = 41001;
  public static final int IMAGE_PRE_PROCESS_SUCCESS = 41000;

  public static final int LICENSE_CODE_SDK_VERSION_MISSING_ERROR = 2040;

  /**
   * Same number that CryptlexLicenseManager.errorCodeFromName returns for TOKEN_WILL_EXPIRE_SOON.
   */
  public static final int LICENSE_CODE_TOKEN_WILL_EXPIRE_SOON_ERROR = 2019;

  // recorder codes
  public static final int RECORDER_CODE_CANNOT_CREATE_FOLDER_ERROR = 5001;
  public static final int RECORDER_CODE_CANNOT_CREATE_FILE_ERROR = 5002;
  public static final int RECORDER_CODE_CANNOT_WRITE_TO_FILE_ERROR = 5003;
}
