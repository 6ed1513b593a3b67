/*
 * Activity base that sets the content view from the layout id its subclass returns; getLayoutId is
 * called once per onCreate, before any of the subclass's view lookups.
 */
package com.brinotra.tvonline.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that only name their layout: the content view is set from getLayoutId()
 * before a subclass's onCreate looks up its views.
 */
public abstract class BaseAdFragmentActivity extends AppCompatActivity {

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }
}
