/*
 * Stand-in for JSR 257's javax.microedition.contactless.TargetType (not served by any registry):
 * only the NDEF tag type the app listens for.
 */
package javax.microedition.contactless;

public final class TargetType {
    public static final TargetType NDEF_TAG = new TargetType();

    private TargetType() {
    }
}
