/*
 * Subclasses give a layout id and three hooks. Because setContentView runs first, findViewById
 * works in every hook, and fields that initView sets are ready by the time initData and
 * initListener run.
 */
package com.jalbedor.baselibrary.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets the layout, then runs initView, initData and initListener, all inside onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        initView();
        initData();
        initListener();
    }

    protected abstract int getLayout();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();
}
