/*
 * Supplies a random identifier that persists in a file on external storage across calls.
 * getDeviceId first requires mounted external storage and returns an empty string otherwise. It
 * then reads and decrypts the stored file, or generates a new identifier, encrypts it and writes
 * it. The AES key is the MD5 digest of the device serial, so encryption and decryption derive the
 * same key from the same serial. The class lock on getDeviceId keeps concurrent callers from
 * generating and writing at the same time.
 */
package com.zendarel.data.android.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device ID util object
 */
public class DeviceId {

    /**
     * An empty serial is replaced by a fixed text so the key derivation always has input bytes.
     */
    private static String serialNumber = Build.SERIAL;
    static {
        if (TextUtils.isEmpty(serialNumber)) {
            serialNumber = "AppDeviceId";
        }
    }

    public synchronized static String getDeviceId() {
        // Without mounted storage nothing can be read or written, so the caller gets an empty
        // string instead of an identifier.
        if (!isSdCardMounted()) {
            Log.e("deviceId", "error as sdcard not exist");
            return "";
        }
        // hasStoredDeviceId only checks that the file exists; an unreadable or undecryptable file
        // is handled inside readStoredDeviceId.
        return hasStoredDeviceId() ? readStoredDeviceId() : generateDeviceId();
    }

    private static void saveDeviceId(byte[] bytes) {
        String deviceDir = getStoragePath();
        File file = new File(deviceDir);
        // If mkdirs fails, the FileOutputStream constructor below throws, and the error is only
        // logged.
        if (!file.exists()) {
            file.mkdirs();
        }
        File deviceFile = new File(getStoragePath() + "deviceId");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(deviceFile);
            os.write(bytes);
            os.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(exception.getLocalizedMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.error(exception.getLocalizedMessage());
            }
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks into a buffer presized from the file length;
     * returns null if opening or reading fails.
     */
    private static byte[] readFile(File file) {
        byte[] bytes = null;
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream baos = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            baos = new ByteArrayOutputStream((int) file.length());
            byte[] temp = new byte[1024];
            int size = 0;
            while ((size = bufferedInputStream.read(temp, 0, temp.length)) != -1) {
                baos.write(temp, 0, size);
            }
            bytes = baos.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(exception.getLocalizedMessage());
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.error(exception.getLocalizedMessage());
            }
        }
        return bytes;
    }

    private static String readStoredDeviceId() {
        File deviceFile = new File(getStoragePath() + "deviceId");
        byte[] bytes = readFile(deviceFile);
        String deviceId = decrypt(bytes);
        // A failed read or decryption makes decrypt return an empty string, so a new identifier is
        // generated and overwrites the stored file.
        return TextUtils.isEmpty(deviceId) ? generateDeviceId() : deviceId;
    }

    private static byte[] md5(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.reset();
        md5.update(bytes);
        return md5.digest();
    }

    private static String generateDeviceId() {
        // Removing the hyphens leaves 32 lowercase hex characters, for example
        // 550e8400e29b41d4a716446655440000.
        String deviceId = UUID.randomUUID().toString().replaceAll("-", "");
        byte[] encryptedBytes = encrypt(deviceId);
        saveDeviceId(encryptedBytes);
        return deviceId;
    }

    private static String decrypt(byte[] encryptedBytes){
        String plainTextData = "";
        try {
            SecretKeySpec secretKey = new SecretKeySpec(getEncryptionKey(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is built exactly as in encrypt, one block of the cipher's block size, so the
            // two methods round-trip.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            byte[] data = cipher.doFinal(encryptedBytes);
            plainTextData = new String(data);
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(exception.getLocalizedMessage());
        }
        return plainTextData;
    }

    private static byte[] encrypt(String plainData) {
        byte[] encryptedData = null;
        try {
            SecretKeySpec secretKey = new SecretKeySpec(getEncryptionKey(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[cipher.getBlockSize()]));
            // PKCS5 padding always adds at least one byte, so a 32-byte identifier becomes 48
            // bytes of ciphertext, three 16-byte blocks.
            encryptedData = cipher.doFinal(plainData.getBytes());
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(exception.getLocalizedMessage());
        }
        return encryptedData;
    }

    private static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static boolean hasStoredDeviceId() {
        File deviceFile = new File(getStoragePath() + "deviceId");
        return deviceFile.exists();
    }

    /**
     * The path ends with a separator, so callers append the file name directly.
     */
    private static String getStoragePath() {
        StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory().toString())
          .append(File.separator)
          .append("Download/data/com.example.sdk/");
        return sb.toString();
    }

    /**
     * MD5 yields 16 bytes, which selects AES-128; if hashing fails the key is null, SecretKeySpec
     * throws, and the catch in encrypt or decrypt logs it.
     */
    private static byte[] getEncryptionKey() {
        byte[] data = null;
        try {
            data = md5(serialNumber.getBytes());
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.error(exception.getLocalizedMessage());
        }
        return data;
    }
}
