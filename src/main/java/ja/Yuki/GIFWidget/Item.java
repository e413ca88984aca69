/*
 * Holds one found GIF's path, name, byte length and formatted modified time for the list.
 */
package ja.Yuki.GIFWidget;

public class Item
{
    public String filePath;
    public String fileName;
    public long size;
    public String timestamp;

    public Item(String filePath, String fileName, long size, String timestamp)
    {
        this.filePath = filePath;
        this.fileName = fileName;
        this.size = size;
        this.timestamp = timestamp;
    }
}
