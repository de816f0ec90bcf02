/*
 * Writes app logs as text files in a Logs folder under the app's files directory. createNewLog
 * must run first: it sets root and calls createFile, which builds the date formatters, creates the
 * folders, picks a per-day file and writes a version line and a device line. Until then file,
 * mainDir and timeFormatter2 are null, so writeLog and writeLogTimes throw inside their try blocks
 * and silently drop the text. writeLogTimes appends HTML table rows to per-id files in the same
 * folder. The clear and list methods rebuild the Logs path from root on their own instead of
 * reading mainDir.
 */
package pl.draterel.parcellogger.common;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MMLogManager {

    public static String name;

    /**
     * The app's files folder: the Logs folder under it is the one MainActivity prunes and shares.
     */
    private static File root;

    /**
     * Set only by createFile; both writeLogTimes overloads resolve their files against it.
     */
    public static File mainDir;
    private static File file;

    private static SimpleDateFormat timeFormatter, timeFormatter2;

    /******************************************************/
    /**                 CLASS CONTROLLER                 **/
    /****************************************************/


    private static void createFile() {
        // Both formatters are rebuilt on every createNewLog call and are shared by all the write
        // methods.
        timeFormatter = new SimpleDateFormat("yyyy-MM-dd");
        timeFormatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        try {
            File app = root;
            if (!app.exists()) app.mkdir();
            mainDir = new File(root, "Logs");
            if (!mainDir.exists()) mainDir.mkdir();

            String date = timeFormatter.format(new Date());
            // The name is "log_" plus the yyyy-MM-dd date of this call, so calls on the same day
            // reuse one file and a new day starts a new one.
            file = new File(mainDir, "log_" + date + ".log");

            String app_version = "1.1.0";

            writeLog("[VERSION] " + app_version);
            writeLog("[DEVICE_INFO] " + Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT + ", " + Build.DEVICE + ", " + Build.MODEL + ", " + Build.PRODUCT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void createNewLog(Context context) {
        root = context.getFilesDir();
        createFile();
    }

    public static void printLog(String text) {
    }

    /******************************************************/
    /**                  CLASS METHODS                    **/
    /****************************************************/

    public static void writeLog(String text) {
        printLog(text);
        try {
            // Append mode keeps earlier lines, and try-with-resources closes the stream after each
            // line, so each call opens the file again.
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                String time = timeFormatter2.format(System.currentTimeMillis());
                // Each line is the millisecond timestamp, four spaces, then the text.
                text = time + "    " + text + "\n";
                fos.write(text.getBytes());
                fos.flush();
            }
        } catch (Exception ignored) {
        }
    }

    public static void writeLogTimes(int id, int millis, int millis1, int millis2) {
        try {
            // The file name comes from id, so id 7 writes to log_7.log beside the daily logs, and
            // clearLogs also deletes it.
            File file = new File(mainDir, "log_" + id + ".log");
            String time = timeFormatter2.format(System.currentTimeMillis());
            String warning = "<tr><td>%s</td><td style=\"color:%s\">%d</td><td style=\"color:%s\">%d</td><td style=\"color:%s\">%d</td></tr>";
            // A value turns red only when it is strictly above 200: millis 250, 80 and 200 give
            // red, black and black.
            String text = String.format(warning, time, millis > 200 ? "red" : "black", millis, millis1 > 200 ? "red" : "black", millis1, millis2 > 200 ? "red" : "black", millis2);
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write((text + "\n").getBytes());
                fos.flush();
            }
        } catch (Exception ignored) {
        }
    }

    public static void writeLogTimes(int id, String time) {
        try {
            File file = new File(mainDir, "log_" + id + ".log");
            String date = timeFormatter2.format(System.currentTimeMillis());
            String warning = "<tr><td>%s</td><td>%s</td></tr>";
            String text = String.format(warning, date, time);
            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write((text + "\n").getBytes());
                fos.flush();
            }
        } catch (Exception ignored) {
        }
    }

    public static void clearLogsOlderThan(int days) {
        File mainDir = new File(root, "Logs/");
        if (mainDir.exists()) {
            File[] logs = mainDir.listFiles();
            if (logs == null) return;
            for (File aLog : logs) {
                long lastModified = aLog.lastModified();
                // The 24L makes the product long and avoids int overflow. For days = 7 the cutoff
                // is now minus 604,800,000 ms, and anything modified at or before it is deleted.
                // For days = 0 almost every file goes.
                if (lastModified <= System.currentTimeMillis() - days * 24L * 60 * 60 * 1000) {
                    aLog.delete();
                }
            }
        }
    }

    public static void clearLogs() {
        File mainDir = new File(root, "Logs/");
        if (mainDir.exists()) {
            File[] logs = mainDir.listFiles();
            if (logs == null) return;
            for (File log : logs) {
                log.delete();
            }
        }
    }

    /**
     * Returns null both when the folder is missing and when listing fails, so callers must check
     * for null.
     */
    public static File[] getFiles() {
        File mainDir = new File(root, "Logs/");
        if (mainDir.exists()) {
            File[] logs = mainDir.listFiles();
            if (logs == null) return null;
            return logs;
        }
        return null;
    }
}
