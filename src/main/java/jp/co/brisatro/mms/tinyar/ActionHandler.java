/*
 * Handles the "dialog" mapping that MainMT binds to the left mouse button. A press sets
 * owner.pressed, and a release while pressed is still set posts a Runnable to the activity's UI
 * thread.
 */
package jp.co.brisatro.mms.tinyar;

import com.jme3.input.controls.ActionListener;

class ActionHandler implements ActionListener {

    final MainMT owner;

    ActionHandler(MainMT owner) {
        this.owner = owner;
    }

    @Override
    public void onAction(String name, boolean value, float tpf) {
	final MainActivity activity = (MainActivity) JmeSystem.getActivity();

        if (value) {
            owner.pressed = true;
        } else {
            // TouchHandler clears pressed on scaling and edit-mode events, so a release after
            // those posts nothing.
            if (owner.pressed) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }
        }
    }
}
