/*
 * Declares an unchecked exception type with no fields or constructors of its own.
 */
package info.alvorio.mms.assetmanager;

public class AssetRuntimeException extends RuntimeException {
}
