package com.fenvelio.westickers;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens, giving them the AppCompat action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
