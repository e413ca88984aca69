/*
 * Animates each registered widget from one shared Timer that fires every 50 ms. A static map from
 * widget id to its GifCollection entry is filled by setIdAndFilePath and emptied by removeId. Ids
 * that chose the same file share one entry and its frame index. Each tick skips entries still
 * decoding, moves past a frame whose delay has run out, and pushes the current frame to that
 * widget.
 */
package ja.Yuki.GIFWidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Service extends android.app.Service
{
    /**
     * Static so repeated onStartCommand calls, and timerCancel from Widget, all see one timer;
     * null means no animation is running.
     */
    private static Timer timer = null;

    private static final long TIME_DELAY = 50;

    // 利用ID, コレクション
    // key: ID, contents: GifCollection
    private static Map<Integer, GifCollection> collection = new ConcurrentHashMap<Integer, GifCollection>();

    public static void setIdAndFilePath(int id, String filePath)
    {
        // 読み込み、コレクションに加える
        if(!GifCollection.decode(filePath))
            return;
        // decode returned true, so the path is in the map, either new or from an earlier call.
        GifCollection self = GifCollection.collection.get(filePath);
        // IDとコレクションを登録
        Service.collection.put(id, self);
    }

    public static void removeId(int id)
    {
        collection.remove(id);
    }

    public static boolean isContain(int id)
    {
        return collection.containsKey(id);
    }

    public static void timerCancel()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // アニメーション更新
        if(timer == null)
        {
            // Created only when absent; later starts of the service reuse it.
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // One RemoteViews is reused for every id in a tick; each id gets its frame
                        // set just before its update.
                        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
                        AppWidgetManager manager = AppWidgetManager.getInstance(Service.this);
                        // The concurrent map allows iteration while ids are added or removed from
                        // other threads.
                        for(int i : collection.keySet())
                        {
                            GifCollection self = collection.get(i);
                            // デコード中のものは省く
                            if(self.decoding || self.decoder == null)
                                continue;

                            long currentTimeMillis = System.currentTimeMillis();
                            // With time 1000 and a 100 ms delay, at 1101 the frame advances and
                            // time becomes 1100, not 1101, so the schedule does not drift. At most
                            // one frame advances per tick.
                            if(self.time + self.decoder.getDelay(self.index) < currentTimeMillis)
                            {
                                self.time += self.decoder.getDelay(self.index);
                                // 既定のフレームを再生
                                self.index++;
                                // Past the last frame, playback wraps to frame 0.
                                if(self.index >= self.decoder.getFrameCount())
                                    self.index = 0;
                            }

                            Bitmap bitmap = self.decoder.getFrame(self.index);
                            if(bitmap != null)
                                views.setImageViewBitmap(R.id.imageView, bitmap);

                            // The widget is pushed on every tick, even when its frame did not
                            // change.
                            manager.updateAppWidget(i, views);
                        }
                    }
                    catch(Exception e)
                    {
                    }
                }
            }, 0, TIME_DELAY);
        }
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Stops the shared timer so no ticks outlive the service.
        timerCancel();
    }
}
