/*
 * Walks the app from SplashActivity through StartActivity to the store list against a catalogue
 * that Catalogue serves, with two visible packs. Each screen is built from the intent the previous
 * one started, after the looper has advanced far enough for that screen to start it. The show
 * helper lays out each screen at 480x800, draws it to a PNG and prints the texts of its visible
 * TextViews. The store list is drawn only after waiting for its adapter to fill and for the
 * previews to load. The catalogue server is stopped at the end.
 */
package com.fenvelio.westickers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvelio.westickers.webapi.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start: launches the app as Android would, follows the screens it opens, writes each one as
 * a PNG under target/screens/ and prints its texts. Run it with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Catalogue.serve();
        // Cats and Dogs are both visible, with their own sort values and 3 and 4 stickers.
        Catalogue.write(Catalogue.catalogue("0",
                Catalogue.pack("cats", "Cats", "2", "1", 3),
                Catalogue.pack("dogs", "Dogs", "1", "1", 4)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        // Passes the splash's one-second delay so that it starts StartActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Activity start = Robolectric.buildActivity(StartActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        show(start);
        start.findViewById(R.id.btnStore).performClick();

        Intent next = shadowOf(start).getNextStartedActivity();
        StickerPackListActivity store = Robolectric.buildActivity(StickerPackListActivity.class, next).setup().get();
        RecyclerView list = store.findViewById(R.id.sticker_pack_list);
        // Up to 100 rounds of 100 ms until the adapter exists and holds at least one pack.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The previews load in the background once the rows know their width.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        show(store);
        Catalogue.stop();
    }

    /**
     * Screens are laid out by hand at exactly 480x800, because drawing needs a measured and
     * laid-out tree.
     */
    private static void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // Relative to the working directory, one file per activity class, rewritten on each run.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println(activity.getClass().getName() + " -> " + file + "\n" + texts);
    }

    /**
     * Depth-first in child order, skipping any view that is not VISIBLE together with its whole
     * subtree, and skipping empty texts.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  \"").append(((TextView) view).getText()).append("\"\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
