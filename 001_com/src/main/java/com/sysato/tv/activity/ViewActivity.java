package com.sysato.tv.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.sysato.tv.activity.base.PlayerBaseActivity;
import com.sysato.tv.homepage.LauncherActivity;

/**
 * Black pass-through screen for a data URI. It always finishes in onCreate, even when no URI is
 * given.
 */
public class ViewActivity extends BaseLoadingActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View temp = new View(this);
        temp.setBackgroundColor(Color.BLACK);
        setContentView(temp);
        Uri uri = getIntent().getData();
        if (uri != null) {
            // With a player already running, the URI is handled in place. Otherwise the launcher
            // receives it as "action_url" in a new task.
            if (PlayerBaseActivity.getCurrent() != null) {
                loadWithTimeout(uri.toString());
            } else {
                Intent intent = new Intent(this, LauncherActivity.class);
                intent.putExtra("action_url", uri.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        finish();
    }
}
