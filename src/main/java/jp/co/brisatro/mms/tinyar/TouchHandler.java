/*
 * Turns jME touch events into changes on MainMT, keeping gesture state in its fields between
 * events. Every DOWN increments pointerCount, and any UP resets it and clears scaleStarted and
 * dragging. In view mode, pointer 0 dragged alone rotates baseRotation (or spins the orbit in
 * sensor mode), and once pointer 1 has moved it pans the camera instead. At the end of each DOWN
 * or MOVE the pointer's position is stored, so the next step is measured from it.
 */
package jp.co.brisatro.mms.tinyar;

import com.jme3.input.controls.TouchListener;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.util.TempVars;

import info.alvorio.mms.assetmanager.common.config.Scene;

import java.util.logging.Level;

/**
 * Touch gestures. In editMode 0 they pan, pinch-scale and rotate the view; otherwise a pinch
 * scales and a one-finger drag moves the selected model.
 */
class TouchHandler implements TouchListener {

    final MainMT owner;
    /**
     * Last recorded position of pointer 0; the rotation drag measures its step from here.
     */
    float startX, startY;
    /**
     * Last recorded position of pointer 1.
     */
    float secondX, secondY;
    float lastX, lastY;
    float lastSecondX, lastSecondY;
    float midX, midY;
    /**
     * Set by the first MOVE of pointer 1. While it is set, pointer 0 pans the camera instead of
     * rotating; it clears on UP or SCALE_END.
     */
    boolean scaleStarted;
    /**
     * Set by a DOWN of pointer 0 while it is the only pointer; cleared by any event from another
     * pointer and by UP.
     */
    boolean dragging;
    /**
     * Counts DOWN events since the last UP, which resets it to 0.
     */
    int pointerCount;

    TouchHandler(MainMT owner) {
	this.owner = owner;
	startX = 0;
	startY = 0;
	secondX = 0;
	secondY = 0;
	lastX = 0;
	lastY = 0;
	lastSecondX = 0;
	lastSecondY = 0;
	midX = 0;
	midY = 0;
	scaleStarted = false;
	dragging = false;
	pointerCount = 0;
    }

