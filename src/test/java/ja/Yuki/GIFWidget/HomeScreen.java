/*
 * Runs the widget once under Robolectric by hand, printing results instead of asserting them, so
 * the run fails only on an exception. It copies the GIFs in the folder named by the gifs property
 * onto emulated external storage and creates a widget. It then opens the configuration activity
 * for that widget's id, grants any permission requested and waits for the file scan. Finally it
 * taps the row named by the pick property, starts the service the widget asked for and samples the
 * widget's image for one second.
 */
package ja.Yuki.GIFWidget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: it plays the home screen and the system for one run of the program.
 * mvn -B test -Dtest=HomeScreen -Dgifs=folder -Dpick=file.gif
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // listFiles gives null when the folder is missing or not a folder, which throws here.
        // Files.copy without options also throws if storage already holds a file of that name.
        for(File f : new File(System.getProperty("gifs", ".")).listFiles())
            if(f.getName().endsWith(".gif"))
                Files.copy(f.toPath(), new File(Environment.getExternalStorageDirectory(), f.getName()).toPath());

        // The user adds a widget: the host makes its id and opens the configuration screen.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, Preference.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Preference preference = Robolectric.buildActivity(Preference.class, configure).setup().get();
        ShadowActivity screen = shadowOf(preference);

        // The system's permission dialog: the user allows.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        // Null when the activity requested no permission, so the grant step is skipped.
        if(request != null)
        {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            System.out.println("Permission asked: " + Arrays.toString(request.requestedPermissions) + ", granted");
            // A new int array is all zeros, which is PERMISSION_GRANTED, so the activity sees
            // every requested permission as granted.
            preference.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
        // The scan runs on AsyncTask's serial executor: what is queued after it runs once it has ended.
        FutureTask<Void> scanned = new FutureTask<Void>(() -> null);
        // The empty task queues behind the scan on the serial executor.
        AsyncTask.SERIAL_EXECUTOR.execute(scanned);
        // get() blocks until the empty task has run, which means the scan has finished.
        scanned.get();
        // Idling the main looper then runs whatever the scan posted back, so the list is filled
        // before it is read.
        shadowOf(preference.getMainLooper()).idle();

        ListView list = preference.findViewById(R.id.listView);
        int pick = -1;
        // Position 0 is the header and count - 1 the footer, so only positions between them are
        // file rows.
        for(int i = 1; i < list.getCount() - 1; i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView)row.findViewById(R.id.textName)).getText().toString();
            System.out.println("Row: " + name + " | " + ((TextView)row.findViewById(R.id.textSize)).getText()
                    + " | " + ((TextView)row.findViewById(R.id.textTimeStamp)).getText());
            // Row names carry a "Name: " prefix, so the pick property is compared with that prefix
            // added.
            if(name.equals("Name: " + System.getProperty("pick")))
                pick = i;
        }
        if(pick < 0)
        {
            System.out.println("No row for " + System.getProperty("pick"));
            return;
        }
        // Tapping the row sets the activity result and stores the path in the preferences named
        // after the id, both of which are printed next.
        shadowOf(list).performItemClick(pick);
        System.out.println("Result: " + (screen.getResultCode() == Preference.RESULT_OK ? "OK" : "CANCELED")
                + ", widget id " + screen.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                + ", stored " + app.getSharedPreferences(String.valueOf(id), 0).getString(Preference.KEY_FILE_PATH, null));

        // The system starts the service the widget asked for.
        Robolectric.buildService(Service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        List<Bitmap> shown = new ArrayList<Bitmap>();
        Bitmap frame = null;
        // Polls every 10 ms for one second. Each bitmap is added to shown only if no earlier one
        // has the same pixels (sameAs), and frame keeps the last one seen.
        for(long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10))
        {
            ImageView image = shadowOf(manager).getViewFor(id).findViewById(R.id.imageView);
            if(image.getDrawable() instanceof BitmapDrawable)
            {
                frame = ((BitmapDrawable)image.getDrawable()).getBitmap();
                if(shown.stream().noneMatch(frame::sameAs))
                    shown.add(frame);
            }
        }
        // Sampling is over, so the service's timer is cancelled, as WidgetTest's tearDown also
        // does.
        Service.timerCancel();
        System.out.println("Widget " + id + ": " + (frame == null ? "no frame"
                : frame.getWidth() + "x" + frame.getHeight() + ", " + shown.size() + " different frames in 1 s"));
    }
}
