/*
 * Starts MainActivity on a fixed 360x640dp xhdpi screen and waits until the selected tab's list
 * has rows. It prints the tab title and each visible article title, then writes the whole window
 * to a PNG file.
 */
package com.obnomex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.aposta.livesport.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (`mvn -q test -Dtest=Start`): starts the app, with the stand-in server that
 * AppTest starts, as a device would; prints the selected tab and its list, and saves the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        RecyclerView list = activity.findViewById(R.id.second_section_container).findViewById(R.id.section_content_recycler_view);
        // Waits until the list has child views, so the loop below has rows to print.
        idleUntil(() -> list.getChildCount() > 0);

        System.out.println("Selected tab: " + bar.getMenu().findItem(bar.getSelectedItemId()).getTitle());
        // getChildCount counts only the rows laid out on screen, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + text(list.getChildAt(i), R.id.article_title));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view; at xhdpi (scale 2) the 360dp width gives 720 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing produces real pixels only because the class runs in NATIVE graphics mode.
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; PNG is lossless, so the quality of 100 is
        // ignored.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
