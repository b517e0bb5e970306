/*
 * Array adapter that shows each product JSONObject as a gallery tile. getView inflates or reuses a
 * tile, loads the product's small PNG through Universal Image Loader by productId, and toggles a
 * red "new" badge by comparing the item's time with a cutoff fixed at construction. A
 * GalleryViewHolder kept in the view's tag carries the badge, so recycled views reuse it.
 */
package info.alvorio.mms.assetmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryAdapter extends ArrayAdapter<JSONObject> {

    private LayoutInflater inflater;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private Context context;
    /**
     * Epoch milliseconds 14 days before construction; the cutoff does not move for the adapter's
     * lifetime.
     */
    private long recentCutoff;

    public GalleryAdapter(Context context, JSONObject[] data) {
        super(context, 0, data);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Options shared by every tile: memory and disk caching, and one placeholder drawable for
        // both an empty URI and a failed load.
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.smartgirl)
                .showImageOnFail(R.drawable.smartgirl)
                .build();

        // items newer than 14 days are marked "new"
        Calendar recent = Calendar.getInstance();
        recent.add(Calendar.DAY_OF_MONTH, -14);
        recentCutoff = recent.getTimeInMillis();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {


            ImageView imageView;
            GalleryViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.gallery_item, parent, false);
                imageView = (ImageView) convertView.findViewById(R.id.gallery_image_view);

                holder = new GalleryViewHolder();
                // The BadgeView is built once per inflated view and attached to its image view;
                // later bindings only show or hide it.
                holder.badge = new com.readystatesoftware.viewbadger.BadgeView(context, imageView);
                holder.badge.setBadgeBackgroundColor(Color.RED);
                holder.badge.setTextColor(Color.YELLOW);
                holder.badge.setText("new");

                convertView.setTag(holder);
            } else {
                imageView = (ImageView) convertView.findViewById(R.id.gallery_image_view);
                holder = (GalleryViewHolder) convertView.getTag();
            }

            JSONObject jobj = getItem(position);
            String productId = jobj.getString("productId");
            // An item without time keeps 0, which never shows the badge.
            long itemTime = 0;
            if (jobj.has("time")) {
                itemTime = jobj.getLong("time");
            }

            // Cancelling first stops a pending load, started for the item this recycled view
            // showed before, from landing on it.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                    "http://cdn.example/" + productId + "-small.png",
                    imageView,
                    imageOptions);

            // For example, an item 3 days old is above the cutoff and gets the badge, while one 20
            // days old does not.
            if (itemTime != 0 && itemTime > recentCutoff) {
                holder.badge.show();
            } else {
                holder.badge.hide();
            }


            return convertView;
        } catch (JSONException ex) {
            // A missing productId or a time that cannot be read as a long surfaces as an unchecked
            // exception from getView.
            throw new RuntimeException(ex);
        }
    }
}
