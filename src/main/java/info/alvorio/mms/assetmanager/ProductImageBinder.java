package info.alvorio.mms.assetmanager;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

/**
 * Binds the product image from the productId column. It returns false for every other view, so the
 * adapter binds those itself.
 */
class ProductImageBinder implements android.support.v4.d.aa {

    final PurchasedProductsFragment fragment;

    ProductImageBinder(PurchasedProductsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean a(View view, Cursor cursor, int columnIndex) {
        if (view.getId() == R.id.friendPhoto) {
            ImageView photo = (ImageView) view;
            PurchasedProductsFragment.LOG.info("setImageResource");
            String productId = cursor.getString(columnIndex);
            com.b.a.b.g.a().a(photo);
            // Ids starting with "mms" load a remote small image. All other products show the
            // launcher icon.
            if (productId.startsWith("mms")) {
                com.b.a.b.g.a().a("http://images.shop.example/" + productId + "-small.png", photo, fragment.imageOptions);
            } else {
                photo.setImageResource(R.drawable.ic_launcher_60);
            }
            return true;
        } else {
            return false;
        }
    }
}
