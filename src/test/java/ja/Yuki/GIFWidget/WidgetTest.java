/*
 * Tests the widget side. This covers decoding GIF resources through GifCollection and GifDecoder,
 * and rebinding ids from stored preferences when an update arrives. It also covers the service
 * cycling frames on each bound widget's image view, and unbinding and clearing state when widgets
 * are deleted and disabled. Resources are copied into the app's files folder before use. Bindings
 * and the timer live behind static Service calls, so tearDown resets them after every test.
 */
package ja.Yuki.GIFWidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.graphics.Color.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @After
    public void tearDown()
    {
        // Cancels the timer and unbinds ids 0 to 9, which covers the few widget ids each test
        // creates.
        Service.timerCancel();
        for(int id = 0; id < 10; id++)
            Service.removeId(id);
    }

    /**
     * Copies a classpath resource into the files folder and returns its path, because decoding and
     * binding work on file paths.
     */
    private String copy(String resource) throws Exception
    {
        File file = new File(app.getFilesDir(), resource);
        Files.copy(getClass().getResourceAsStream("/" + resource), file.toPath());
        return file.getPath();
    }

    private GifDecoder decoded(String path) throws Exception
    {
        // Throws a NullPointerException if decode never made an entry for this path.
        GifCollection self = GifCollection.collection.get(path);
        // Waits at most 500 × 10 ms = 5 s for background decoding to finish, then returns the
        // decoder as it stands.
        for(int i = 0; i < 500 && self.decoding; i++)
            Thread.sleep(10);
        return self.decoder;
    }

    private void broadcast(Intent intent)
    {
        // setClass sends the broadcast straight to Widget. Idling the main looper delivers it
        // before the caller asserts.
        app.sendBroadcast(intent.setClass(app, Widget.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void decodeReadsEveryFrameAndDelayOnceForAllIdsOfAPath() throws Exception
    {
        String path = copy("anim.gif");
        assertTrue(GifCollection.decode(path));
        GifDecoder decoder = decoded(path);
        GifCollection self = GifCollection.collection.get(path);
        // A second decode of the same path keeps the same entry, so one file is decoded once for
        // all widget ids bound to it.
        assertTrue(GifCollection.decode(path));
        assertSame(self, GifCollection.collection.get(path));

        assertEquals(3, decoder.getFrameCount());
        // GIF delays are in hundredths of a second and are multiplied by 10: stored 10, 20 and 30
        // give 100, 200 and 300 ms.
        assertEquals(Arrays.asList(100, 200, 300), Arrays.asList(decoder.getDelay(0), decoder.getDelay(1), decoder.getDelay(2)));
        assertEquals(RED, decoder.getFrame(0).getPixel(3, 3));
        assertEquals(GREEN, decoder.getFrame(1).getPixel(0, 2));
        assertEquals(BLUE, decoder.getFrame(2).getPixel(2, 0));

        String missing = new File(app.getFilesDir(), "missing.gif").getPath();
        // A missing file gives false and leaves no entry in the collection.
        assertFalse(GifCollection.decode(missing));
        assertFalse(GifCollection.collection.containsKey(missing));

        // A file cut short keeps the frames before the cut; frames it lacks give -1 and null.
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        GifDecoder cut = new GifDecoder();
        // Cutting 12 bytes off the end leaves the third frame incomplete. read stops at end of
        // file and keeps the two finished frames.
        cut.read(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 12)));
        assertEquals(2, cut.getFrameCount());
        assertEquals(-1, cut.getDelay(2));
        assertNull(cut.getFrame(2));
    }

    @Test
    public void decodeDrawsInterlacedTransparentAndDisposedFramesOverTheScreen() throws Exception
    {
        // Frame 0: 8x8 interlaced rows from white to black. Frame 1: a 4x4 image at (2, 2), its
        // left half transparent, disposed to the background. Frame 2: a yellow pixel at (0, 0).
        String path = copy("layers.gif");
        GifCollection.decode(path);
        GifDecoder decoder = decoded(path);
        assertEquals(3, decoder.getFrameCount());
        Bitmap first = decoder.getFrame(0);
        // The rows are stored interlaced, so the expected grey at rows 0, 1, 3, 4 and 7 shows each
        // pass was put back on its own row.
        assertEquals(Arrays.asList(WHITE, 0xFFDBDBDB, 0xFF929292, 0xFF6D6D6D, BLACK),
                Arrays.asList(first.getPixel(0, 0), first.getPixel(0, 1), first.getPixel(0, 3), first.getPixel(0, 4), first.getPixel(0, 7)));
        Bitmap second = decoder.getFrame(1);
        // (3,3) lies in frame 1's transparent left half, so frame 0's grey shows through. (4,3) is
        // frame 1's green, and (6,3) is outside its rectangle from 2 to 5.
        assertEquals(Arrays.asList(0xFF929292, GREEN, 0xFF929292),
                Arrays.asList(second.getPixel(3, 3), second.getPixel(4, 3), second.getPixel(6, 3)));
        Bitmap third = decoder.getFrame(2);
        // Frame 1's disposal 2 fills its rectangle with 0 before frame 2 is drawn, so (3,3) and
        // (4,3) become TRANSPARENT. (1,0) and (6,3), outside that rectangle, keep frame 0's
        // colours.
        assertEquals(Arrays.asList(YELLOW, WHITE, TRANSPARENT, TRANSPARENT, 0xFF929292),
                Arrays.asList(third.getPixel(0, 0), third.getPixel(1, 0), third.getPixel(3, 3), third.getPixel(4, 3), third.getPixel(6, 3)));
    }

    @Test
    public void updateRebindsStoredPathsAndStartsTheService() throws Exception
    {
        int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        // Creating a widget already starts the service, but the id stays unbound until a path is
        // stored for it.
        assertEquals(Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(Service.isContain(id));

        // After a restart the id is bound again from its preferences.
        String path = copy("anim.gif");
        // commit writes synchronously, so the update broadcast finds the path.
        app.getSharedPreferences(String.valueOf(id), 0).edit().putString(Preference.KEY_FILE_PATH, path).commit();
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        assertTrue(Service.isContain(id));
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceLoopsEachBoundWidgetThroughItsFramesPastFilesThatAreMissingOrNotGifs() throws Exception
    {
        int missing = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        // A missing file and a file that isn't a GIF are bound alongside the valid one, and the
        // service must keep cycling the valid one past them.
        Service.setIdAndFilePath(missing, new File(app.getFilesDir(), "missing.gif").getPath());
        File text = new File(app.getFilesDir(), "text.gif");
        Files.write(text.toPath(), "not a GIF".getBytes());
        int broken = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        Service.setIdAndFilePath(broken, text.getPath());
        String path = copy("anim.gif");
        Service.setIdAndFilePath(id, path);
        // Waits for both decodes; the missing file is not waited for, because decode leaves it no
        // entry.
        decoded(text.getPath());
        decoded(path);

        Robolectric.buildService(Service.class, new Intent(app, Service.class)).create().startCommand(0, 1);
        List<Integer> shown = new ArrayList<Integer>();
        for(long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            ImageView view = shadowOf(manager).getViewFor(id).findViewById(R.id.imageView);
            // Reads pixel (0, 0), where the three frames of anim.gif differ. 0 means no bitmap has
            // been set yet.
            int color = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)view.getDrawable()).getBitmap().getPixel(0, 0) : 0;
            // Records a colour only when it differs from the previous one, so the list holds frame
            // changes, not samples.
            if(color != 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != color))
                shown.add(color);
        }
        Service.timerCancel();

        // The frames come in their order and loop.
        assertTrue(shown.toString(), shown.size() >= 4);
        List<Integer> order = Arrays.asList(RED, GREEN, BLUE);
        // Each colour must follow the previous one in RED, GREEN, BLUE modulo 3: for example, BLUE
        // at index 2 must be followed by index (2 + 1) % 3 = 0, RED.
        for(int i = 1; i < shown.size(); i++)
            assertEquals((order.indexOf(shown.get(i - 1)) + 1) % 3, order.indexOf(shown.get(i)));
    }

    @Test
    public void removingTheLastWidgetUnbindsClearsPathsAndStopsTheTimer() throws Exception
    {
        int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        String path = copy("anim.gif");
        app.getSharedPreferences(String.valueOf(id), 0).edit().putString(Preference.KEY_FILE_PATH, path).commit();
        Service.setIdAndFilePath(id, path);
        Robolectric.buildService(Service.class, new Intent(app, Service.class)).create().startCommand(0, 1);

        // Deleting the widget unbinds its id.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertFalse(Service.isContain(id));
        // Disabling, sent when the last widget is gone, must also clear the stored path and the
        // timer.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(app.getSharedPreferences(String.valueOf(id), 0).contains(Preference.KEY_FILE_PATH));
        // The timer is a private static field, so it is read by reflection with a null instance.
        Field timer = Service.class.getDeclaredField("timer");
        timer.setAccessible(true);
        assertNull(timer.get(null));
    }
}
