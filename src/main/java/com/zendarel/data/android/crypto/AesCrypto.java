/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. The 16-byte key is
 * the MD5 digest of a key string. That string is cached in the encryptKey field or loaded from the
 * SDK preferences. On first use it is instead derived from appId, channel and Build.SERIAL and
 * then saved, so later runs on the same device reuse it. Both encrypt and decrypt log a failure
 * and return null instead of throwing.
 */
package com.zendarel.data.android.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.zendarel.data.android.config.SdkConfig;
import com.zendarel.data.android.tracker.Prefs;
import com.zendarel.data.android.util.Logger;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCrypto implements Crypto {
    private final Context context;
    /**
     * Key string cached after its first lookup; generateKey also writes this field as a side
     * effect.
     */
    private String encryptKey;

    AesCrypto(Context context) {
        this.context = context;
    }

    /**
     * 获取用于AES加解密的key
     */
    private byte[] getKeyBytes() {
        //1.从内存中取encryptKey，如果取不到
        if (TextUtils.isEmpty(encryptKey)) {
            //2.从偏好设置中去取encryptKey
            SharedPreferences sp = Prefs.getPrefs(context);
            // An empty result means no key was saved yet, and the code falls through to generating
            // one.
            encryptKey = sp.getString("encryptKey", "");
            //3.如果从偏好设置中也取不到，那就需要生成encryptKey，并保存到偏好设置
            if (TextUtils.isEmpty(encryptKey)) {
                encryptKey = generateKey();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("encryptKey", encryptKey);
                // apply writes the preference asynchronously; the field already holds the key, so
                // nothing here waits for the write.
                editor.apply();
            }
        }
        // MD5 always yields 16 bytes, so the AES key is 128-bit whatever the string's length;
        // getBytes uses the platform default charset.
        return md5(encryptKey.getBytes());
    }

    /**
     * 根据appId，渠道号和设备SN码生成AES加密用的key。
     */
    private String generateKey() {
        //1.获取appId
        String appId = SdkConfig.getInstance().getAppId();
        //2.获取channel
        String channel = SdkConfig.getInstance().getChannel();
        //3.获取android设备的SN码
        String serial = Build.SERIAL;

        //4.appId,channel和设备SN码拼接起来
        String originKey = new StringBuilder(appId).append(channel).append(serial).toString();
        StringBuilder middleKey = new StringBuilder();

        //5.对拼接后的字符串进行遍历
        if (!TextUtils.isEmpty(originKey)) {
            for (int i = 0; i < originKey.length(); i++) {
                char ch = originKey.charAt(i);
                // Each nonzero digit d becomes 10 - d and zero stays zero, so 3 becomes 7 and 9
                // becomes 1, while non-digits pass through unchanged.
                if (Character.isDigit(ch)) {
                    if (Integer.parseInt(Character.toString(ch)) == 0) {
                        middleKey.append(0);
                    } else {
                        middleKey.append(10 - Integer.parseInt(Character.toString(ch)));
                    }
                } else {
                    middleKey.append(ch);
                }
            }
            encryptKey = middleKey.toString();
            StringBuilder strBuilder = new StringBuilder(encryptKey);
            // The mapped string is followed by its reverse, so "a37" maps to "a73" and ends as
            // "a73" + "37a" = "a7337a".
            encryptKey += strBuilder.reverse();
        }

        // If the concatenation is empty, the field comes back unchanged, which at this call point
        // is the empty preference value.
        return encryptKey;
    }


    /**
     * 使用md5给原始的key加密
     */
    private byte[] md5(byte[] key) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(key);
            return messageDigest.digest();
        } catch (Throwable throwable) {
            // rethrow passes a checked exception such as NoSuchAlgorithmException up unchanged
            // without declaring it.
            throw rethrow(throwable);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) {
        try {
            SecretKeySpec key = new SecretKeySpec(getKeyBytes(), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The IV is all zero bytes, one block long (16 for AES); decrypt builds the same IV,
            // so ciphertext decrypts only with the same key string.
            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParams = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(e.getLocalizedMessage());
        }

        return null;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        try {
            SecretKeySpec key = new SecretKeySpec(getKeyBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParams = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, key, ivParams);

            // A wrong key or damaged input makes doFinal throw, typically BadPaddingException,
            // which lands in the catch and yields null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 不声明受检异常地重新抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw rethrow(...) so the compiler sees
        // that path end.
        throw (T) thrown;
    }

}
