/*
 * Two public static fields that any class may read or overwrite, with no synchronization around
 * them.
 */
package com.zoho.livechat.android.constants;

import java.io.File;

/** Screenshot sharing state: a screenshot was asked for, and the file it was saved to. */
public class SystemUtil {
    public static boolean istakescreenshot = false;
    public static File screenurl = null;
}
