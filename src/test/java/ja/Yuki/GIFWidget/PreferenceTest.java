/*
 * Tests the configuration activity under Robolectric. The tests cover its layout on opening and
 * the background scan that lists GIF files on emulated external storage. They also cover rescans
 * from a pull gesture or a permission reply, binding the tapped file to the widget id, and the
 * navigation drawer. Files are written before the activity opens, and every scan is awaited
 * through scanned before the list is read.
 */
package ja.Yuki.GIFWidget;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import static android.os.Looper.getMainLooper;
import static android.support.v4.view.GravityCompat.START;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes size zero bytes, creating parent folders, because the scan only looks at the file's
     * name, length and modification time.
     */
    private File put(String name, int size) throws Exception
    {
        // Paths with slashes put the file in subfolders of storage.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), new byte[size]).toFile();
    }

    /**
     * A null widgetId leaves the extra out, as when the app is started from the launcher. setup()
     * takes the activity through create, start and resume.
     */
    private Preference open(Integer widgetId)
    {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, Preference.class);
        if(widgetId != null)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(Preference.class, intent).setup().get();
    }

    // The scan runs on AsyncTask's serial executor: what is queued after it runs once it has ended.
    private List<String> scanned(Preference preference) throws Exception
    {
        FutureTask<Void> after = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        // Blocks until the empty task, queued after the scan, has run.
        after.get();
        // Delivers the scan's results to the list on the main thread.
        shadowOf(getMainLooper()).idle();
        ListView list = preference.findViewById(R.id.listView);
        List<String> names = new ArrayList<String>();
        // Skips the header at 0 and the footer at count - 1. The names are then sorted, so the
        // asserts don't depend on the scan's order.
        for(int i = 1; i < list.getCount() - 1; i++)
            names.add(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.textName)).getText().toString());
        Collections.sort(names);
        return names;
    }

    // Robolectric draws no frames: the screen's frames for a second, which move the drawer.
    private void showFrames(Preference preference)
    {
        View decor = preference.getWindow().getDecorView();
        // The canvas matches the decor's size so a whole frame can be drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Each of 60 steps advances the looper 16 ms and draws once, letting the drawer animation
        // run for 960 ms.
        for(int i = 0; i < 60; i++)
        {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    @Test
    public void opensWithActionBarListAndSpinnerAndAsksPermission() throws Exception
    {
        // The first scan waits behind this task, so the spinner is seen before it ends.
        CountDownLatch hold = new CountDownLatch(1);
        // Because the executor is serial, this blocker holds back the activity's first scan until
        // hold is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { hold.await(); } catch(InterruptedException e) { }
        });
        // The widget id 7 is arbitrary; any id makes this a configuration launch.
        Preference preference = open(7);
        assertTrue(preference.getSupportActionBar().isShowing());
        assertNotEquals(0, preference.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
        ListView list = preference.findViewById(R.id.listView);
        // One header and one footer are expected around the file rows.
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1, list.getFooterViewsCount());
        // Exactly one permission, READ_MEDIA_IMAGES, is expected to be requested on opening.
        assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(preference).getLastRequestedPermission().requestedPermissions);
        PullToRefreshLayout ptr = preference.findViewById(R.id.ptr);
        // Still refreshing, because the scan can't start while the blocker holds the executor.
        assertTrue(ptr.isRefreshing());
        hold.countDown();
        scanned(preference);
        // Refreshing ends once the scan's result has been delivered.
        assertFalse(ptr.isRefreshing());
    }

    @Test
    public void scanListsEveryGifBelowStorageAndNothingElse() throws Exception
    {
        // Only a.gif and b.gif should be listed. b.gif is two folders deep, so the scan recurses.
        // c.txt has another extension, and d.GIF's uppercase extension is not matched.
        put("a.gif", 2048).setLastModified(1700000000000L);
        put("sub/dir/b.gif", 10);
        put("c.txt", 10);
        put("sub/d.GIF", 10);
        Preference preference = open(7);
        assertEquals(Arrays.asList("Name: a.gif", "Name: b.gif"), scanned(preference));

        ListView list = preference.findViewById(R.id.listView);
        // Row order is not fixed, so the position of a.gif's row (1 or 2) is chosen from the
        // item's fileName.
        View row = list.getAdapter().getView(((Item)list.getItemAtPosition(1)).fileName.equals("a.gif") ? 1 : 2, null, list);
        // The size is the raw byte count with "byte" appended, with no unit scaling.
        assertEquals("Size: 2048byte", ((TextView)row.findViewById(R.id.textSize)).getText().toString());
        // The time stamp is the modification time formatted as yyyy/MM/dd HH:mm:ss in the default
        // time zone.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(1700000000000L)),
                ((TextView)row.findViewById(R.id.textTimeStamp)).getText().toString());
    }

    @Test
    public void pullAndPermissionReplyRescan() throws Exception
    {
        put("a.gif", 10);
        Preference preference = open(7);
        assertEquals(Arrays.asList("Name: a.gif"), scanned(preference));

        // Written after the first scan, so only a rescan can list it.
        put("b.gif", 10);
        PullToRefreshLayout ptr = preference.findViewById(R.id.ptr);
        // A down at y 10, moves in 50-pixel steps down to 610 and an up make one long downward
        // pull, enough to start a refresh.
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for(int y = 10; y <= 610; y += 50)
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 100, 610, 0));
        assertEquals(Arrays.asList("Name: a.gif", "Name: b.gif"), scanned(preference));
        assertFalse(ptr.isRefreshing());

        put("c.gif", 10);
        // A permission reply with result 0 (granted) must start another scan, which finds c.gif.
        preference.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_MEDIA_IMAGES}, new int[] {0});
        assertEquals(Arrays.asList("Name: a.gif", "Name: b.gif", "Name: c.gif"), scanned(preference));
    }

    @Test
    public void tapBindsTheWidgetOnlyWhenOpenedWithItsId() throws Exception
    {
        File a = put("a.gif", 10);
        Preference preference = open(7);
        scanned(preference);
        // Position 1 is the first row after the header.
        shadowOf((ListView)preference.findViewById(R.id.listView)).performItemClick(1);
        // The chosen file's path is stored under KEY_FILE_PATH in preferences named after the
        // widget id.
        assertEquals(a.getPath(), app.getSharedPreferences("7", 0).getString(Preference.KEY_FILE_PATH, null));
        assertTrue(Service.isContain(7));
        assertEquals(Activity.RESULT_OK, shadowOf(preference).getResultCode());
        assertEquals(7, shadowOf(preference).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(preference.isFinishing());
        // Bindings are reached through static Service calls, so id 7 is unbound before the
        // launcher case.
        Service.removeId(7);

        // Opened from the launcher, with no widget id
        Preference launched = open(null);
        scanned(launched);
        shadowOf((ListView)launched.findViewById(R.id.listView)).performItemClick(1);
        // With no widget id the tap still finishes the activity, but with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(launched).getResultCode());
        assertTrue(launched.isFinishing());
        // INVALID_APPWIDGET_ID is 0, so neither the binding nor the "0" preferences may hold
        // anything after the tap.
        assertFalse(Service.isContain(AppWidgetManager.INVALID_APPWIDGET_ID));
        assertFalse(app.getSharedPreferences("0", 0).contains(Preference.KEY_FILE_PATH));
    }

    @Test
    public void drawerTogglesShowsVersionAndExits() throws Exception
    {
        Preference preference = open(7);
        scanned(preference);
        DrawerLayout drawer = preference.findViewById(R.id.drawerLayout);
        // The home (up) item opens the drawer. Frames must be drawn before its open state settles.
        assertTrue(preference.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        showFrames(preference);
        assertTrue(drawer.isDrawerOpen(START));
        // A click on the main layout closes the drawer again.
        preference.findViewById(R.id.mainLayout).performClick();
        showFrames(preference);
        assertFalse(drawer.isDrawerOpen(START));

        // Child 1 of the drawer is its panel: child 0 of the panel is the Version button and child
        // 1 the exit button.
        ViewGroup panel = (ViewGroup)drawer.getChildAt(1);
        panel.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        // The message is "Version " plus the build's version name, as the version dialog builds
        // it.
        assertEquals("Version 2.1.2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        panel.getChildAt(1).performClick();
        // Exiting finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preference).getResultCode());
        assertTrue(preference.isFinishing());
    }
}
