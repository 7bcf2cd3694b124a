package com.pelnenex.percentiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelnenex.percentiles.activities.KidsActivity;
import com.pelnenex.percentiles.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as a user sees it: SplashActivity registers a guest on the back end and opens
 * KidsActivity. Also the README's start command: it prints the screen's texts and saves a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartAppTest {

    @Test
    public void firstLaunchRegistersGuestAndOpensKids() throws Exception {
        // A fresh device with nothing stored, so SplashActivity has to register a guest.
        AppTestSupport.newDevice();
        Robolectric.buildActivity(SplashActivity.class).setup();
        KidsActivity kids = AppTestSupport.follow(KidsActivity.class);
        AppTestSupport.settle();

        assertFalse(AppTestSupport.pref("id").isEmpty());
        assertFalse(AppTestSupport.pref("token").isEmpty());
        // A guest has an id and a token but no email.
        assertEquals("", AppTestSupport.pref("email"));

        View screen = kids.getWindow().getDecorView();
        System.out.println("Showing: " + kids.getClass().getSimpleName());
        // The pager keeps all four tabs laid out; only the selected one is on screen.
        View page = kids.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
                + kids.getSupportActionBar().getSelectedNavigationIndex()).getView();
        System.out.println("Texts: " + kids.getSupportActionBar().getTitle() + " " + AppTestSupport.visibleTexts(page));
        // The bitmap has the size of the laid-out window. NATIVE graphics mode makes draw paint
        // real pixels.
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        // The folder must exist before FileOutputStream can create the file.
        new File("target/screens").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screens/start.png");
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: target/screens/start.png");
    }
}
