package jp.selmetia.app.Selmetia0021.Garbage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.selmetia.app.Selmetia0021.MainActivity;

/**
 * One group's card in the collection: the group's image and name at the top of a plain card. The
 * collection screen adds the item slots into it.
 */
public class CollectionView extends FrameLayout {

    public CollectionView(MainActivity mainActivity, Bitmap bitmap, String name, int height) {
        super(mainActivity);

        // 320-unit design scaled to the container width, as in the fragments.
        float factor = mainActivity.mainContainer.getWidth() / 320.0f;

        // カード背景
        setBackgroundColor(Color.rgb(255, 250, 235));
        setMinimumHeight((int) (height * factor));

        // グループ画像
        ImageView imageView = new ImageView(mainActivity);
        imageView.setImageBitmap(bitmap);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (30 * factor), (int) (30 * factor));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins((int) (4 * factor), (int) (2 * factor), 0, 0);
        imageView.setLayoutParams(params);
        addView(imageView);

        // グループ名
        TextView nameLabel = new TextView(mainActivity);
        nameLabel.setText(name);
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * factor);
        nameLabel.setTextColor(Color.rgb(217, 107, 14));
        nameLabel.setTypeface(Typeface.DEFAULT_BOLD);
        nameLabel.setGravity(Gravity.CENTER_VERTICAL);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (34 * factor));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setMargins((int) (40 * factor), 0, 0, 0);
        nameLabel.setLayoutParams(params);
        addView(nameLabel);
    }
}
