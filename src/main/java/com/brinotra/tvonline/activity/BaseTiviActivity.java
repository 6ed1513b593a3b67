/*
 * Activity base for the player screens that keeps four view fields in step with the current layout
 * and hides the system bars. onContentChanged refreshes the fields after every setContentView, and
 * every regain of window focus asks for immersive mode again unless a subclass makes
 * isFullScreenAllowed return false.
 */
package com.brinotra.tvonline.activity;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brinotra.tivinet.R;

/**
 * Base of the player screens: immersive full screen, kept while the window has focus when the
 * screen allows it, and the player's option, menu, info and link-switch views of its layout.
 */
public class BaseTiviActivity extends AppCompatActivity {

    protected View optionView;

    protected View menuView;

    protected View infoView;

    protected View switchLinkView;

    @Override
    public void onContentChanged() {
        // Runs after each setContentView, so the fields always match the latest layout; an id
        // missing from that layout leaves its field null.
        super.onContentChanged();
        optionView = findViewById(R.id.optionView);
        menuView = findViewById(R.id.menuView);
        infoView = findViewById(R.id.infoView);
        switchLinkView = findViewById(R.id.switchLinkView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && isFullScreenAllowed()) {
            enterImmersiveMode();
        }
    }

    /** Whether the screen stays full screen whatever its orientation. */
    protected boolean isFullScreenAllowed() {
        return true;
    }

    protected void enterImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    protected void exitImmersiveMode() {
        // Brings the bars back, but the next focus gain hides them again while isFullScreenAllowed
        // returns true.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
