package info.alvorio.mms.assetmanager;

/**
 * Stored as the cell view's tag, so a recycled view keeps its badge.
 */
class GalleryViewHolder {

    com.c.a.a_2 badge;
}
