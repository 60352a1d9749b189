/*
 * Stand-in for JSR 257's javax.microedition.contactless.TargetProperties: what the platform tells
 * about a tag that was brought near the phone; the app reads its UID.
 */
package javax.microedition.contactless;

public interface TargetProperties {
    /**
     * Only getUid is declared here. The JSR 257 interface also declares getTargetType, getUrl and
     * hasTargetType.
     */
    String getUid();
}
