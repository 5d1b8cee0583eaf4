/*
 * Computes the MD5 digest of a byte array and renders it as 32 lowercase hex characters.
 */
package app.engine.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * 用于获取一个byte数组的md5值
     * 
     * @param src 输入数据
     * @return 十六进制md5字符串，输入为空或失败时返回null
     */
    public static String md5Hex(byte[] src) {
        // Null or empty input returns null rather than a digest.
        if (null == src || src.length == 0) {
            return null;
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(src);
            return toHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String toHex(byte[] bytes) {
        StringBuffer ret = new StringBuffer(32);
        // Reads exactly 16 bytes, the MD5 digest length; shorter input throws and longer input is
        // cut off.
        for (int i = 0; i < 16; i++) {
            // >>> binds tighter than &, and the byte is sign-extended to int first, so the mask
            // keeps only the high nibble; e.g. 0xAB yields 'a' then 'b'.
            ret.append(hexDigits[bytes[i] >>> 4 & 0x0f]);
            ret.append(hexDigits[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }
}
