package bg.fennevik.app.api;

import android.os.AsyncTask;
import android.util.Log;

import bg.fennevik.app.helper.URLS;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Uploads one file as the multipart part "file" and reports the progress and the server's answer.
 */
public class UploadFileManagement {

    /**
     * Called on the upload's worker thread: onStart, onSetMax (file bytes), onProgress (bytes sent
     * so far), onFinishUpload once all is sent, then onResponse with the body of a 2xx answer
     * (isSuccess true) or the error text.
     */
    public interface OnUploadResponse {
        void onStart();

        void onSetMax(int max);

        void onProgress(int current);

        void onFinishUpload();

        void onResponse(boolean isSuccess, String result);
    }

    public class BackgroundUploader extends AsyncTask<Void, Void, Void> {

        private final String url;
        private final File file;
        private final String mimeType;
        private final OnUploadResponse listener;

        public BackgroundUploader(String url, File file, String mimeType, OnUploadResponse listener) {
            this.url = url;
            this.file = file;
            this.mimeType = mimeType;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            listener.onStart();
            listener.onSetMax((int) file.length());

            // The file is streamed in chunks so that each chunk written is reported as progress.
            RequestBody fileBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse(mimeType);
                }

                @Override
                public long contentLength() {
                    return file.length();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = Okio.source(file);
                    try {
                        long total = 0;
                        long read;
                        while ((read = source.read(sink.buffer(), 8192)) != -1) {
                            sink.flush();
                            total += read;
                            listener.onProgress((int) total);
                        }
                    } finally {
                        source.close();
                    }
                    listener.onFinishUpload();
                }
            };

            try {
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", file.getName(), fileBody)
                        .build();
                Request request = new Request.Builder()
                        .url(URLS.server(url))
                        .post(body)
                        .build();
                Response response = new OkHttpClient().newCall(request).execute();
                String result = response.body().string();
                listener.onResponse(response.isSuccessful(), result);
            } catch (Exception e) {
                Log.e("6666upl", "BackgroundUploader " + url, e);
                listener.onResponse(false, e.toString());
            }
            return null;
        }
    }
}
