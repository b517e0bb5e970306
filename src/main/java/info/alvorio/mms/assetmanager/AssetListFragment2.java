package info.alvorio.mms.assetmanager;

/**
 * The "installed" tab: PurchasedProductListFragment lists the installed products.
 */
public class AssetListFragment2 extends PurchasedProductListFragment {
}
