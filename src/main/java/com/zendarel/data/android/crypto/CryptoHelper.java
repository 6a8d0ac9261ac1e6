/*
 * Public Crypto that passes each call to an AesCrypto built from the given context, so callers
 * outside the package never touch AesCrypto directly.
 */
package com.zendarel.data.android.crypto;

import android.content.Context;

/**
 * 对包外公开的加解密入口，交给AesCrypto处理
 */
public class CryptoHelper implements Crypto {
    private final Crypto crypto;

    public CryptoHelper(Context context) {
        crypto = new AesCrypto(context);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        return crypto.encrypt(data);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return crypto.decrypt(data);
    }
}
