/*
 * Runs the share picked in ShareDialogFragment when OK is pressed. Choice 0 builds a Google+ share
 * with a call-to-action and starts it for result code 2, while any other choice sends the link as
 * plain ACTION_SEND text. Both build the same link, and the host activity is finished afterwards
 * if finish was requested.
 */
package info.alvorio.mms.assetmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ShareClickListener2 implements DialogInterface.OnClickListener {
    final ShareDialogFragment dialog;
    final String path;
    final String productId;
    final boolean finish;

    ShareClickListener2(ShareDialogFragment dialog, String path, String productId, boolean finish) {
        this.dialog = dialog;
        this.path = path;
        this.productId = productId;
        this.finish = finish;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        if (dialog.selectedType == 0) {
            String pageLink;
            // Link rules: an empty path with a "gd_" id links to the Google Docs file named by the
            // id minus its three-character prefix, so "gd_abc" gives file "abc". An empty path
            // with an "mms" id links to the shop product page. Anything else links to the
            // short-link form, with the id and path encoded together.
            if (path.length() == 0 && productId.startsWith("gd_")) {
                pageLink = "https://docs.google.com/file/d/" + productId.substring(3) + "/edit?usp=sharing";
            } else if (path.length() == 0 && productId.startsWith("mms")) {
                pageLink = "http://www.shop.example/sp/product/" +
                        Uri.encode(productId);
            } else {
                // Encoding the id and path as one string also escapes the slash, so "mms1" with
                // "/a.pmd" becomes "mms1%2Fa.pmd".
                pageLink = "http://links.shop.example/p/" +
                        Uri.encode(productId + path);
            }
            AuthManager.getInstance(dialog.getActivity(), AuthScopes.PLUS)
                    .connect();
            com.google.android.gms.plus.PlusShare.Builder builder = new com.google.android.gms.plus.PlusShare.Builder(dialog.getActivity());

            // Set the share text.
            builder.setText("#TinyAR2 " + pageLink);

            // Set the type of content
            builder.setType("text/plain");

            // Set call-to-action metadata.
            builder.addCallToAction("GET",
                    Uri.parse(pageLink),
                    "/" + Uri.encode(productId + path));

            // Set the link to your content
            builder.setContentUrl(Uri.parse(pageLink));

            builder.getIntent();
            Intent shareIntent = builder.getIntent();
            // Started from the fragment, so the result with request code 2 comes back to the
            // fragment rather than to the activity.
            dialog.startActivityForResult(shareIntent, 2);
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Same three link rules as the Google+ branch, with the hashtag and a space in front.
            String urlString = " #TinyAR2 " + (path.length() == 0 && productId.startsWith("gd_") ? "https://docs.google.com/file/d/" + productId.substring(3) + "/edit?usp=sharing":
                    path.length() == 0 && productId.startsWith("mms") ? "http://www.shop.example/sp/product/" +
                    Uri.encode(productId)
                    : "http://links.shop.example/p/" +
                    Uri.encode(productId + path));
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, urlString);
            shareIntent.setType("text/plain");
            dialog.startActivity(shareIntent);
        }
        if (finish) {
            dialog.getActivity().finish();
        }
    }
}
