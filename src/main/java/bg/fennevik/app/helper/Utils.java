package bg.fennevik.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import bg.fennevik.app.R;

/**
 * Small picture, size and list-screen helpers.
 */
public class Utils {

    /**
     * Decodes the file at the largest power-of-two reduction that still keeps both sides at least
     * reqWidth x reqHeight; null when the file cannot be decoded.
     */
    public static Bitmap sampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Ends a list screen's loading after a failed or unreadable reply: the spinner goes, the rows
     * the list's adapter holds show again and the label says the request failed.
     */
    public static void showFailed(RecyclerView recyclerView, ProgressBar progressbar, TextView tv) {
        recyclerView.getAdapter().notifyDataSetChanged();
        progressbar.setVisibility(View.GONE);
        tv.setText(tv.getResources().getString(R.string.error));
        tv.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
    }
}
