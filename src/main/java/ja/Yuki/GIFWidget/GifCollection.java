/*
 * Keeps one shared decoding entry per file path in a static map. The file is opened on the
 * caller's thread and decoded on a new thread, so the caller returns at once. The decoding flag
 * starts true. The thread clears it and stamps the start time only when it ends, whether decoding
 * worked or not; a failed decode leaves decoder null. Service reads these fields to pick and time
 * frames.
 */
package ja.Yuki.GIFWidget;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class GifCollection
{
    public GifDecoder decoder = null;
    public boolean decoding = true;
    public long time;
    public int index;

    private InputStream stream;

    public static Map<String, GifCollection> collection = new HashMap<String, GifCollection>();
    // ファイル名からデコード
    public static boolean decode(String path)
    {
        // 既に含んでいる場合
        if(collection.containsKey(path))
            return true; // 返り値的に問題ない

        GifCollection self = new GifCollection();
        try
        {
            self.stream = new FileInputStream(path);
        }
        catch(FileNotFoundException e)
        {
            return false;
        }
        // Stored before decoding starts, so a second call for the same path returns true and
        // shares this entry without opening the file again.
        collection.put(path, self);
        self.index = 0;
        // 別スレッド
        // 全フレームの処理は結構時間掛かる
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    GifDecoder decoder = new GifDecoder();
                    decoder.read(self.stream);
                    self.decoder = decoder;
                }
                catch(Throwable e)
                {
                }
                self.time = System.currentTimeMillis();
                self.decoding = false;
            }
        }.start();
        return true;
    }
}
