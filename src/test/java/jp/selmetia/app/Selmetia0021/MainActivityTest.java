package jp.selmetia.app.Selmetia0021;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.selmetia.app.Selmetia0021.Garbage.GameTitleFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensGameTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof GameTitleFragment);
        ImageView title = (ImageView) activity.findViewById(R.id.title_image_view);
        System.out.println("W=" + activity.mainContainer.getWidth() + " H=" + activity.mainContainer.getHeight() + " d=" + title.getDrawable() + " " + title.getWidth() + "x" + title.getHeight());
        assertNotNull(title.getDrawable());
    }
}
