package pl.com.norveno.android.libs.commons.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the stack trace of the app's last crash in its files, for the crash report dialog.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final String REPORT_FILE = "crash_report.txt";

    private final File report;
    private final Thread.UncaughtExceptionHandler next;

    private CrashReporter(Context context, Thread.UncaughtExceptionHandler next) {
        this.report = new File(context.getFilesDir(), REPORT_FILE);
        this.next = next;
    }

    /**
     * Records crashes from now on, then lets the previous handler end the app.
     */
    public static void install(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(context.getApplicationContext(),
                Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        try {
            Files.write(report.toPath(), ("Thread: " + thread.getName() + "\n" + trace).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // nothing more can be done while crashing
        }
        if (next != null) {
            next.uncaughtException(thread, error);
        }
    }

    /**
     * The last crash's report, or null.
     */
    public static String readReport(Context context) {
        File file = new File(context.getFilesDir(), REPORT_FILE);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void deleteReport(Context context) {
        new File(context.getFilesDir(), REPORT_FILE).delete();
    }
}
