package VelreZa;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * STAND-IN for the maker's licence runtime, which cannot be had here. It is not the real runtime:
 * it verifies nothing and accepts no key. Every check refuses, no key is decoded, transformed or
 * made, and so LicenseChecker always ends in its "no valid license" error. Only the byte helpers
 * and the node id do real work.
 */
class RuntimeLicenseBase {
    // the result that every verification step gives: refused
    private static final int REFUSED = 1;

    static byte[] getBytes(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String getString(byte[] bytes, int offset, int length) {
        try {
            return new String(bytes, offset, length, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An id for this machine: the CRC-32 of its host name, as eight hex digits.
     */
    static String LIC_GETNODEID() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "localhost";
        }
        CRC32 crc = new CRC32();
        crc.update(getBytes(host));
        return String.format("%08X", crc.getValue());
    }

    // No key transform: the bytes stay as written.
    static void transformKey(byte[] key, byte a, byte b) {
    }

    // No decoder: the key reads as empty, which the checker refuses.
    static void decodeLicenseKey(byte[] key, int offset) {
        Arrays.fill(key, (byte) 0);
    }

    // No runtime key can be made: the buffer stays empty.
    static void LIC_MAKE_RTKEY(byte[] runtimeKey, byte[] id, byte[] key) {
    }

    static int LIC_VERIFY_RTKEY(byte[] key, byte[] publicKey, int options) {
        return REFUSED;
    }

    static int LIC_CHECK_RTKEY_VERSION(byte[] key, char version) {
        return REFUSED;
    }

    static int LIC_CHECK_RTKEY_BLDDATE(byte[] key, short build) {
        return REFUSED;
    }

    static int LIC_VERSIG(byte[] license, byte[] systemId, byte[] systemKey, byte[] key) {
        return REFUSED;
    }

    static int LIC_CHECK_DTKEY_VERSION(byte[] license, char version) {
        return REFUSED;
    }

    static int LIC_CHECK_DTKEY_BLDDATE(byte[] license, short build) {
        return REFUSED;
    }

    static int LIC_CHECK_EXPIRATION(byte[] license) {
        return REFUSED;
    }

    static int LIC_DATE_TO_BUILD_NUM(byte[] license) {
        return 0;
    }

    static int LIC_DAYS_TO_EXPIRATION(byte[] license) {
        return 0;
    }

    static boolean LIC_CLASS_VALID(byte licenseClass) {
        return false;
    }

    static boolean LIC_CLASS_NOACTIVATION(byte licenseClass) {
        return false;
    }

    static boolean LIC_CLASS_SINGLECONTROL(byte licenseClass) {
        return false;
    }

    static boolean LIC_CLASS_EXPIRING(byte licenseClass) {
        return false;
    }

    static boolean LIC_CLASS_EMBEDDABLE(byte licenseClass) {
        return false;
    }
}
