/*
 * Binds the product-id column to the row's photo view in the purchased-products list, loading a
 * remote small thumbnail for ids starting with "mms" and showing the launcher icon for all other
 * ids.
 */
package info.alvorio.mms.assetmanager;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

class ProductImageBinder implements android.support.v4.widget.SimpleCursorAdapter.ViewBinder {

    final PurchasedProductsFragment fragment;

    ProductImageBinder(PurchasedProductsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (view.getId() == R.id.friendPhoto) {
            ImageView photo = (ImageView) view;
            PurchasedProductsFragment.LOG.info("setImageResource");
            String productId = cursor.getString(columnIndex);
            // List rows are reused, so any load still pending for this view is cancelled first;
            // without it an earlier row's image could arrive later and replace this row's picture.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(photo);
            if (productId.startsWith("mms")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://images.shop.example/" + productId + "-small.png", photo, fragment.imageOptions);
            } else {
                photo.setImageResource(R.drawable.ic_launcher_60);
            }
            return true;
        } else {
            // False lets the adapter bind other views, such as the name text, in its default way.
            return false;
        }
    }
}
