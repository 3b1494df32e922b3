package bg.fennevik.app.view.menu;

/**
 * Taps on the attachment menu's buttons.
 */
public interface OnMenuButtonsListener {
    void onCameraClicked();

    void onFileClicked();

    void onGalleryClicked();

    void onLocationClicked();

    void onContactClicked();

    void onVideoClicked();

    void onAudioClicked();
}
