/*
 * Binds each list row for AssetListFragment's adapter. Name and description are shown as
 * HTML-decoded text, the productId column becomes a thumbnail, and any Button shows its column
 * value in a toast. setViewValue returns false for all other views, so the adapter falls back to
 * its default binding for them.
 */
package info.alvorio.mms.assetmanager;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class AssetViewBinder implements SimpleCursorAdapter.ViewBinder {

    final AssetListFragment fragment;
    
    AssetViewBinder(AssetListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean result = true;

        if (view instanceof Button) {
            String str = cursor.getString(columnIndex);
            view.setOnClickListener(new ToastClickListener(this, str));
        } else if ((view.getId() == R.id.name)
                || (view.getId() == R.id.description)) {
            TextView textView = (TextView) view;
            String str = cursor.getString(columnIndex);
            // Decoding twice lets escaped markup render: "&lt;b&gt;x&lt;/b&gt;" first becomes the
            // text "<b>x</b>", then a bold x.
            Spanned spanned = Html.fromHtml(
                    Html.fromHtml(str)
                    .toString());
            textView.setText(spanned);
        } else if (view.getId() == R.id.friendPhoto) {
            ImageView imageView = (ImageView) view;
            AssetListFragment.LOG.info("setImageResource");
            String productId = cursor.getString(columnIndex);

            // List rows recycle ImageViews, so an earlier row's pending load is cancelled first to
            // stop it overwriting this row. Ids starting with "mms" load a small remote image
            // using the fragment's imageOptions; other ids get the launcher icon.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);

            if (productId.startsWith("mms")) {
                String url = "http://images.example/" + productId + "-small.png";
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView, fragment.imageOptions);
            } else {
                imageView.setImageResource(R.drawable.ic_launcher_60);
            }
        } else {
            result = false;
        }

        return result;
    }
}
