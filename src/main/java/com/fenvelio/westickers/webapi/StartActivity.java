/*
 * Start screen with two buttons, each opening one list activity through a plain explicit intent
 * with no extras, while this screen stays on the back stack.
 */
package com.fenvelio.westickers.webapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenvelio.westickers.BaseActivity;
import com.fenvelio.westickers.R;
import com.fenvelio.westickers.StickerMyPackListActivity;
import com.fenvelio.westickers.StickerPackListActivity;

/**
 * The start screen: opens the sticker store or the user's own packs.
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain btnStore and btnMyPacks, or findViewById returns null and
        // setting the listeners throws.
        setContentView(R.layout.activity_start);

        findViewById(R.id.btnStore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, StickerPackListActivity.class));
            }
        });
        findViewById(R.id.btnMyPacks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(StartActivity.this, StickerMyPackListActivity.class));
            }
        });
    }
}
