/*
 * Gates the app on its own signing certificates. The current signatures are read from
 * PackageManager and passed to the native sigguard library, and the 32-byte material it returns is
 * used to AES-decrypt two embedded package names. The material is cached, together with both
 * names, in volatile fields only when both names decrypt, and later calls read these caches
 * instead of querying PackageManager again. ensureOrDie and requireForCrawler stop the process
 * when the check fails, while isValid only reports the result.
 */
package com.github.tvbox.osc.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 签名校验守护.
 *
 * Key 派生由 native 完成。Java 侧只负责读取当前签名字节数组丢给 native，
 * native 返回 32 字节 key material 后 Java 现场用作 AES-128 密钥解密得到包名。
 *
 * 主要 API：
 *   ensureOrDie(context) — 校验失败立即 halt
 *   requireForCrawler(context) — 先 ensureOrDie，再要求两个包名都能解出，否则 halt
 *   isValid(context) — 失败返回 false，不抛异常
 *   spiderPackage() / parserPackage() — 返回已缓存的明文，或用已缓存的 key material 在 Java 侧解密
 */
object SignatureGuard {

    /**
     * Runs on first use of the object, so the native library is loaded before
     * nativeVerifyAndDerive can be called.
     */
    init {
        System.loadLibrary("sigguard")
    }

    /** native 派生出的 key material（Java 侧缓存一次，避免每次都走 PackageManager） */
    @Volatile
    private var verifiedKeyMaterial: ByteArray? = null

    /**
     * Decrypted names are filled by verifiedKey, or lazily by the accessors. The fields are
     * volatile so writes from one thread are visible to others, though two racing threads may each
     * decrypt and store a name.
     */
    @Volatile
    private var spiderPkg: String? = null

    @Volatile
    private var parserPkg: String? = null

    /**
     * 校验失败时 halt 当前进程；halt 未生效则永久休眠，不返回。
     */
    @JvmStatic
    fun ensureOrDie(context: Context) {
        // halt(0) ends the process at once with status 0 and skips shutdown hooks. runCatching
        // swallows any throwable from halt, and the loop below keeps this thread from ever
        // returning if halt did not stop it.
        if (!isValid(context)) {
            runCatching { Runtime.getRuntime().halt(0) }
            while (true) {
                // Each pass sleeps Int.MAX_VALUE ms, which is 2147483647 ms or about 24.8 days. An
                // interrupt is swallowed and the loop simply sleeps again.
                runCatching { Thread.sleep(Int.MAX_VALUE.toLong()) }
            }
        }
    }

    /** 在 ensureOrDie 之外再要求 spider / parser 包名均非空，否则同样 halt。 */
    @JvmStatic
    fun requireForCrawler(context: Context) {
        // If ensureOrDie returns, verifiedKey has succeeded and cached both names, so these calls
        // normally read the cache. A name that decrypts to an empty string still fails the check
        // below.
        ensureOrDie(context)
        val spider = spiderPackage()
        val ok = spider.isNotEmpty() && parserPackage().isNotEmpty()
        if (!ok) {
            runCatching { Runtime.getRuntime().halt(0) }
            while (true) {
                runCatching { Thread.sleep(Int.MAX_VALUE.toLong()) }
            }
        }
    }

    /** 失败返回 false，不抛异常。 */
    @JvmStatic
    fun isValid(context: Context): Boolean {
        return try {
            // Any throwable, such as a failed PackageManager lookup or a native error, maps to
            // false.
            verifiedKey(context) != null
        } catch (e: Throwable) {
            false
        }
    }

    /** parser 包名，失败返回 ""（由调用方触发 halt）. */
    @JvmStatic
    fun parserPackage(): String {
        // The cached name is returned first. Without cached material, meaning no successful
        // verifiedKey yet, the result is "" and nothing is cached, so a later call can retry.
        parserPkg?.let { return it }
        val material = verifiedKeyMaterial ?: return ""
        val real = decryptString(parserPackageCipher, material) ?: return ""
        parserPkg = real
        return real
    }

    /** spider 包名，失败返回 ""（由调用方触发 halt）. */
    @JvmStatic
    fun spiderPackage(): String {
        // Follows the same path as parserPackage, using the spider ciphertext.
        spiderPkg?.let { return it }
        val material = verifiedKeyMaterial ?: return ""
        val real = decryptString(spiderPackageCipher, material) ?: return ""
        spiderPkg = real
        return real
    }

