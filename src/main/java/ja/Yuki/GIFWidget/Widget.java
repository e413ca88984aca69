/*
 * Ties each placed widget to Service. On update it restores any id missing from Service from the
 * path saved in that id's preferences, then starts the service. Deleted ids are removed from
 * Service and kept in a static list. When the last widget goes, their saved paths are erased and
 * the shared timer is stopped.
 */
package ja.Yuki.GIFWidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class Widget extends AppWidgetProvider {

    private static List<Integer> ids = new ArrayList<Integer>();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // タイマー無ければ作成
        for(int id : appWidgetIds)
        {
            if(!Service.isContain(id))
            {
                // 設定呼び出し
                SharedPreferences pref = context.getSharedPreferences(String.valueOf(id), Context.MODE_PRIVATE);
                String filePath = pref.getString(Preference.KEY_FILE_PATH, null);
                if(filePath != null)
                    Service.setIdAndFilePath(id, filePath);
            }
            // Started once per id in the loop; repeat starts reuse the running timer.
            context.startService(new Intent(context, Service.class));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // 削除
        for(int id : appWidgetIds)
        {
            // Kept so onDisabled can erase this id's saved path later.
            ids.add(id);
            if(Service.isContain(id))
            {
                Service.removeId(id);
            }
        }
    }

    @Override
    public void onDisabled(Context context)
    {
        for(Integer id : ids)
        {
            SharedPreferences pref = context.getSharedPreferences(String.valueOf(id), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(Preference.KEY_FILE_PATH);
            editor.apply();
        }

        Service.timerCancel();
    }
}
