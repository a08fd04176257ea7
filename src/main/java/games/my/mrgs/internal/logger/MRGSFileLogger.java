package games.my.mrgs.internal.logger;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the SDK's log to files/mrgs/mrgs.log while recording is enabled (it is for test
 * devices, which the server marks with isTest).
 */
public final class MRGSFileLogger implements MRGSLogger {
    private final File file;
    private volatile boolean enabled;

    private MRGSFileLogger(File file) {
        this.file = file;
    }

    public static MRGSLogger newInstance(Context context) {
        File dir = new File(context.getFilesDir(), "mrgs");
        return new MRGSFileLogger(new File(dir, "mrgs.log"));
    }

    @Override
    public void log(int level, String tag, String message) {
        if (!enabled) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        synchronized (this) {
            file.getParentFile().mkdirs();
            try (Writer writer = new FileWriter(file, true)) {
                writer.write(time + " " + level + " " + tag + ": " + message + "\n");
            } catch (IOException ignored) {
                // A log that cannot be written is dropped.
            }
        }
    }

    @Override
    public void setSendingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
