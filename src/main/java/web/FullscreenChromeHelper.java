/*
 * Swaps a page's full-screen video view in and out of the container when the web view's chrome
 * calls these methods. The shown view and its callback are remembered between the show and hide
 * calls, and exitFullscreen lets the screen leave full screen itself.
 */
package web;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video (its custom view) in the container in place of the normal
 * layout, full screen, until the page or exitFullscreen() hides it.
 */
public class FullscreenChromeHelper extends WebChromeClient {
    private final View nonVideoLayout;
    private final ViewGroup customViewContainer;
    private final Window window;
    private View customView;
    private CustomViewCallback customViewCallback;

    public FullscreenChromeHelper(View nonVideoLayout, ViewGroup customViewContainer, Window window) {
        this.nonVideoLayout = nonVideoLayout;
        this.customViewContainer = customViewContainer;
        this.window = window;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time: a second request is refused at once by telling its own
        // callback it is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        nonVideoLayout.setVisibility(View.GONE);
        customViewContainer.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customViewContainer.setVisibility(View.VISIBLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        customViewContainer.removeView(customView);
        customViewContainer.setVisibility(View.GONE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cleared before the callback is told, so a nested call back into this method finds no
        // view and returns early; the layout and window are already restored by then.
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    /** Leaves the page's full screen; false when it was not in it. */
    public boolean exitFullscreen() {
        if (customView == null) {
            return false;
        }
        // Goes through the same hide path, so the web view's callback is told just as when the
        // page exits full screen itself.
        onHideCustomView();
        return true;
    }
}
