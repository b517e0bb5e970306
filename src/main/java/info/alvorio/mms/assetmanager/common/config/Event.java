/*
 * Carries one change and knows which listener method to call with which values, so Observable can
 * deliver any event type.
 */
package info.alvorio.mms.assetmanager.common.config;

public interface Event<L> {
	public void dispatch(L listener);
}
