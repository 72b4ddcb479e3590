/*
 * Derives a persistent device identifier and hands it to TVUEngine.generatePeerId. The stored
 * value in .serial is reused only when it is non-empty, not "unknown", and a serial.source file
 * exists. Otherwise a new id is built from ANDROID_ID, or a random UUID, plus the process name.
 * The new id is written to both files, so a later run takes the reuse branch.
 */
package app.vpn.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.gardario.android.anywhere.routerlite.TVUEngine;
import com.gardario.android.anywhere.routerlite.Utils.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;

public final class DeviceIdUtil {

    public static void initPeerId(Context context) {
        // Stays null when no running process matches this pid. String concatenation then appends
        // the text "null".
        String processName = null;
        int pid = Process.myPid();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                processName = processInfo.processName;
                break;
            }
        }

        String externalAppDataPath = StorageUtil.getExternalAppDataPath();
        String serialFilePath = externalAppDataPath + "/.serial";
        // 从 .serial 中读取
        StringBuilder serialContent = new StringBuilder();
        File sourceFile = new File(serialFilePath);
        if (sourceFile.exists() && sourceFile.canRead()) {
            FileInputStream fis = null;
            BufferedReader reader = null;
            try {
                fis = new FileInputStream(sourceFile);
                reader = new BufferedReader(new FileReader(sourceFile));
                String tempString;
                // Lines are joined without separators, so the single line written by println reads
                // back without its terminator.
                while ((tempString = reader.readLine()) != null) {
                    serialContent.append(tempString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                    if (fis != null)
                        fis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        String source = serialContent.toString();
        String filePath = externalAppDataPath + "/serial.source";
        boolean sourceFileExist = false;
        try {
            sourceFileExist = new File(filePath).exists();
        } catch (Exception e) {
            // ignore
        }
        // Any one failed check regenerates the id. An existing .serial alone is not enough without
        // serial.source.
        if (TextUtils.isEmpty(source) || "unknown".equals(source) || !sourceFileExist) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // For example, ANDROID_ID "abc" in process "app.vpn" gives "abcAndroid-idapp.vpn".
            String deviceId = id + "Android-id" + processName;
            if (TextUtils.isEmpty(id)) {
                // A random UUID differs on every regeneration, so the id stays stable only while
                // both files persist.
                deviceId = UUID.randomUUID().toString() + "uuid" + processName;
            }
            PrintStream out = null;
            try {
                // Autoflush is on, so println writes the id through to .serial.
                out = new PrintStream(new FileOutputStream(serialFilePath), true);
                out.println(deviceId);
                // Creates serial.source, which the reuse check at the top requires.
                writeFileContent(StorageUtil.getExternalAppDataPath(), "serial.source", deviceId);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            TVUEngine.getInstance().generatePeerId(deviceId);
        } else {
            TVUEngine.getInstance().generatePeerId(source);
        }
    }


    public static void writeFileContent(String path, String fileName, String content) {
        File file = new File(path, fileName);
        try {
            if (!file.exists()) {
                // If the file cannot be created, the error is logged and nothing is written.
                if (!file.createNewFile()) {
                    LogUtil.error("a", "TVUWriteFileContent: create new file failed!");
                    return;
                }
            }
            // append is false, so any previous content is replaced. getBytes uses the platform
            // default charset.
            FileOutputStream out = new FileOutputStream(file, false);
            out.write(content.getBytes());
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
