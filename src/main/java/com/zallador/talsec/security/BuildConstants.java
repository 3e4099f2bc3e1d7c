/*
 * Compile-time values for this build: package name, build type, mode, framework and version
 * strings, boolean flags, four level numbers, and eight Integer thresholds.
 */
package com.zallador.talsec.security;

public final class BuildConstants {
	public static final String PACKAGE_NAME = "com.zallador.talsec_security";
	public static final String BUILD_TYPE = "release";
	public static final String MODE = "basic";
	public static final String NULL_STRING = "null";
	public static final boolean DEBUG = false;
	public static final boolean ENABLED = true;
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;
	public static final int LEVEL_ZERO = 0;
	public static final int LEVEL_THREE = 3;
	public static final boolean FLAG = false;
	public static final String FRAMEWORK = "Flutter";
	public static final String VERSION = "8.3.0";
	public static final Integer THRESHOLD_J = null;
	public static final Integer THRESHOLD_F = null;
	public static final Integer THRESHOLD_H = null;
	public static final Integer THRESHOLD_K = null;
	public static final Integer THRESHOLD_D = null;
	public static final Integer THRESHOLD_I = null;
	public static final Integer THRESHOLD_B = null;
	public static final Integer THRESHOLD_A = null;
}
