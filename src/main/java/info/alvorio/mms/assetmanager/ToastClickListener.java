/*
 * Click handler for list-row buttons that shows the row's column text in a long toast.
 */
package info.alvorio.mms.assetmanager;

import android.view.View;
import android.widget.Toast;

class ToastClickListener implements View.OnClickListener {

    final String text;
    final AssetViewBinder binder;

    ToastClickListener(AssetViewBinder binder, String text) {
        this.binder = binder;
        this.text = text;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(binder.fragment.getActivity(),
                text, Toast.LENGTH_LONG).show();
    }
}
