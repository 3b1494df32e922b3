package bg.fennevik.app.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import bg.fennevik.app.R;

/**
 * Modal upload progress: a bar for the bytes sent, then a wait for the server's answer. The
 * caller dismisses it when the answer comes.
 */
public class UploadFileDialog extends ProgressDialog {

    private UploadFileDialog(Context context) {
        super(context);
    }

    public static UploadFileDialog startDialog(Context context) {
        UploadFileDialog dialog = new UploadFileDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgressNumberFormat(null);
        dialog.setMessage(context.getString(R.string.upload_file_sending));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public void setCurrent(int current) {
        setProgress(current);
    }

    /**
     * All bytes are sent; the bar stays full while the server answers.
     */
    public void fileUploaded() {
        setProgress(getMax());
        setMessage(getContext().getString(R.string.upload_file_waiting));
    }
}
