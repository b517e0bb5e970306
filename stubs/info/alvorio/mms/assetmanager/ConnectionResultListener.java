// Stand-in: the same sign-in connection callback as OnConnectionFailedListener under its other name.
package info.alvorio.mms.assetmanager;

public interface ConnectionResultListener extends OnConnectionFailedListener {
}