    /**
     * 读取当前签名并交给 native 验证。返回 32 字节 key material（验证失败则为 null）.
     */
    fun verifiedKey(context: Context): ByteArray? {
        // Cached material short-circuits the PackageManager and native calls. It is set only
        // below, after every check has passed, so a failed attempt leaves the caches empty and the
        // next call tries again.
        verifiedKeyMaterial?.let { return it }
        val sigs = extractSignatureBytes(context) ?: return null
        // An array left empty because every entry was null or zero-length is treated like having
        // no signatures.
        if (sigs.isEmpty()) return null
        val material = nativeVerifyAndDerive(sigs) ?: return null
        // Only 32-byte material is accepted, and decryptString uses its first 16 bytes as the AES
        // key.
        if (material.size != 32) return null
        // 拿到 material 后先尝试解密两个包名，任一失败都视为校验失败，不写入缓存
        val pkgSpider = decryptString(spiderPackageCipher, material) ?: return null
        val pkgParser = decryptString(parserPackageCipher, material) ?: return null
        // Material is published before the names. A reader on another thread that already sees it
        // may still find a name null, and then decrypts that name itself through the accessor.
        verifiedKeyMaterial = material
        spiderPkg = pkgSpider
        parserPkg = pkgParser
        return material
    }

    /**
     * 从 PackageManager 读取签名字节数组 (Signature[])，跳过 null 项和空 byte[] 项.
     */
    private fun extractSignatureBytes(context: Context): Array<ByteArray>? {
        val pm = context.packageManager
        val pkg = context.packageName
        // On API 28 and above, signingInfo is used in place of the deprecated signatures field.
        val signatures: Array<android.content.pm.Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("PackageManagerGetSignatures")
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            val signingInfo = info.signingInfo ?: return null
            // With several signers, the current signers are returned. With one signer, the
            // certificate history is returned instead, which also holds earlier certificates after
            // a key rotation, so the native side may receive more than one entry.
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
        }
        if (signatures.isNullOrEmpty()) return null
        val list = ArrayList<ByteArray>(signatures.size)
        for (signature in signatures) {
            // Null entries and empty encodings are dropped, so the returned array may be empty
            // even though signatures was not.
            val bytes = signature?.toByteArray() ?: continue
            if (bytes.isNotEmpty()) list.add(bytes)
        }
        return list.toTypedArray()
    }

    /**
     * AES-128-ECB + PKCS5Padding 解密，key = material[0..16].
     *   - key 副本用后清零
     *   - 任何失败都返回 null，不在解密层抛异常
     */
    fun decryptString(enc: ByteArray, material: ByteArray): String? {
        return try {
            // copyOf(16) takes material[0..15] as the AES-128 key, so for the 32-byte material
            // accepted by verifiedKey the upper 16 bytes play no part here.
            val key = material.copyOf(16)
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
            // doFinal strips the PKCS5 padding. A wrong key usually fails that padding check with
            // BadPaddingException, which the catch turns into null.
            val out = cipher.doFinal(enc)
            key.fill(0)  // 解密后立即清零 key 副本
            String(out, Charsets.UTF_8)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Implemented in the sigguard library. verifiedKey treats a null result, or any length other
     * than 32, as failure.
     */
    @JvmStatic
    private external fun nativeVerifyAndDerive(pkgSigs: Array<ByteArray>): ByteArray?

    /** spider 包名密文，AES-128-ECB + PKCS5Padding, key = material[0..16]. */
    private val spiderPackageCipher: ByteArray = byteArrayOf(111, -30, 71, -25, 112, 34, 63, -16, -6, 67, -126, 102, 16, -12, -119, 84, -72, 90, 101, 76, -82, -46, 117, -28, -97, -93, 56, -104, 45, -120, 121, 98)
    /** parser 包名密文，AES-128-ECB + PKCS5Padding, key = material[0..16]. */
    private val parserPackageCipher: ByteArray = byteArrayOf(111, -30, 71, -25, 112, 34, 63, -16, -6, 67, -126, 102, 16, -12, -119, 84, -103, 115, -46, 33, 1, -18, 85, 109, -125, -73, -81, 100, 17, 27, -8, 119)
}
