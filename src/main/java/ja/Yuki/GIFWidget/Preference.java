/*
 * Activity that lists every .gif under external storage and binds the one tapped to the widget id
 * that launched it. On create it requests the read permission suited to the platform level, sets
 * up the drawer toggle, the list and pull-to-refresh, then starts a listing at once. A refresh or
 * a permission result cancels any running WalkFiles and starts a new one. That task fills items on
 * the UI thread and calls doneWalkFiles at the end. Choosing a file registers it with Service,
 * saves it under the widget id and returns RESULT_OK.
 */
package ja.Yuki.GIFWidget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class Preference extends AppCompatActivity implements View.OnClickListener, OnRefreshListener
{
    /**
     * Key for the chosen path, stored in a preferences file named by the widget id; Widget reads
     * it back.
     */
    public static final String KEY_FILE_PATH = "KEY_FILE_PATH";
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Root of the scan, read by WalkFiles on its background thread.
     */
    protected String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    // データ関係
    protected List<Item> items = new ArrayList<Item>();
    /**
     * items and adapter are shared with WalkFiles, which appends and notifies only through a
     * UI-thread Handler.
     */
    protected ListItemAdapter adapter;

    // ドロワー関係
    private DrawerLayout drawer;
    private ActionBarDrawerToggle drawerToggle;

    private PullToRefreshLayout ptr;
    /**
     * The running scan, if any, kept so it can be cancelled before a new one starts or when an
     * item is picked.
     */
    private WalkFiles walkFiles = null;

    private void checkPermissions() {
        List<String> requestPermissions = new ArrayList<>();
        // Above S_V2 (API 32), the media-images permission is asked for in place of external
        // storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                requestPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Nothing is requested when access is already granted; the scan started in onCreate then
        // runs with the access it has.
        if (!requestPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, requestPermissions.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        checkPermissions();

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setContentView(R.layout.preference);

        findViewById(R.id.mainLayout).setOnClickListener(this);
        drawer = findViewById( R.id.drawerLayout );
        drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close );
        drawer.setDrawerListener( drawerToggle );

        // アダプター初期化
        this.adapter = new ListItemAdapter(
                        getApplicationContext(),
                        this.items
                       );
        adapter.setNotifyOnChange(true);

        // 8dp in pixels, e.g. 16 on a density 2.0 screen; the cast truncates any fraction.
        final int margin = (int)(8.0f * getResources().getDisplayMetrics().density); // dpから変換
        // リスト初期化
        ListView listView = findViewById(R.id.listView);
        listView.setPadding(margin, 0, margin, 0);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // Pad
        listView.setDivider(null);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Header and footer shift positions, so the item is read through the parent, not
                // from items by index. walkFiles is already set here because onCreate started a
                // scan.
                Item item = (Item)parent.getItemAtPosition(position);
                // walkFilesキャンセル
                walkFiles.cancel(true);
                // Widgetの設定
                Preference.this.setWidget(item.filePath);
            }
        });
        listView.setAdapter(adapter);

        // ヘッダー、Footer設定
        LayoutInflater inflater = LayoutInflater.from(this);
        final View headerView = inflater.inflate(R.layout.list_header_footer, listView, false);
        final View footerView = inflater.inflate(R.layout.list_header_footer, listView, false);
        // The same layout is inflated twice because a view can have only one parent; both are
        // added as not selectable.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(footerView, null, false);

        // PullToRefresh設定
        ptr = findViewById(R.id.ptr);
        // Any child of ptr can start the pull, and the listener is this activity's
        // onRefreshStarted.
        ActionBarPullToRefresh.from( this ).allChildrenArePullable().listener( this ).setup( ptr );
        // The spinner is shown at once because the first scan starts without a pull; doneWalkFiles
        // hides it.
        ptr.setRefreshing(true);
        // 更新開始
        onRefreshStarted(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Restarts the listing once for each matching requested permission, whatever its grant
        // result.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.length > 0) {
            for (String permission : permissions) {
                switch (permission) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                    case Manifest.permission.READ_MEDIA_IMAGES:
                        onRefreshStarted(null);
                        break;
                }
            }
        }
    }

    public void onExitClick(View view)
    {
        // RESULT_CANCELED tells the widget host that no configuration was made.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onVersionClick(View view)
    {
        VersionDialogFragment dialog = new VersionDialogFragment();
        dialog.show(getFragmentManager(), "Version");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // syncState runs after state is restored so the toggle icon matches whether the drawer is
        // open.
        super.onPostCreate(savedInstanceState);

        // スライダー設定
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged( newConfig );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle handles the home button to open or close the drawer; other items go to the
        // default handling.
        if(drawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        // A tap on the main layout closes any open drawer.
        drawer.closeDrawers();
    }

    /**
     * Clears items and resets the animation mark so the new listing animates from the top, then
     * starts a fresh WalkFiles. view is unused, so onCreate and the permission callback pass null.
     */
    @Override
    public void onRefreshStarted(View view)
    {
        // walkFilesキャンセル
        if(walkFiles != null)
          walkFiles.cancel(true);

        // アイテムクリア
        items.clear();
        adapter.ResetAnimationPoint();
        adapter.notifyDataSetChanged();
        // ファイルツリー走査
        walkFiles = new WalkFiles(this);
        walkFiles.execute();
    }

    // ファイル走査完了時
    protected void doneWalkFiles()
    {
        // Called from WalkFiles.onPostExecute on the UI thread; a cancelled task does not reach
        // it.
        ptr.setRefreshComplete();
    }

    /**
     * Reads the widget id from the launching intent. Without one, e.g. when opened from the
     * launcher, the activity just closes as cancelled.
     */
    private void setWidget(String filePath)
    {
        // Widget上からプレビューが呼ばれたかの確認
        int id = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
            id = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if(id == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            // Widget上から呼ばれてない場合
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The file is registered with Service first so the timer can animate it as soon as
        // decoding ends. If the file cannot be opened, nothing is registered, yet the path is
        // still saved and OK returned.
        Service.setIdAndFilePath(id, filePath);

        // 設定
        SharedPreferences.Editor editor = getSharedPreferences(String.valueOf(id), MODE_PRIVATE).edit();
        // Each widget has its own preferences file named after its id, e.g. "42", which
        // Widget.onUpdate reads to restore the path.
        editor.putString(KEY_FILE_PATH, filePath);
        editor.apply();

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // RESULT_OK with the id tells the host that the widget is configured.
        setResult(RESULT_OK, resultValue);
        finish();
        return;
    }
}
