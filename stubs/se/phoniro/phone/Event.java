/*
 * Stand-in for the Phoniro lock library's se.phoniro.phone.Event (a vendor library whose licence
 * server can't be had): the result code of an operation and its message.
 */
package se.phoniro.phone;

public class Event {
    private final int code;
    private final String msg;

    Event(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
