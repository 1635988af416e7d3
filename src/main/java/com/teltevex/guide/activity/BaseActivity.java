/*
 * Base for this app's activities: onCreate has the subclass bind its views through initViews, then
 * locks the screen to portrait and applies immersive window styling through WindowUtils.
 */
package com.teltevex.guide.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.WindowUtils;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // 锁定竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowUtils.applyImmersive(this);
    }

    public abstract void initViews();
}
