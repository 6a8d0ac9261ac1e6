/*
 * Contract for encrypting and decrypting stored log bytes, where null signals failure.
 */
package com.zendarel.data.android.crypto;

/**
 * 日志加解密，失败时返回null
 */
public interface Crypto {
    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
