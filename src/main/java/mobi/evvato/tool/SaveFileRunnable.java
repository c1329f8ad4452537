package mobi.evvato.tool;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.evvato.App;

/**
 * Downloads a URL into a public directory (e.g. Environment.DIRECTORY_MOVIES) under the given file name.
 * Run it on a background thread (App.tm.exec).
 */
public class SaveFileRunnable implements Runnable {

    public interface OnSavedListener {
        void onSaved(File file);
    }

    private final String url;
    private final String fileName;
    private final String envDir;
    private final OnSavedListener listener;

    public SaveFileRunnable(String url, String fileName, String envDir, OnSavedListener listener) {
        this.url = url;
        this.fileName = fileName;
        this.envDir = envDir;
        this.listener = listener;
    }

    @Override
    public void run() {
        File dir = Environment.getExternalStoragePublicDirectory(envDir);
        File file = new File(dir, fileName);
        File part = new File(dir, fileName + ".part");
        HttpURLConnection connection = null;
        try {
            if (!dir.exists())
                dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(file))
                throw new IOException("cannot rename " + part + " to " + file);
            App.log("saved " + url + " to " + file.getPath());
            if (listener != null)
                listener.onSaved(file);
        } catch (Exception e) {
            App.track(e);
            part.delete();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
