/*
 * Background task that walks the tree under preference.path depth-first. For each file whose name
 * ends in ".gif", it posts an Item to the UI thread, where the Item is appended to the activity's
 * list and shown. Cancellation is checked before each entry, so a cancelled walk stops early;
 * onPostExecute then tells the activity the walk is done.
 */
package ja.Yuki.GIFWidget;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WalkFiles extends AsyncTask<Void, Void, Void>
{
    // 結果をUIスレッドへ渡す
    private Handler handler = new Handler();
    private Preference preference;

    /**
     * Must be built on the UI thread, because the Handler field binds to the looper of the thread
     * that builds it.
     */
    public WalkFiles(Preference preference)
    {
        this.preference = preference;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        walk(new File(preference.path));
        return null;
    }

    /**
     * Returns a file only when it is itself a .gif, and the calling loop posts it. Directories
     * return null after posting their direct matches, so the root itself is never posted.
     */
    private File walk(File file)
    {
        if(isCancelled())
            return null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try
        {
            // The match is case-sensitive, so "a.GIF" is skipped.
            if(file.isFile() && file.getName().endsWith(".gif"))
            {
                return file;
            }
            else if(file.isDirectory())
            {
                // An unreadable directory gives null here; the exception that follows is caught
                // below and that directory is skipped.
                for(final File f : file.listFiles())
                {
                    if(isCancelled())
                        return null;

                    File result = walk(f);
                    if(result != null)
                    {
                        // UI向けのスレッド
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Runs on the UI thread, so size and time are read when the post
                                // runs.
                                preference.items.add(new Item(f.getPath(), f.getName(), f.length(), sdf.format(new Date(f.lastModified()))));
                                preference.adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
        catch (Exception e) {}
        return null;
    }

    @Override
    protected void onPostExecute(Void _null)
    {
        // Hides the refresh spinner once the whole tree is walked.
        preference.doneWalkFiles();
    }
}
