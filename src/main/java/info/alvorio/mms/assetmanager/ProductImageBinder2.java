/*
 * Binds the image of each purchased-product row. Product ids starting with mms load a small PNG
 * from the asset server through Universal Image Loader, using the owner's image options. Any other
 * id gets the built-in icon.
 */
package info.alvorio.mms.assetmanager;

import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

class ProductImageBinder2 implements SimpleCursorAdapter.ViewBinder {

    final PurchasedProductListFragment owner;

    ProductImageBinder2(PurchasedProductListFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (view.getId() == R.id.friendPhoto) {
            ImageView image = (ImageView) view;
            PurchasedProductListFragment.LOGGER.info("setImageResource");
            String productId = cursor.getString(columnIndex);
            // List rows reuse views, so a pending load is cancelled first; otherwise an earlier
            // row's image could land here late.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(image);
            if (productId.startsWith("mms")) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("http://assets.example/" + productId + "-small.png", image, owner.imageOptions);
            } else {
                image.setImageResource(R.drawable.mmsicon);
            }
            return true;
        }
        // Returning false leaves every other view, such as the name, to the adapter's default
        // binding.
        return false;
    }

}
