/*
 * Three Robolectric checks on single screens. ReviewsActivity for room code "1" fills a
 * LinearLayout with one row per review. FullScreenImageViewer pages a PNG passed to it as bytes. A
 * push intent resolves to MyGcmListenerService, which logs the sender and the message.
 */
package com.dralara;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralara.gcm.MyGcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScreensTest extends AppTest {

    @Test
    public void reviewsScreenListsEveryReviewWithPhotos() {
        ReviewsActivity reviews = Robolectric.buildActivity(ReviewsActivity.class, new Intent().putExtra("code", "1")).setup().get();
        idle();
        LinearLayout list = reviews.findViewById(R.id.linearLayoutAllReviews);
        // The rows are children of a LinearLayout, not a ListView, so all four exist at once and
        // can be read by index.
        assertEquals(4, list.getChildCount());
        assertEquals("Riya Sharma", text(list.getChildAt(0).findViewById(R.id.tvName)));
        // The rating and its scale both show one decimal place.
        assertEquals("4.5 / 5.0", text(list.getChildAt(0).findViewById(R.id.tvRating)));
        assertEquals("Good drum kit, fair price.", text(list.getChildAt(3).findViewById(R.id.tvComment)));
        for (int i = 0; i < 4; i++) {
            assertTrue(((ImageView) list.getChildAt(i).findViewById(R.id.userImageView)).getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void fullScreenViewerPagesTheImage() throws Exception {
        // The path is relative to the working directory the tests run in.
        byte[] png = Files.readAllBytes(Paths.get("stubs/imgs/room.png"));
        FullScreenImageViewer viewer = Robolectric.buildActivity(FullScreenImageViewer.class, new Intent().putExtra("Bitmap", png)).setup().get();
        idle();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The pager reports five pages although only one image was passed.
        assertEquals(5, pager.getAdapter().getCount());
        ImageView page = (ImageView) viewer.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(320, ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pushIntentReachesTheListener() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "741852963014").putExtra("message", "Jam tonight at 8");
        ResolveInfo service = app.getPackageManager().resolveService(push, 0);
        // resolveService reads the manifest, so this checks that the listener service declares an
        // intent filter for this action within the app's package.
        assertEquals(MyGcmListenerService.class.getName(), service.serviceInfo.name);

        // startCommand(0, 1) delivers the push intent with no flags and start id 1.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("GcmListenerService").get(0).msg.contains("from 741852963014"));
        assertTrue(ShadowLog.getLogsForTag("GcmListenerService").get(0).msg.contains("Jam tonight at 8"));
    }
}
