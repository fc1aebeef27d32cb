package com.selvero.xyxpos.core.packageinstall

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

/**
 * The last gate before an APK is installed. The archive must parse, be the expected package when
 * one is named, and be signed. An update of an installed package must carry the installed
 * package's signers (a rotated key counts when its lineage holds them); a package not installed
 * yet is trusted on its signature.
 */
object CoreApkTrustVerifier {
    @JvmStatic
    fun verify(context: Context, apkPath: String, expectedPackageName: String?): CoreApkTrustResult {
        val packageManager = context.packageManager
        val archive = packageManager.getPackageArchiveInfo(apkPath, signatureFlags())
            ?: return CoreApkTrustResult(false, null, "archive unreadable")
        val packageName = archive.packageName
        if (!expectedPackageName.isNullOrEmpty() && expectedPackageName != packageName) {
            return CoreApkTrustResult(false, packageName, "package $packageName is not $expectedPackageName")
        }
        if (currentSigners(archive).isEmpty()) return CoreApkTrustResult(false, packageName, "archive unsigned")
        val installed = try {
            packageManager.getPackageInfo(packageName, signatureFlags())
        } catch (absent: PackageManager.NameNotFoundException) {
            return CoreApkTrustResult(true, packageName, "new package, signed")
        }
        val required = currentSigners(installed)
        return if (required.isNotEmpty() && acceptedSigners(archive).containsAll(required)) {
            CoreApkTrustResult(true, packageName, "signer matches installed package")
        } else {
            CoreApkTrustResult(false, packageName, "signer differs from installed package")
        }
    }

    @Suppress("DEPRECATION")
    private fun signatureFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES

    @Suppress("DEPRECATION")
    private fun currentSigners(info: PackageInfo): Set<Signature> =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
        else info.signatures)?.toSet() ?: emptySet()

    private fun acceptedSigners(info: PackageInfo): Set<Signature> {
        val signing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo else null
        val lineage = signing?.takeIf { !it.hasMultipleSigners() }?.signingCertificateHistory
        return currentSigners(info) + (lineage?.toSet() ?: emptySet())
    }
}
