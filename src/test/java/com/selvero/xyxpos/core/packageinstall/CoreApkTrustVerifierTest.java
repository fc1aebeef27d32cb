/*
 * Drives CoreApkTrustVerifier.verify against archive and installed-package records held by
 * Robolectric's package manager shadow. archive() registers what getPackageArchiveInfo returns for
 * a path, and packageInfo() builds a record whose SigningInfo carries the given signatures. verify
 * takes a path and an optional expected package name, and returns a trusted flag, the package name
 * and a reason. A package that is not installed is trusted on its own signature; once it is
 * installed, an update must carry the installed signer.
 */
package com.selvero.xyxpos.core.packageinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The verdicts of the last gate before an APK install. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreApkTrustVerifierTest {
    /**
     * Two distinct signatures; only the fact that they differ matters to the tests.
     */
    private static final Signature OURS = new Signature("0a0b0c");
    private static final Signature OTHER = new Signature("0d0e0f");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void refusesUnreadableForeignAndUnsignedArchives() {
        // No archive info is registered for this path, so verify reads nothing and reports this
        // fixed reason.
        CoreApkTrustResult unreadable = CoreApkTrustVerifier.verify(context, "/missing.apk", null);
        assertFalse(unreadable.getTrusted());
        assertEquals("archive unreadable", unreadable.getReason());

        archive("/a.apk", "com.example.pos", OURS);
        // The archive declares a different package than the caller expects; the result still
        // reports the archive's own name.
        CoreApkTrustResult foreign = CoreApkTrustVerifier.verify(context, "/a.apk", "com.example.other");
        assertFalse(foreign.getTrusted());
        assertEquals("com.example.pos", foreign.getPackageName());

        // No signers are passed, so the archive's SigningInfo holds an empty signature set.
        archive("/unsigned.apk", "com.example.pos");
        assertFalse(CoreApkTrustVerifier.verify(context, "/unsigned.apk", "com.example.pos").getTrusted());
    }

    @Test
    public void trustsANewPackageAndAnUpdateOnlyFromTheInstalledSigner() {
        archive("/a.apk", "com.example.pos", OURS);
        CoreApkTrustResult fresh = CoreApkTrustVerifier.verify(context, "/a.apk", "com.example.pos");
        assertTrue(fresh.getReason(), fresh.getTrusted());

        // Installs the same package with the same signer, which makes the installed signer the
        // reference from here on.
        shadowOf(context.getPackageManager()).installPackage(packageInfo("com.example.pos", OURS));
        // With a null expected name, the archive whose signer matches the installed one is still
        // trusted.
        assertTrue(CoreApkTrustVerifier.verify(context, "/a.apk", null).getTrusted());

        archive("/b.apk", "com.example.pos", OTHER);
        // Same package name, other signer: refused with the signer-mismatch reason.
        CoreApkTrustResult impostor = CoreApkTrustVerifier.verify(context, "/b.apk", "com.example.pos");
        assertFalse(impostor.getTrusted());
        assertEquals("signer differs from installed package", impostor.getReason());
    }

    /**
     * Registers the archive record for the path; a later call for the same path replaces it.
     */
    private void archive(String path, String packageName, Signature... signers) {
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(path, packageInfo(packageName, signers));
    }

    private static PackageInfo packageInfo(String packageName, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers);
        return info;
    }
}
