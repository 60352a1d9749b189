/*
 * Stand-in for JSR 257's javax.microedition.contactless.TargetListener: called on a platform
 * thread when a tag is presented.
 */
package javax.microedition.contactless;

public interface TargetListener {
    void targetDetected(TargetProperties[] properties);
}
