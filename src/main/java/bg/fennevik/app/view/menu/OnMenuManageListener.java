package bg.fennevik.app.view.menu;

/**
 * The end of the menu's open and close animations; each openMenu and closeMenu is followed by
 * exactly one of these.
 */
public interface OnMenuManageListener {
    void onMenuOpened();

    void onMenuClosed();
}