    @Override
    public void onTouch(String name, TouchEvent event, float tpf) {
	if (event == null) {
	    return;
	}
	MainActivity activity = (MainActivity) JmeSystem.getActivity();

	if (event.getType() == TouchEvent.Type.DOWN) {
	    ++pointerCount;
	} else if (event.getType() == TouchEvent.Type.UP) {
	    pointerCount = 0;
	    scaleStarted = false;
	    dragging = false;
	}

	if (owner.editMode == 0) {
	    // Any event from a second finger cancels single-finger rotation.
	    if (event.getPointerId() != 0) {
		dragging = false;
	    }

	    MainMT.log.warning("event type = " + event.getType()
		    + " pointerId = "
                    +
                    event.getPointerId()
		    + " count = "
                    + pointerCount);

	    if (!scaleStarted && event.getType() == TouchEvent.Type.MOVE
                    && event.getPointerId() == 1) {
		MainMT.log.warning("scaleStarted = true");
		secondX = event.getX();
		secondY = event.getY();
		this.midX = (startX + secondX) / 2;
		this.midY = (startY + secondY) / 2;
		scaleStarted = true;
	    } else if (event.getType() == TouchEvent.Type.UP) {
		scaleStarted = false;
	    }

	    if (event.getType() == TouchEvent.Type.DOWN) {
		if (event.getPointerId() == 0) {
		    startX = event.getX();
		    startY = event.getY();
		    if (pointerCount == 1) {
			dragging = true;
		    }
		} else if (event.getPointerId() == 1) {
		    secondX = event.getX();
		    secondY = event.getY();
		    this.midX = (startX + secondX) / 2;
		    this.midY = (startY + secondY) / 2;
		}
	    }

	    if (event.getType() == TouchEvent.Type.DOWN
                    ||
                        event.getType() == TouchEvent.Type.MOVE) {
		if (event.getPointerId() == 0) {
		    lastX = event.getX();
		    lastY = event.getY();
		} else if (event.getPointerId() == 1) {
		    lastSecondX = event.getX();
		    lastSecondY = event.getY();
		}
	    }

	    if (scaleStarted && event.getType() == TouchEvent.Type.MOVE
                    &&
                        event.getPointerId() == 0) {
		// The camera moves against the drag at 50 px per unit, so deltaX = 100 shifts it 2 units
		// left.
		Vector3f loc = owner.getCamera().getLocation();
		loc.x -= event.getDeltaX() / 50;
		loc.y -= event.getDeltaY() / 50;
		MainMT.log.warning("event x = "
                                   + event.getDeltaX() + " y = " + event.getDeltaY());
		owner.getCamera().setLocation(loc);
	    }
	    if (event.getType() == TouchEvent.Type.SCALE_START) {
	    } else if (event.getType() == TouchEvent.Type.SCALE_MOVE
                    || event.getType()
                        == TouchEvent.Type.SCALE_END) {
		// Each scale event moves modelScale by a twentieth of the change: a factor of 1.2 gives
		// 1.01, a 1% gain, and the result is clamped to [0.3, 3.0].
		owner.modelScale = owner.modelScale * ((event.getScaleFactor() + 19) / 20);
		if (owner.modelScale >= 3.0f) {
		    owner.modelScale = 3.0f;
		} else if (owner.modelScale < 0.3f) {
		    owner.modelScale = 0.3f;
		}
		owner.pressed = false;
		if (event.getType() == TouchEvent.Type.SCALE_END) {
		    scaleStarted = false;
		}
	    }
	    if (!scaleStarted && dragging
                    &&
                        event.getType() == TouchEvent.Type.MOVE
                    && event.getPointerId() == 0) {
		// Touch mode rotates baseRotation; sensor mode turns the orbit yaw instead.
		if (!activity.isSensorMode()) {
		    TempVars vars = TempVars.get();
		    if (event.getType() == TouchEvent.Type.DOWN) {
			startX = event.getX();
			startY = event.getY();
		    } else if (event.getType() == TouchEvent.Type.MOVE
                            && event.getPointerId() == 0) {
			lastX = event.getX();
			lastY = event.getY();
			float dx = lastX - startX;
			float dy = lastY - startY;
			// The drag becomes an axis-angle vector: horizontal movement turns about Y and
			// vertical about X, a full-width or full-height drag being 2π. On a 1920-px-high view,
			// dy = 96 gives 96·2π/1920 = 0.1π about −X. The length is passed as the angle and the
			// normalized vector as the axis.
			vars.vect1.set(dy * -FastMath.TWO_PI
                                / owner.getCamera().getHeight(), dx * FastMath.TWO_PI
                                / owner.getCamera().getWidth(),
                                0);

			float len = vars.vect1.length();
			vars.vect1.normalizeLocal();
			owner.rotateBase(len, vars.vect1);
			// Moving the start to the current point makes the next MOVE rotate only by the new
			// step.
			startX = lastX;
			startY = lastY;
		    }
		    vars.release();
		} else {
		    float w = owner.getCamera().getWidth();
		    // dx is the drag as a fraction of the width; spinOrbit(dx / 2) turns 2π·dx, so a
		    // full-width drag makes one full turn.
		    float dx = event.getDeltaX() / w;
		    owner.spinOrbit(dx / 2);
		}
	    }
	} else {
	    // In edit mode pressed is cleared on every event.
	    owner.pressed = false;
	    try {
		if (event.getType() == TouchEvent.Type.SCALE_MOVE
                        || event.getType()
                            == TouchEvent.Type.SCALE_END) {
		    // Same scaling rule and clamp as in view mode.
		    owner.modelScale = owner.modelScale * ((event.getScaleFactor() + 19) / 20);
		    if (owner.modelScale >= 3.0f) {
			owner.modelScale = 3.0f;
		    } else if (owner.modelScale < 0.3f) {
			owner.modelScale = 0.3f;
		    }
		    owner.pressed = false;
		} else if (event.getType() == TouchEvent.Type.MOVE
                            && event.getPointerId() == 0) {
		    // A negative selectedModel means no model is selected.
		    if (owner.selectedModel < 0) {
			return;
		    }
		    // The selected motion's location is shifted and written back through setLocation.
		    Scene config = owner.scene.getConfig();
		    Vector3f modelLoc =
                                    config.getMotions()
                                    .get(owner.selectedModel)
                                .getLocation();
		    // 100 px of drag moves the model 1 unit; screen Y maps to −Z.
		    modelLoc.x = modelLoc.x + event.getDeltaX() / 100;
		    modelLoc.z = modelLoc.z - event.getDeltaY() / 100;
		    config.getMotions().get(owner.selectedModel)
                            .setLocation(modelLoc);
		}
	    } catch (Exception ex) {
		// Any exception from the config lookup or update is logged and the event is dropped.
		MainMT.log.log(Level.WARNING, "bone edit failed", ex);
	    }
	}

	// Runs in both modes. It records pointer 0 as the new start and pointer 1 as the new second
	// position, so the next event's step is measured from here.
	if ((event.getType() == TouchEvent.Type.DOWN || event.getType()
                ==
                    TouchEvent.Type.MOVE)
		&& event.getPointerId() == 0) {
	    startX = event.getX();
	    startY = event.getY();
	} else if ((event.getType() == TouchEvent.Type.DOWN || event.getType()
                    ==
                        TouchEvent.Type.MOVE)
		&& event.getPointerId() == 1) {
	    secondX = event.getX();
	    secondY = event.getY();
	}
    }

}
