package bg.fennevik.app;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media provider, which Robolectric does not have: a camera intent with a file:// output
 * (the app targets SDK 23) has its file scanned before the camera app gets it. The file keeps its
 * file:// URI, so the camera app writes where the app expects the photo.
 */
@Implements(MediaStore.class)
public class HostMediaStore {

    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        return Uri.fromFile(file);
    }
}
