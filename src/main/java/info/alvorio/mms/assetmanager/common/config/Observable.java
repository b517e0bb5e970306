/*
 * Listener registry holding weak references, so registering a listener does not keep it alive;
 * cleared references are pruned during notifying and removing. Every access locks the list, and
 * adding removes an existing entry first, so a listener appears at most once.
 */
package info.alvorio.mms.assetmanager.common.config;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Observable<L> {
	
	private final transient List<WeakReference<L>> listeners = new ArrayList<WeakReference<L>>();

	private List<WeakReference<L>> getListeners() {
		return listeners;
	}

	protected void notifyListeners(Event<L> evt) {
		synchronized (listeners) {
			Iterator<WeakReference<L>> itr = getListeners().iterator();
			while (itr.hasNext()) {
				L listener = itr.next().get();
				if (listener != null) {
					evt.dispatch(listener);
				} else {
					itr.remove();
				}
			}
		}
	}

	public void addListener(L listener) {
		synchronized (listeners) {
			removeListener(listener);
			WeakReference<L> ref = new WeakReference<L>(listener);
			listeners.add(ref);
		}
	}

	public void removeListener(L listener) {
		synchronized (listeners) {
			for (Iterator<WeakReference<L>> itr = listeners.iterator(); itr.hasNext();) {
				L existing = itr.next().get();
				// Matches by identity, and the same pass also drops references whose listener has
				// been collected.
				if (listener == existing || existing == null) {
					itr.remove();
				}
			}
		}
	}
}
