package bg.fennevik.app.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Device and file helpers for the photo screens.
 */
public class Tools {

    public static boolean isBuildOver(int api) {
        return Build.VERSION.SDK_INT > api;
    }

    /**
     * A file path for a picked picture. The picture (a content URI from the document picker when
     * isOverJellyBean, else from the older content picker, or a file URI) is copied through the
     * ContentResolver to gallery.jpg in the temp folder, so the caller may delete the result
     * without touching the user's original. Null when the content cannot be read.
     */
    public static String getImagePath(Context context, Uri uri, boolean isOverJellyBean) {
        File f = new File(getTempFolderPath(), "gallery.jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(f);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return f.getAbsolutePath();
        } catch (Exception e) {
            Log.e("6666tools", "getImagePath " + uri, e);
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("6666tools", "Exception ", e);
            }
        }
    }

    /**
     * A folder on external storage, created when missing, that other apps such as the camera can
     * write to.
     */
    public static String getTempFolderPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Fennevik/temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
