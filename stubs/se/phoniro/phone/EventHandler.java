/*
 * Stand-in for the Phoniro lock library's se.phoniro.phone.EventHandler: where the Controller
 * reports results, on a thread of its own.
 */
package se.phoniro.phone;

public interface EventHandler {
    void onComplete(Event event);

    void onError(Event event);
}
