/*
 * Leaves every value to the implementer: identity strings, a result, install details as a JSON
 * object, a check-state store, and two separate TalsecInfoSource getters.
 */
package com.zallador.talsec.security;

import org.json.JSONObject;

/**
 * What the library's caller tells it about the app: its identity for the reports and where the checks' states go.
 */
public interface AppInfoProvider {
    String getPackageName();

    String getSuffix();

    TalsecInfoSource getInfo();

    SecurityCheckResult getResult();

    JSONObject getInstallDetails();

    String getDetails();

    CheckState getAppDetails();

    TalsecInfoSource getKeyStoreDetails();
}
