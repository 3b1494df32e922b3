/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the maps library needs the Play
 * services app, and its tiles come from Google's servers). The map keeps its camera, UiSettings,
 * listeners, markers and circles and draws them into its view (SupportMapFragment's view) on a
 * plain background, placed by the Web Mercator projection of the camera:
 * - each marker is a view of its icon (a plain red shape with the title when it has none), whose
 *   tag is the Marker and whose content description is the title; a click on it is a tap on the
 *   marker: the marker click listener, and unless that consumes it, the info window and a camera
 *   move to the marker, as a map does;
 * - the info window comes from the adapter (getInfoWindow, else getInfoContents in a white frame,
 *   else the title and snippet) and, as on a device, is shown as a picture of that view; its
 *   content description holds the texts of that view, and a click on it is a tap on the info
 *   window (the info window click listener);
 * - camera changes reach the camera listeners on the main looper, as a map reports them after
 *   drawing: move started, move, idle, then the older change listener; an animation that another
 *   camera change interrupts is reported cancelled.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationButtonClickListener {

        boolean onMyLocationButtonClick();
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {

        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {

        void onCameraMoveCanceled();
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    /** The reason given to OnCameraMoveStartedListener for a move the app asked for. */
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    /** How long the camera takes to bring a tapped marker to the middle. */
    private static final int MARKER_TAP_MS = 250;
    private static final int BACKGROUND_COLOR = 0xFFDDE8D0;
    private static final int MARKER_COLOR = 0xFFC62828;
    /** The earth's circumference at the equator in metres. */
    private static final double EARTH_METRES = 40075016.686;

    private final FrameLayout view;
    private final Context context;
    private final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This map never reads these settings and handles no drag or pinch, so no gesture moves the
     * camera, unlike the library's map.
     */
    private final UiSettings uiSettings = new UiSettings();
    /** Ordered by zIndex, as their views are drawn. */
    private final List<MapMarker> markers = new ArrayList<>();
    private final List<MapCircle> circles = new ArrayList<>();
    private final View circleLayer;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveCanceledListener cameraMoveCanceledListener;
    private MapMarker infoWindowMarker;
    private View infoWindow;
    private Runnable animation;
    private CancelableCallback animationCallback;

    GoogleMap(FrameLayout view) {
        this.view = view;
        context = view.getContext();
        density = context.getResources().getDisplayMetrics().density;
        view.setBackgroundColor(BACKGROUND_COLOR);
        circleLayer = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                for (MapCircle circle : circles)
                    circle.draw(canvas);
            }
        };
        view.addView(circleLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                redraw();
            }
        });
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only the flag is stored: no location dot or my-location button is drawn, so the button
        // listener is never called, unlike the library, which shows both and throws
        // SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        cameraMoveCanceledListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        camera = update.applyTo(camera);
        redraw();
        handler.post(new Runnable() {
            @Override
            public void run() {
                moveStarted();
                moved();
            }
        });
    }

    /**
     * A durationMs of zero or less is not rejected here, and the change lands at the next loop,
     * whereas the library throws IllegalArgumentException for it.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition to = update.applyTo(camera);
        handler.post(new Runnable() {
            @Override
            public void run() {
                moveStarted();
            }
        });
        // The camera jumps to the target once the duration has passed, with a single onCameraMove,
        // whereas the library moves it in steps and calls onCameraMove at each.
        animation = new Runnable() {
            @Override
            public void run() {
                animation = null;
                animationCallback = null;
                camera = to;
                redraw();
                moved();
                if (callback != null)
                    callback.onFinish();
            }
        };
        animationCallback = callback;
        handler.postDelayed(animation, durationMs);
    }

    private void cancelAnimation() {
        if (animation == null)
            return;
        handler.removeCallbacks(animation);
        animation = null;
        final CancelableCallback callback = animationCallback;
        animationCallback = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveCanceledListener != null)
                    cameraMoveCanceledListener.onCameraMoveCanceled();
                if (callback != null)
                    callback.onCancel();
            }
        });
    }

    private void moveStarted() {
        if (cameraMoveStartedListener != null)
            cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
    }

    private void moved() {
        if (cameraMoveListener != null)
            cameraMoveListener.onCameraMove();
        if (cameraIdleListener != null)
            cameraIdleListener.onCameraIdle();
        if (cameraChangeListener != null)
            cameraChangeListener.onCameraChange(camera);
    }

    public Marker addMarker(MarkerOptions options) {
        MapMarker marker = new MapMarker(options);
        int index = marker.insertInto(markers);
        // the circle layer is the first child
        view.addView(marker.markerView, index + 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        marker.place();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        MapCircle circle = new MapCircle(options);
        circles.add(circle);
        circleLayer.invalidate();
        return circle;
    }

    /** Removes every marker, info window and circle; the camera and listeners stay. */
    public void clear() {
        closeInfoWindow();
        for (MapMarker marker : markers)
            view.removeView(marker.markerView);
        markers.clear();
        circles.clear();
        circleLayer.invalidate();
    }

    private void tapMarker(MapMarker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker))
            return;
        showInfoWindow(marker);
        animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN), MARKER_TAP_MS, null);
    }

    private void showInfoWindow(final MapMarker marker) {
        if (!markers.contains(marker))
            return;
        closeInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null)
                contents = defaultContents(marker);
            // a marker without a title and without an adapter's view has no info window
            if (contents == null)
                return;
            FrameLayout frame = new FrameLayout(context);
            frame.setBackgroundColor(Color.WHITE);
            int padding = Math.round(8 * density);
            frame.setPadding(padding, padding, padding, padding);
            frame.addView(contents);
            window = frame;
        }
        ImageView picture = new ImageView(context);
        picture.setImageBitmap(picture(window));
        picture.setContentDescription(texts(window, new StringBuilder()));
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null)
                    infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        infoWindowMarker = marker;
        infoWindow = picture;
        view.addView(picture, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    /**
     * Only called from this class, when another window opens, a marker hides its window or is
     * removed, or clear runs; a tap on the empty map leaves the window open, whereas the library's
     * map closes it.
     */
    private void closeInfoWindow() {
        if (infoWindow == null)
            return;
        view.removeView(infoWindow);
        infoWindow = null;
        infoWindowMarker = null;
    }

    private View defaultContents(Marker marker) {
        if (marker.getTitle() == null)
            return null;
        LinearLayout contents = new LinearLayout(context);
        contents.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(marker.getTitle());
        contents.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(context);
            snippet.setTextColor(Color.DKGRAY);
            snippet.setText(marker.getSnippet());
            contents.addView(snippet);
        }
        return contents;
    }

    private static Bitmap picture(View window) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        window.measure(unspecified, unspecified);
        int width = Math.max(1, window.getMeasuredWidth());
        int height = Math.max(1, window.getMeasuredHeight());
        window.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String texts(View view, StringBuilder into) {
        if (view.getVisibility() != View.VISIBLE)
            return into.toString();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            if (into.length() > 0)
                into.append('\n');
            into.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                texts(group.getChildAt(i), into);
        }
        return into.toString();
    }

    private void redraw() {
        for (MapMarker marker : markers)
            marker.place();
        if (infoWindow != null)
            placeInfoWindow();
        circleLayer.invalidate();
    }

    /** Centred above the marker's view. */
    private void placeInfoWindow() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        infoWindow.measure(unspecified, unspecified);
        View marker = infoWindowMarker.markerView;
        // The window is always centred on the top of the marker's view; the library places it at
        // the marker's info window anchor, which is the top centre only by default.
        infoWindow.setTranslationX(marker.getTranslationX() + (marker.getMeasuredWidth() - infoWindow.getMeasuredWidth()) / 2f);
        infoWindow.setTranslationY(marker.getTranslationY() - infoWindow.getMeasuredHeight());
    }

    /** The size in pixels of the whole Web Mercator world at the camera's zoom. */
    private double worldPixels() {
        return 256 * density * Math.pow(2, camera.zoom);
    }

    private PointF toScreen(LatLng point) {
        double world = worldPixels();
        return new PointF(
                (float) ((mercatorX(point.longitude) - mercatorX(camera.target.longitude)) * world + view.getWidth() / 2f),
                (float) ((mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * world + view.getHeight() / 2f));
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.min(Math.max(Math.sin(Math.toRadians(latitude)), -0.9999), 0.9999);
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private final class MapMarker extends Marker {

        final View markerView;

        MapMarker(MarkerOptions options) {
            super(options);
            Bitmap icon = getIconBitmap();
            if (icon != null) {
                ImageView image = new ImageView(context);
                image.setImageBitmap(icon);
                markerView = image;
            } else {
                TextView shape = new TextView(context);
                int size = Math.round(20 * density);
                shape.setMinWidth(size);
                shape.setMinHeight(size);
                shape.setGravity(Gravity.CENTER);
                shape.setBackgroundColor(MARKER_COLOR);
                shape.setTextColor(Color.WHITE);
                shape.setText(title);
                markerView = shape;
            }
            markerView.setTag(this);
            markerView.setContentDescription(title);
            markerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tapMarker(MapMarker.this);
                }
            });
        }

        /** Adds this marker after those with the same or a lower zIndex and returns its index. */
        int insertInto(List<MapMarker> list) {
            int index = 0;
            while (index < list.size() && list.get(index).zIndex <= zIndex)
                index++;
            list.add(index, this);
            return index;
        }

        /** Puts the anchor of the view on the marker's position. */
        void place() {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            markerView.measure(unspecified, unspecified);
            PointF point = toScreen(position);
            markerView.setTranslationX(point.x - anchorU * markerView.getMeasuredWidth());
            markerView.setTranslationY(point.y - anchorV * markerView.getMeasuredHeight());
        }

        @Override
        public void showInfoWindow() {
            GoogleMap.this.showInfoWindow(this);
        }

        @Override
        public void hideInfoWindow() {
            if (infoWindowMarker == this)
                closeInfoWindow();
        }

        @Override
        public boolean isInfoWindowShown() {
            return infoWindowMarker == this;
        }

        @Override
        public void remove() {
            hideInfoWindow();
            if (markers.remove(this))
                view.removeView(markerView);
        }
    }

    private final class MapCircle extends Circle {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapCircle(CircleOptions options) {
            super(options);
        }

        @Override
        protected void changed() {
            circleLayer.invalidate();
        }

        void draw(Canvas canvas) {
            if (!visible || center == null)
                return;
            PointF point = toScreen(center);
            float pixels = (float) (radius * worldPixels() / (EARTH_METRES * Math.cos(Math.toRadians(center.latitude))));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawCircle(point.x, point.y, pixels, paint);
            if (strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                // The stroke is always black here, where the library draws it in the circle's
                // stroke colour.
                paint.setColor(Color.BLACK);
                canvas.drawCircle(point.x, point.y, pixels, paint);
            }
        }
    }
}
