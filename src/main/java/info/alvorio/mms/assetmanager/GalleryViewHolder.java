/*
 * Per-view holder, kept in a gallery tile's tag, that stores its badge.
 */
package info.alvorio.mms.assetmanager;

class GalleryViewHolder {

    com.readystatesoftware.viewbadger.BadgeView badge;
}
