/*
 * Contract for anything that can report an image's bounds as a Rect.
 */
package bg.fennevik.app.image_zoom_crop.photoview;

import android.graphics.Rect;

public interface IGetImageBounds {
    Rect getImageBounds();
}
