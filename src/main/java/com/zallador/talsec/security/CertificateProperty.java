/*
 * Writes one certificate into a report as a Base64 string of its DER encoding, under the given
 * name.
 */
package com.zallador.talsec.security;

import android.util.Base64;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateProperty implements CheckCallback {
    public final String name;
    public final X509Certificate certificate;

    public CertificateProperty(String name, X509Certificate certificate) {
        this.name = name;
        this.certificate = certificate;
    }

    @Override
    public void writeTo(JSONObject object) throws JSONException {
        try {
            // NO_WRAP keeps the string on one line, and put replaces any earlier value under the
            // same name.
            object.put(name, Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
        } catch (CertificateEncodingException e) {
            // Only the exception's message carries over into the JSONException.
            throw new JSONException(e.getMessage());
        }
    }
}
