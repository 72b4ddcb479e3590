/*
 * Keeps small text files in the app's external Documents directory, encrypted with Jetpack
 * Security's EncryptedFile and a master key from the Android Keystore. writeEncryptedFile and
 * readEncryptedFile use the same key alias and scheme, so a file written by one can be read back
 * by the other; deleteCacheFile removes such a file by name.
 */
package com.android.linkboost.multi;

import android.content.Context;
import android.os.Environment;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKeys;

import com.android.linkboost.multi.log.MpAccLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * 加密文件工具类
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * 删除缓存文件
     *
     * @param context 上下文
     * @param filePath 缓存文件的相对路径
     */
    public static void deleteCacheFile(Context context, String filePath) {
        try {
            // getExternalFilesDir may return null when storage is unavailable; the resulting
            // exception is caught and logged here.
            String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
            File file = new File(path, filePath);
            if (file.exists()) {
                MpAccLog.i(TAG, "delete Cache File:" + filePath);
                // The result of delete is ignored.
                file.delete();
            }
        } catch (Exception e) {
            MpAccLog.e(TAG, e.getMessage());
        }
    }

    /**
     * 保存加密内容到文件
     *
     * @param context 上下文
     * @param filePath 文件相对路径
     * @param text 要加密保存的文本内容
     */
    public static void writeEncryptedFile(Context context, String filePath, String text) throws GeneralSecurityException, IOException {

        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        File file = new File(path, filePath);

        // 删除可能存在的旧文件
        if (file.exists()) {
            // Needed because EncryptedFile.openFileOutput refuses to write over a file that
            // already exists.
            file.delete();
        }

        // Creates the AES-256-GCM master key on first use and reuses the same alias afterwards.
        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        EncryptedFile encryptedFile = new EncryptedFile.Builder(
                file,
                context,
                masterKeyAlias,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                .build();
        byte[] fileContent = text.getBytes(StandardCharsets.UTF_8);
        OutputStream outputStream = encryptedFile.openFileOutput();
        outputStream.write(fileContent);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * 从加密文件中读取内容
     *
     * @param context 上下文
     * @param filePath 文件相对路径
     * @return 解密后的文本内容
     */
    public static String readEncryptedFile(Context context, String filePath) throws GeneralSecurityException, IOException {

        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        File file = new File(path, filePath);

        // A missing file gives an empty string instead of an exception.
        if (!file.exists()) {
            MpAccLog.w(TAG, filePath + "does not exist");
            return "";
        }

        EncryptedFile encryptedFile = new EncryptedFile.Builder(
                file,
                context,
                masterKeyAlias,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                .build();

        InputStream inputStream = encryptedFile.openFileInput();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nextByte;
        // Reads one byte at a time into memory until end of stream.
        while ((nextByte = inputStream.read()) != -1) {
            buffer.write(nextByte);
        }
        inputStream.close();
        buffer.close();
        // Decodes with the platform default charset, which is UTF-8 on Android and so matches the
        // writer.
        return buffer.toString();
    }
}
