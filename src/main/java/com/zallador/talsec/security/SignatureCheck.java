/*
 * Checks the app's identity and origin and reports through BaseSwitchCheck. buildResult compares
 * Base64 digests of the package signatures with the allowed list from hashProvider and checks the
 * package name against the allowed names. It also asks AppSignatureChecks about the app signature
 * and other packages, and checks whether AppConfig returns an installer source. Each failing probe
 * records evidence with addEvent or addCertificate, and the results fold into a CheckResult and
 * two flags.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.zallador.talsec_security.security.api.MemoryRewrite;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class SignatureCheck extends BaseSwitchCheck {

    /**
     * Supplies the allowed certificate digests and package names used by every comparison in this
     * class.
     */
    public final SecurityCheckResult hashProvider;
    /**
     * Any non-null value from its getInstallerSource counts as a failure.
     */
    public final AppConfig installerSource;

    public SignatureCheck(SecurityEngine engine,
                          BitFlags flags,
                          ConfigHolder broadcaster,
                          SecurityCheckResult securityScanResult,
                          AppConfig installerSource) {
        super(engine, flags, broadcaster);
        this.hashProvider = securityScanResult;
        this.installerSource = installerSource;
    }

    public void runSignatureCheck(@NonNull  Context context) {
        applyResult(measure(() -> buildResult(context)));
    }

    @Override
    public boolean isSynchronous() {return true;}

    @Override
    public void runCheck(Context context) {
        runSignatureCheck(context);
    }

    /**
     * The secondary flag is set first, then the primary flag records the signature result.
     * Example: with a known signature but a wrong package name, invalidIdentity is true, so the
     * first CheckResult value is false while the primary flag stays false.
     */
    private CheckResult buildResult(Context context) {
        setSecondaryFlag(shouldSetSecondaryFlag(context));
        boolean invalidSignature = checkSignatures(getSignatures(context));
        setPrimaryFlag(invalidSignature);
        // Non-short-circuit operators so that every check runs and reports its events
        boolean invalidIdentity = invalidSignature | checkPackageName(context, context.getPackageName());
        // Runs before checkAppSignature, so its event is logged first. With the non-short-circuit
        // ORs, all three installer-side probes run whatever the earlier results.
        boolean otherPackage = checkAllowedPackages(context);
        boolean invalidInstaller = checkAppSignature(context) | otherPackage | checkInstallerSource();
        return new CheckResult(!invalidIdentity, !invalidInstaller, true);
    }

    public final boolean hasInvalidSignature(@NonNull Context context) {
        return checkSignatures(getSignatures(context));
    }

    /**
     * Passes only when there is exactly one signature and its digest is allowed. Several
     * signatures, even if all allowed, or an empty array count as invalid. On failure, each
     * signature's digest and parsed certificate are logged; an exception skips only the rest of
     * that signature's logging.
     */
    public final boolean checkSignatures(Signature[] signatures) {
        if (signatures.length == 1 && isSignatureKnown(signatures[0])) {
            return false;
        }
        for (Signature signature : signatures) {
            try {
                addEvent(StringDecoder.decryptHex(""), signatureToBase64(signature));
                addCertificate(StringDecoder.decryptHex(""), parseCertificate(signature));
            } catch (Exception ignored) {
            }
        }
        return true;
    }

    /**
     * A digest failure counts as an unknown signature rather than propagating.
     */
    public final boolean isSignatureKnown(@NonNull Signature signature) {
        try {
            return matchesAllowedHash(signature);
        } catch (ThreatException e) {
            return false;
        }
    }

    /**
     * Any non-null pair from AppSignatureChecks counts as a failure; its package name is logged
     * only when present.
     */
    public final boolean checkAppSignature(@NonNull Context context) {
        Pair<String, X509Certificate> result =
                AppSignatureChecks.checkAppSignature(context, hashProvider.getSigningCertificates());
        if (result != null) {
            String pkg = result.first;
            if (pkg != null) {
                addEvent(StringDecoder.decryptHex(""), pkg);
            }
            return true;
        }
        return false;
    }

    /**
     * A non-null name from AppSignatureChecks is logged and counted as a failure.
     */
    public final boolean checkAllowedPackages(@NonNull Context context) {
        String offending = AppSignatureChecks.checkAllowedPackages(context, hashProvider.getPackageNames());
        if (offending != null) {
            addEvent(StringDecoder.decryptHex(""), offending);
            return true;
        }
        return false;
    }

    /**
     * An unknown package yields an empty array, which checkSignatures treats as invalid.
     */
    public final Signature[] getSignatures(@NonNull Context context) {
        try {
            return getPackageInfo(context).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return new Signature[0];
        }
    }

    /**
     * Compares the Base64 digest with each allowed entry, ignoring case; an empty allowed list
     * never matches.
     */
    public final boolean matchesAllowedHash(@NonNull Signature signature) throws ThreatException {
        String base64Hash = signatureToBase64(signature);
        for (String allowed : hashProvider.getSigningCertificates()) {
            if (allowed.equalsIgnoreCase(base64Hash)) {
                return true;
            }
        }
        return false;
    }

    public final boolean checkInstallerSource() {
        String source = installerSource.getInstallerSource();
        if (source != null) {
            addEvent(StringDecoder.decryptHex(""), source);
            return true;
        }
        return false;
    }

    /**
     * The raw digest bytes go to MemoryRewrite.rewriteWithRandomness after encoding; only the
     * Base64 string is returned.
     */
    public final String signatureToBase64(@NonNull Signature signature) throws ThreatException {
        byte[] hash = digest(signature.toByteArray());
        String encoded = Base64.encodeToString(hash, Base64.NO_WRAP);
        MemoryRewrite.rewriteWithRandomness(hash);
        return encoded;
    }

    /**
     * A missing digest algorithm is rethrown as ThreatException with code -8884, which
     * isSignatureKnown turns into a false result.
     */
    public static byte[] digest(@NonNull byte[] data) throws ThreatException {
        try {
            return MessageDigest.getInstance(StringDecoder.decryptHex("")).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new ThreatException(-8884, StringDecoder.decryptHex(""), e);
        }
    }

    /**
     * Returns a constant false, so buildResult always passes false to setSecondaryFlag.
     */
    public final boolean shouldSetSecondaryFlag(Context context) {
        return false;
    }

    /**
     * Only the value 1 counts as enabled; a missing setting reads as the default 0.
     */
    public final boolean isGlobalSettingEnabled(Context context) {
        return getGlobalSetting(context) == 1;
    }

    public final int getGlobalSetting(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), StringDecoder.decryptHex(""), 0);
    }

    public final boolean hasInvalidPackageName(@NonNull Context context) {
        return checkPackageName(context, context.getPackageName());
    }

    /**
     * Exact, case-sensitive match against each allowed name; on a mismatch, the context's package
     * name is logged.
     */
    public final boolean checkPackageName(@NonNull Context context, String actual) {
        for (String expected : hashProvider.getPackageNames()) {
            if (expected.equals(actual)) {
                return false;
            }
        }
        addEvent(StringDecoder.decryptHex(""), context.getPackageName());
        return true;
    }

    /**
     * GET_SIGNATURES makes the returned PackageInfo carry the signatures array that getSignatures
     * reads.
     */
    public final PackageInfo getPackageInfo(@NonNull Context context) throws PackageManager.NameNotFoundException {
        String pkg = context.getPackageName();
        return context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
    }

    public final Signature[] getSignaturesOrThrow(@NonNull Context context) throws PackageManager.NameNotFoundException {
        return getPackageInfo(context).signatures;
    }

    /**
     * Parses the signature bytes with the named certificate factory and casts the result to
     * X509Certificate.
     */
    public static X509Certificate parseCertificate(Signature sig) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance(StringDecoder.decryptHex(""));
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
    }
}
