package bg.fennevik.app.view.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bg.fennevik.app.R;
import bg.fennevik.app.utils.AnimUtils;

/**
 * Puts the attachment menu (view_attach_menu) into a container of the activity's layout, hidden,
 * and fades it in and out. Its buttons go to the OnMenuButtonsListener; the end of each fade goes
 * to the OnMenuManageListener, also when the fade is cut short.
 */
public class MenuManager {

    private static final int FADE_MS = 200;

    private View menuView;
    private OnMenuManageListener manageListener;

    /**
     * Replaces whatever the container holds, so a second call on the same container leaves one
     * menu.
     */
    public void setMenuLayout(Activity activity, int containerViewId, OnMenuManageListener onMenuManageListener, final OnMenuButtonsListener onMenuButtonsListener) {
        manageListener = onMenuManageListener;
        ViewGroup container = (ViewGroup) activity.findViewById(containerViewId);
        container.removeAllViews();
        menuView = LayoutInflater.from(activity).inflate(R.layout.view_attach_menu, container, false);
        menuView.setVisibility(View.GONE);
        container.addView(menuView);

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btnMenuCamera) {
                    onMenuButtonsListener.onCameraClicked();
                } else if (id == R.id.btnMenuGallery) {
                    onMenuButtonsListener.onGalleryClicked();
                } else if (id == R.id.btnMenuLocation) {
                    onMenuButtonsListener.onLocationClicked();
                } else if (id == R.id.btnMenuFile) {
                    onMenuButtonsListener.onFileClicked();
                } else if (id == R.id.btnMenuContact) {
                    onMenuButtonsListener.onContactClicked();
                } else if (id == R.id.btnMenuVideo) {
                    onMenuButtonsListener.onVideoClicked();
                } else if (id == R.id.btnMenuAudio) {
                    onMenuButtonsListener.onAudioClicked();
                }
            }
        };
        menuView.findViewById(R.id.btnMenuCamera).setOnClickListener(buttonListener);
        menuView.findViewById(R.id.btnMenuGallery).setOnClickListener(buttonListener);
        menuView.findViewById(R.id.btnMenuLocation).setOnClickListener(buttonListener);
        menuView.findViewById(R.id.btnMenuFile).setOnClickListener(buttonListener);
        menuView.findViewById(R.id.btnMenuContact).setOnClickListener(buttonListener);
        menuView.findViewById(R.id.btnMenuVideo).setOnClickListener(buttonListener);
        menuView.findViewById(R.id.btnMenuAudio).setOnClickListener(buttonListener);
    }

    /**
     * The menu shows in its container, wherever the layout puts that; anchor is the view that
     * asked for it.
     */
    public void openMenu(View anchor) {
        menuView.setVisibility(View.VISIBLE);
        AnimUtils.fade(menuView, 0f, 1f, FADE_MS, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                manageListener.onMenuOpened();
            }
        });
    }

    public void closeMenu() {
        AnimUtils.fade(menuView, 1f, 0f, FADE_MS, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                menuView.setVisibility(View.GONE);
                manageListener.onMenuClosed();
            }
        });
    }
}
