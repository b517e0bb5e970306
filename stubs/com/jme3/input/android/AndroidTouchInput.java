// Stand-in for jme3-android's touch input and its OGLESContext, which hands it to the InputManager: a view's MotionEvents and ScaleGestureDetector scale events become jME TouchEvents; the context otherwise runs as jME's NullContext.
package com.jme3.input.android;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jme3.input.RawInputListener;
import com.jme3.input.TouchInput;
import com.jme3.input.dummy.DummyInput;
import com.jme3.input.event.TouchEvent;
import com.jme3.math.Vector2f;
import com.jme3.system.NullContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidTouchInput extends DummyInput implements TouchInput, View.OnTouchListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /** Named by AppSettings.setCustomRenderer; the InputManager gets its touch input. */
    public static class OGLESContext extends NullContext {
        public final AndroidTouchInput touchInput = new AndroidTouchInput();

        @Override
        public TouchInput getTouchInput() {
            return touchInput;
        }
    }

    private final List<TouchEvent> queue = new ArrayList<TouchEvent>();
    private final Map<Integer, Vector2f> lastPositions = new HashMap<Integer, Vector2f>();
    private RawInputListener listener;
    private ScaleGestureDetector scaleDetector;
    private View view;

    /** The view's touches reach the engine from now on. */
    public void setView(View view) {
        this.view = view;
        scaleDetector = new ScaleGestureDetector(view.getContext(), this);
        view.setOnTouchListener(this);
    }

    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            send(TouchEvent.Type.DOWN, event, event.getActionIndex());
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            send(TouchEvent.Type.UP, event, event.getActionIndex());
            break;
        case MotionEvent.ACTION_MOVE:
            for (int i = 0; i < event.getPointerCount(); ++i) {
                send(TouchEvent.Type.MOVE, event, i);
            }
        }
        return true;
    }

    /** Pointer i's event in jME's coordinates (y up) with its move since the pointer's last event; a move by nothing is left out. */
    private void send(TouchEvent.Type type, MotionEvent event, int i) {
        int id = event.getPointerId(i);
        Vector2f position = new Vector2f(event.getX(i), view.getHeight() - event.getY(i));
        Vector2f last = type == TouchEvent.Type.DOWN ? position : lastPositions.get(id);
        if (type == TouchEvent.Type.MOVE && position.equals(last)) {
            return;
        }
        lastPositions.put(id, position);
        TouchEvent touch = new TouchEvent(type, position.x, position.y, position.x - last.x, position.y - last.y);
        touch.setPointerId(id);
        add(touch);
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        scale(TouchEvent.Type.SCALE_START, detector);
        return true;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        scale(TouchEvent.Type.SCALE_MOVE, detector);
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        scale(TouchEvent.Type.SCALE_END, detector);
    }

    private void scale(TouchEvent.Type type, ScaleGestureDetector detector) {
        TouchEvent touch = new TouchEvent(type, detector.getFocusX(), view.getHeight() - detector.getFocusY(), 0, 0);
        touch.setScaleFactor(detector.getScaleFactor());
        add(touch);
    }

    private void add(TouchEvent touch) {
        synchronized (queue) {
            queue.add(touch);
        }
    }

    /** Called by the InputManager on the engine thread: the queued events go to it. */
    @Override
    public void update() {
        synchronized (queue) {
            for (TouchEvent touch : queue) {
                listener.onTouchEvent(touch);
            }
            queue.clear();
        }
    }

    @Override
    public void setInputListener(RawInputListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored, so touches never make mouse events; jME's touch input generates them when this is
     * set.
     */
    public void setSimulateMouse(boolean simulate) {
    }

    public boolean isSimulateMouse() {
        return false;
    }

    /**
     * Ignored, so no keyboard events are made; jME's touch input generates them when this is set.
     */
    public void setSimulateKeyboard(boolean simulate) {
    }

    public boolean isSimulateKeyboard() {
        return false;
    }

    /**
     * Ignored: only each MotionEvent's current position is read, never its historical samples, as
     * jME does when omitting them.
     */
    public void setOmitHistoricEvents(boolean omit) {
    }
}
