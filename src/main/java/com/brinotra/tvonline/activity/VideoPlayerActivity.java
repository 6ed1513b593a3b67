/*
 * Ties a player screen's full-screen state to device orientation. Landscape hides the inherited
 * link selector and the full-screen button and enters immersive mode, while portrait shows them
 * again and leaves it. onCreate applies this for the starting orientation and
 * onConfigurationChanged for each later change. The full-screen button and the back key request an
 * orientation instead, and if system auto-rotate is on, the sensor takes control again after 4000
 * ms.
 */
package com.brinotra.tvonline.activity;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.brinotra.tivinet.R;

public class VideoPlayerActivity extends ViewActivity {

    private View fullScreenView;

    /**
     * True while the landscape layout is shown. The back key uses it to leave full screen instead
     * of closing the screen.
     */
    protected boolean isFullScreen = false;

    /**
     * Holds at most one pending orientation unlock, because setFullScreen clears it before
     * posting.
     */
    private final Handler orientationHandler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_player;
    }

    /**
     * Hands rotation back to the sensor, so turning the device can switch layouts through
     * onConfigurationChanged.
     */
    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void onFullScreenClick(View view) {
        setFullScreen(true);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    protected void setFullScreen(boolean fullScreen) {
        // An orientation is requested only when it differs from the current one. When it does not
        // differ, only the two views change here and isFullScreen is left as it was.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (fullScreen) {
            selectLinkLayout.setVisibility(View.GONE);
            fullScreenView.setVisibility(View.GONE);
            if (currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                isFullScreen = true;
                enterImmersiveMode();
            }
        } else {
            selectLinkLayout.setVisibility(View.VISIBLE);
            fullScreenView.setVisibility(View.VISIBLE);
            if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                isFullScreen = false;
                exitImmersiveMode();
            }
        }

        // A quick second toggle cancels the earlier unlock and restarts the 4000 ms wait. With
        // auto-rotate off, or the setting unreadable, the requested orientation stays locked.
        orientationHandler.removeCallbacksAndMessages(null);
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            orientationHandler.postDelayed(this::unlockOrientation, 4000);
        }
    }

    @Override
    public void onBackPressed() {
        if (isFullScreen) {
            setFullScreen(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation other than landscape, including undefined, gets the windowed layout.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            selectLinkLayout.setVisibility(View.GONE);
            fullScreenView.setVisibility(View.GONE);
            isFullScreen = true;
            enterImmersiveMode();
        } else {
            selectLinkLayout.setVisibility(View.VISIBLE);
            fullScreenView.setVisibility(View.VISIBLE);
            isFullScreen = false;
            exitImmersiveMode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreenView = findViewById(R.id.fullScreenView);
        fullScreenView.setOnClickListener(this::onFullScreenClick);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            selectLinkLayout.setVisibility(View.GONE);
            fullScreenView.setVisibility(View.GONE);
            isFullScreen = true;
            enterImmersiveMode();
        } else {
            selectLinkLayout.setVisibility(View.VISIBLE);
            fullScreenView.setVisibility(View.VISIBLE);
            isFullScreen = false;
            exitImmersiveMode();
        }
    }

    @Override
    protected boolean shouldShowLinkSelector() {
        return false;
    }

    @Override
    protected boolean isFullScreenAllowed() {
        return false;
    }

}
