/*
 * Binds each Item to a newly inflated row showing the file as an image, with its name, size and
 * timestamp. An entry animation plays on rows further down than any animated so far.
 * lastAnimationPosition only rises, so rows scrolled back into view stay still.
 * ResetAnimationPoint sets it back to zero before a new listing.
 */
package ja.Yuki.GIFWidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<Item>
{
    private LayoutInflater inflater;
    // アニメーションフラグ
    private int lastAnimationPosition = 0;
    public ListItemAdapter(Context context, List<Item> objects)
    {
        super(context, 0, objects);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        Item item = this.getItem(position);

        // リストアイテムビューのViewを取得
        View listItemView = inflater.inflate(R.layout.item, null);

        // アイテム取得
        ImageView iconImageView = listItemView.findViewById(R.id.image);
        TextView nameTextView = listItemView.findViewById(R.id.textName);
        TextView fileSizeTextView = listItemView.findViewById(R.id.textSize);
        TextView timestampTextView = listItemView.findViewById(R.id.textTimeStamp);

        // アイテムのセット
        iconImageView.setImageDrawable(Drawable.createFromPath(item.filePath));
        nameTextView.setText("Name: " + item.fileName);
        // Size is the raw byte count, e.g. 2048 shows as "Size: 2048byte".
        fileSizeTextView.setText("Size: " + String.valueOf(item.size) + "byte");
        timestampTextView.setText(item.timestamp);

        // アニメーション設定
        if(lastAnimationPosition < position)
        {
            // Position 0 never animates because the mark starts at 0. With the mark at 2, position
            // 3 animates and raises the mark to 3.
            listItemView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.motion));
            lastAnimationPosition = position;
        }

        return listItemView;
    }

    // アニメーションフラグの開放
    public void ResetAnimationPoint()
    {
        lastAnimationPosition = 0;
    }
}
