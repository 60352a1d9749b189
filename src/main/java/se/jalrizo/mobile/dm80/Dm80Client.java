/*
 * Keeps a socket session to the server at address and exchanges framed messages with it. Outgoing
 * XML gets a declaration prefix, is encrypted by SttCipher, Base64-encoded and wrapped between
 * bytes 2 and 3; incoming frames are Base64-decoded, decrypted, gunzipped and parsed. send and
 * sendFirst queue a message, then either start the reader thread in run, which connects, or let
 * checkOutQueue hand the queue head to the Sender thread. A Post or Request stays pending until a
 * matching Ack, Nack or Response arrives or resend gives up. stop aborts everything queued and
 * closes the connection, and one Timer runs every retry, response and keep-alive task.
 */
package se.jalrizo.mobile.dm80;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.dm80.data.SttXmlParser;
import se.jalrizo.mobile.util.Base64;
import se.jalrizo.mobile.util.Base64InputStream;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FilterInputStream;
import se.jalrizo.mobile.util.GZIPInputStream;
import se.jalrizo.mobile.util.StringUtil;
import se.jalrizo.mobile.util.SttCipher;

/**
 * run is the body of the reader thread started by connect; the stop flag, the queue and the timers
 * are shared with the Sender thread and the Timer thread.
 */
public class Dm80Client implements Runnable {

    /**
     * Input stream of the current connection, replaced on each connect and nulled by stop, which
     * lets a finishing reader thread tell whether its session is still the current one.
     */
    private InputStream is;

    /**
     * With mode 0, the default value of connectionMode, scheduleKeepAliveTimer disconnects after
     * the keep-alive timeout passes with no incoming message; with CONNECTION_MODE_KEEP_ALIVE it
     * sends a KeepAliveRequest instead.
     */
    public static int CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY = 0;

    public static int CONNECTION_MODE_KEEP_ALIVE = 1;

    /**
     * Thread that writes one message at a time from a single-slot mailbox and reports the outcome
     * through the message's onSuccessfulSend or onFailureOrTimeout callback.
     */
    private static class Sender extends Thread {
        private OutputStream os;

        private final Dm80Client client;

        public Sender(Dm80Client client, OutputStream os) {
            this.client = client;
            this.os = os;
            start();
            setPriority(Thread.NORM_PRIORITY);
        }

        /**
         * Holds this monitor except while inside wait, so a send made during a write blocks until
         * the write ends. A wakeup that finds no message, as after stopSender, leaves the loop and
         * ends the thread.
         */
        public synchronized void run() {
            client.listener.dm80ClientDebug("Starting sender socket thread.");

            while (true) {
                if (msg == null) {
                    try {
                        wait();
                    }
                    catch (InterruptedException ignore) {
                    }
                }
                if (msg != null) {
                    try {
                        // Framing and encryption happen on this thread, just before the bytes are
                        // written.
                        String data = wrapDataInPkg(msg.getMsg());
                        byte[] byteData = data.getBytes("UTF-8");
                        os.write(byteData);
                        os.flush();
                        msg.onSuccessfulSend();
                    }
                    catch (Exception e) {

                        // Any failure, including one while framing, is reported to the message;
                        // the slot is still cleared below, so the next send is accepted.
                        msg.onFailureOrTimeout();
                        client.notifyClientError("Failed sending.", e);
                    }

                    msg = null;
                }
                else {
                    break;
                }
            }

            client.listener.dm80ClientDebug("Stopped sender socket thread.");

        }

        OutgoingMessage msg;

        /**
         * Accepts a message only when the slot is empty. false makes checkOutQueue retry later;
         * this happens when a message has been set but not yet taken up by run.
         */
        public synchronized boolean send(OutgoingMessage msg) {
            if (this.msg == null) {
                this.msg = msg;
                this.notify();
                return true;
            }
            return false;
        }

        public synchronized void start() {
            super.start();
        };

        /**
         * Clearing the slot before notify makes the woken run loop find no message and exit.
         */
        public synchronized void stopSender() {
            msg = null;
            this.notify();
        }

        /**
         * Builds the frame: byte 2, the Base64 text of the encrypted XML, then byte 3, the same
         * markers SttStartStopStream looks for when receiving. Returns null after reporting if
         * encryption or encoding throws.
         */
        private String wrapDataInPkg(String xml) {
            String packageStart = ((char) 02) + "";
            String packageEnd = ((char) 03) + "";

            xml = "<?xml version=\"1.0\"?>" + xml;

            client.listener.dm80ClientDebug("Sending: " + xml);

            String encryptedXml = null;
            try {
                byte[] bytes = SttCipher.EncryptMessage(xml.getBytes("UTF-8"));
                encryptedXml = Base64.encode(bytes);
            }
            catch (Exception e) {
                client.notifyClientError("Failed to encrypt or encode msg.", e);
                return null;
            }

            return packageStart + encryptedXml + packageEnd;
        }

    }

    /**
     * Callbacks through which the client reports progress, received data and errors; they are
     * called from the reader, sender and timer threads as well as from the caller's thread.
     */
    public interface IDm80ClientListener {

        public void dm80ClientError(String message, Throwable e);

        public void dm80ClientConnecting();

        public void dm80ConnectionAttemptFailed(int attemptCount);

        public void dm80ClientConnected();

        public void dm80ClientReceivedData(Object post);

        public void dm80ClientDisconnected();

        public void dm80ClientDebug(String text);

        /**
         * Called from the Dm80Client constructor so the listener holds its client.
         */
        public void setClient(Dm80Client client);

    }

    /**
     * Input filter that yields the bytes of one frame. waitForMessageStart skips to the start byte
     * 2, reads then return data until byte 3, and after that return -1 until the next
     * waitForMessageStart.
     */
    public static class SttStartStopStream extends FilterInputStream {
        boolean isEofReached = false;

        public SttStartStopStream(InputStream in) throws IOException {
            super(in);
        }

        /**
         * Built on the single-byte read so the end marker is honoured. Returns how many bytes were
         * read before the frame or stream ended, or -1 when none were; for example off 0 and len 4
         * with only 2 bytes left in the frame returns 2.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int i;
            for (i = off; i < off + len; i++) {
                int data = read();
                if (data == -1) {
                    if (i == off) {
                        return -1;
                    }
                    else {
                        return i - off;
                    }
                }
                b[i] = (byte) (data & 0xff);
            }
            return len;
        }

        public int read() throws IOException {
            if (isEofReached) {
                return -1;
            }

            // The end of the underlying stream also gives -1 but leaves isEofReached unset, so the
            // next waitForMessageStart throws EOFException.
            int data = in.read();
            if (data == -1) {
                return -1;
            }
            else if (data == 3) {
                System.out.println("Read EOF");
                isEofReached = true;
                return -1;
            }
            return data & 0xff;
        }

        /**
         * Discards every byte up to and including the start marker, so bytes between frames are
         * ignored. The end of the underlying stream throws EOFException, which ends the read loop
         * in run.
         */
        public void waitForMessageStart() throws IOException {
            isEofReached = false;

            int value;
            do {
                value = in.read();
                if (value == -1) {
                    throw new EOFException();
                }
            } while (value != 2);

            System.out.println("Read SOF");
        }
    }

    /**
     * Exception that takes its message from the wrapped exception.
     */
    public static class Dm80ClientException extends Exception {
        Exception innerException;

        private final Dm80Client client;

        public Dm80ClientException(Dm80Client client, Exception innerException) {
            this.client = client;
            this.innerException = innerException;
        }

        public String getMessage() {
            return innerException.getMessage();
        }
    }

    private SocketConnection socket;

    private OutputStream os;

    private String address = "";

    /**
     * Messages waiting to go out. The pending Post or Request stays here as msgBeingSent until it
     * is answered, given up or aborted.
     */
    private Vector outQueue = new Vector();

    private Sender sender;

    /**
     * Post or Request awaiting its Ack, Nack or Response; null when none is pending, which is the
     * only state in which checkOutQueue sends the next queue head.
     */
    private OutgoingMessage msgBeingSent;

    /**
     * Resends done for msgBeingSent; reset to 0 when a new message starts and when retries are
     * given up.
     */
    private int msgResendCount;

    /**
     * True when no session is running; it starts true so the first send calls connect. connect
     * clears it and stop sets it.
     */
    boolean stop = true;

    IDm80ClientListener listener;

    private Timer timer;

    private TimerTask responseTimerTask;

    private TimerTask keepAliveTimerTask;

    private int connectionMode;

    /**
     * MessageID of the last parsed message; a received Post is acknowledged with it.
     */
    private String lastReceivedMessageID;

    private Dm80Settings settings = Dm80Settings.defaultSettings;

    /**
     * Moves the application clock only when it differs from the server time by more than a minute.
     * Example: a server 90 s ahead gives diff 90000 > 60000 and adjusts; 30 s ahead leaves the
     * clock alone.
     */
    private static void syncTimeWithExternalSource(Date extDate) {
        Date localDate = CalendarUtil.getTime();
        long diff = extDate.getTime() - localDate.getTime();
        if (Math.abs(diff) > 60 * 1000) {
            String b4Time = CalendarUtil.getDateTimeString();
            CalendarUtil.setDiff(extDate);
            EventLog.add("Adjusting time (diff=" + diff + "). Before: "
                    + b4Time + ", After: " + CalendarUtil.getDateTimeString());
        }
    }

    public void setSettings(Dm80Settings settings) {
        this.settings = settings;
    }

    /**
     * Registers itself with the listener. The single Timer runs all retry, response and keep-alive
     * tasks on one thread, one after another.
     */
    public Dm80Client(IDm80ClientListener listener) {
        this.listener = listener;
        listener.setClient(this);
        timer = new Timer();
    }

    private void cancelResponseMonitor() {
        cancelResponseTimer();
    }

    /**
     * Hands the queue head to the Sender when nothing is pending. A Post or Request becomes
     * msgBeingSent with a response timer; an Ack leaves the queue at once because nothing answers
     * it. If the Sender's slot is full, the check repeats in 5 seconds.
     */
    synchronized final void checkOutQueue() {
        listener.dm80ClientDebug("Checking outgoing msg queue.");
        listener.dm80ClientDebug("OutQueue: " + StringUtil.join(outQueue, ", "));

        if (sender == null) {

            listener.dm80ClientDebug("No sender active, doing nothing with the out queue.");
            return;
        }
        if (msgBeingSent == null && outQueue.size() > 0) {
            listener.dm80ClientDebug("Found queued msg.");
            OutgoingMessage msgToSend = (OutgoingMessage) outQueue.firstElement();

            boolean sendSuccess = sender.send(msgToSend);
            if (sendSuccess) {
                if (msgToSend instanceof Post || msgToSend instanceof Request) {
                    msgResendCount = 0;
                    msgBeingSent = msgToSend;

                    scheduleResponseTimer();
                }
                else if (msgToSend instanceof Ack) {
                    outQueue.removeElement(msgToSend);
                    listener.dm80ClientDebug("Removed msg from out queue: "
                            + msgToSend.toString());
                }
            }
            else {
                listener.dm80ClientDebug("Delayed sending, sender busy.");
                timer.schedule(new TimerTask() {
                    public void run() {
                        checkOutQueue();
                    }
                }, 5 * 1000);
            }

        }
        else if (msgBeingSent != null) {
            listener.dm80ClientDebug("Found msg still being sent: "
                    + msgBeingSent.toString());
        }
    }

    /**
     * Does nothing while a session runs. Otherwise stop is cleared before the reader thread
     * starts, so further sends made before it connects do not start a second thread.
     */
    private synchronized void connect() {
        if (!stop) {
            return;
        }
        notifyConnectingEvent();

        stop = false;
        Thread t = new Thread(this);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public synchronized void disconnect() {
        listener.dm80ClientDebug("Disconnecting...");
        stop();
    }

    public String getAddress() {
        return address;
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    /**
     * Returns the queue head, which may be the message still awaiting its answer, or null when the
     * queue is empty.
     */
    public OutgoingMessage getFirstMsgInQueue() {
        if (outQueue.size() > 0) {
            return (OutgoingMessage) outQueue.firstElement();
        }

        return null;
    }

    /**
     * True from the moment run opens the socket until stop closes it, including before the streams
     * are open.
     */
    public boolean isConnected() {

        return socket != null;
    }

    private void notifyClientError(String errorMessage, Throwable e) {
        listener.dm80ClientError(errorMessage, e);
    }

    /**
     * Messages queued while connecting are sent once the connection is up.
     */
    private void notifyConnectedEvent() {
        listener.dm80ClientConnected();
        checkOutQueue();
    }

    private void notifyConnectingEvent() {
        listener.dm80ClientConnecting();
    }

    private void notifyConnectionAttemptFailed(int attemptCount) {
        listener.dm80ConnectionAttemptFailed(attemptCount);
    }

    private void notifyDisconnectedEvent() {
        listener.dm80ClientDisconnected();
    }

    private void notifyReceivedPostData(Object post) {
        listener.dm80ClientReceivedData(post);
    }

    /**
     * Parses one decoded message whose root tag names its type. An Error root is reported and ends
     * parsing at once. Otherwise MessageID and DateTime come first and the clock is synced. An Ack
     * or Nack settles msgBeingSent only when it is a Post with the same msgId. An optional Data
     * element is then walked, and the root's end tag is required.
     */
    private synchronized void parseXmlMessage(SttXmlParser p) throws Exception {
        p.nextTag();
        String msgType = p.getName();

        if ("Error".equals(msgType)) {
            String errorMsg = p.parseError();
            notifyClientError("Received error msg: " + errorMsg, null);

            return;
        }

        lastReceivedMessageID = p.nextTextTag("MessageID");
        String xsdDateTime = p.nextTextTag("DateTime");
        syncTimeWithExternalSource(CalendarUtil.parseDate(xsdDateTime));

        if ("Ack".equals(msgType)) {
            listener.dm80ClientDebug("Received Ack with msgId=" + lastReceivedMessageID);
            OutgoingMessage curMsg = msgBeingSent;

            if (curMsg instanceof Post && lastReceivedMessageID.equals(curMsg.msgId)) {
                listener.dm80ClientDebug("Handling Ack with msgId=" + lastReceivedMessageID);
                Post msgBeingSentAsPost = (Post) curMsg;
                // The message is removed and its timer cancelled before onAck runs, so a message
                // the callback sends is not held back by this one.
                removeMsgBeingSent();
                cancelResponseMonitor();

                msgBeingSentAsPost.onAck();
            }
            else if (curMsg != null) {
                // An Ack for another id, or one arriving with nothing pending, is only logged.
                listener.dm80ClientDebug("Skipped Ack, expected msgId=" + curMsg.msgId);
            }
            else {
                listener.dm80ClientDebug("Skipped unexpected Ack");
            }

        }
        else if ("Nack".equals(msgType)) {
            listener.dm80ClientDebug("Received Nack with msgId=" + lastReceivedMessageID);
            if (msgBeingSent instanceof Post
                    && lastReceivedMessageID.equals(msgBeingSent.msgId)) {
                Post msgBeingSentAsPost = (Post) msgBeingSent;
                removeMsgBeingSent();
                cancelResponseMonitor();

                msgBeingSentAsPost.onNack();
            }
            else {
                listener.dm80ClientDebug("Skipped Nack, expected msgId="
                        + (msgBeingSent != null ? msgBeingSent.msgId : null));
            }
        }

        // Moves to the element after DateTime: either Data or the end of the root.
        p.nextTag();

        if (p.getName().equals("Data")) {
            // Each child of Data is dispatched. A Response for the pending Request with the same
            // MessageID goes to that Request's parseResponse, and children of a Post go to the
            // listener; anything else is skipped. After parseResponse the pending message is
            // cleared, so later children are compared with whatever checkOutQueue makes pending
            // next.
            while (p.nextTag() == SttXmlParser.START_TAG) {
                if (msgBeingSent instanceof Request
                        && "Response".equals(msgType)
                        && lastReceivedMessageID.equals(msgBeingSent.msgId)) {
                    Request requestMsg = (Request) msgBeingSent;
                    cancelResponseMonitor();
                    requestMsg.parseResponse(p);
                    removeMsgBeingSent();
                    checkOutQueue();
                }
                else if ("Post".equals(msgType)) {
                    Object post = p.parsePostData();
                    // A null result from parsePostData is not passed to the listener.
                    if (post != null) {
                        notifyReceivedPostData(post);
                    }
                }
                else {
                    p.skipTag();
                }
            }

            p.require(SttXmlParser.END_TAG, "Data");
            p.nextTag();
        }

        p.require(SttXmlParser.END_TAG, msgType);

        // The Ack carries the received MessageID; none is sent once the session is stopping.
        if ("Post".equals(msgType) && !stop) {
            sendAck(lastReceivedMessageID);
        }
    }

    /**
     * Takes the pending message off the queue, then schedules a queue check 500 ms later; the
     * check is scheduled even when nothing was pending.
     */
    private synchronized void removeMsgBeingSent() {
        if (msgBeingSent != null) {
            outQueue.removeElement(msgBeingSent);
            listener.dm80ClientDebug(new StringBuffer("Removed ").append(
                    msgBeingSent.toString()).append(" from the out queue.")
                    .toString());
            msgBeingSent = null;
        }

        timer.schedule(new TimerTask() {
            public void run() {
                checkOutQueue();
            }
        }, 500);
    }

    /**
     * Retries the connection until it opens or stop is set, then reads frames until the stream
     * ends or fails or the session is stopped.
     */
    public void run() {
        listener.dm80ClientDebug("Starting socket read thread.");

        int attemptCount = 0;
        while (!stop) {
            try {
                attemptCount++;

                listener.dm80ClientDebug("Connecting...");
                socket = (SocketConnection) Connector.open("socket://"
                        + address);

                is = socket.openInputStream();
                os = socket.openOutputStream();

                // Each connection gets its own Sender, which writes to this connection's output
                // stream.
                sender = new Sender(this, this.os);

                notifyConnectedEvent();
                break;
            }
            catch (Exception e) {
                e.printStackTrace();

                if (!stop) {
                    notifyConnectionAttemptFailed(attemptCount);
                }

                if (!stop) {
                    // Waits 10 s after each of the first six failed attempts and 60 s after later
                    // ones, so attempt 7 is followed by a one-minute wait.
                    long warmUpSleep = attemptCount <= 6 ? 10000 : 60000;
                    try {
                        Thread.sleep(warmUpSleep);
                    }
                    catch (InterruptedException ignore) {
                    }
                }
            }
        }

        // stop set while connecting means disconnect was called; the thread ends without a
        // disconnected event.
        if (stop) {

            return;
        }

        // This thread's session. Once it is stopped, a send may already have started the next one,
        // which this thread must not stop.
        InputStream sessionIs = is;
        try {
            SttStartStopStream stream = new SttStartStopStream(
                    new DataInputStream(is));

            while (!stop) {
                listener.dm80ClientDebug("Waiting for message.");
                stream.waitForMessageStart();

                listener.dm80ClientDebug("Received message.");
                // Decoding chain for one frame: the frame's bytes are Base64-decoded and then
                // decrypted, and reading stops at the end marker.
                SttCipher.InputStream cipherStream = new SttCipher.InputStream(
                        new Base64InputStream(stream));

                try {
                    // The whole decrypted message is buffered first, so it can be logged and then
                    // gunzipped from memory.
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    for (int b = cipherStream.read(); b != -1; b = cipherStream.read()) {
                        received.write(b);
                    }
                    byte[] message = received.toByteArray();
                    EventLog.addCompressedBuffer(message);
                    SttXmlParser parser = new SttXmlParser(new GZIPInputStream(
                            new ByteArrayInputStream(message)));
                    parseXmlMessage(parser);
                    listener.dm80ClientDebug("Parsed message.");
                }
                catch (IOException e) {
                    // A frame that fails to decode or parse counts as a failed attempt for the
                    // pending message and triggers an immediate resend, which uses up one retry.
                    // Exceptions other than IOException reach the outer handlers and end the
                    // session.
                    notifyClientError("Failed parsing XML.", e);

                    if (msgBeingSent != null) {
                        msgBeingSent.onFailureOrTimeout();

                        resend();
                    }
                }

                System.gc();

                // Restarted after every message, so the keep-alive or inactivity timeout counts
                // from the last received message; no such timer runs before the first message
                // arrives.
                scheduleKeepAliveTimer();
            }
        }
        catch (EOFException e) {
            if (!stop && is == sessionIs) {
                listener.dm80ClientDebug("The socket stream ended.");
                stop();
            }
        }
        catch (IOException e) {
            if (!stop && is == sessionIs) {
                notifyClientError("Failed receiving data.", e);
                stop();
            }
        }
        catch (Exception e) {
            if (!stop && is == sessionIs) {
                notifyClientError("General read failure.", e);
                stop();
            }
            else {
                // Failures after a stop, or from an older session, are still reported but change
                // nothing.
                notifyClientError("Unknown error", e);
            }
        }

        listener.dm80ClientDebug("Stopped socket read thread.");
        // Reaching here with stop false means a newer session has been started, so no disconnected
        // event is sent for it.
        if (stop) {
            notifyDisconnectedEvent();
        }
    }

    /**
     * Replaces any earlier keep-alive task. In keep-alive mode the task sends a KeepAliveRequest,
     * which is answered like any Request; otherwise it disconnects. The setting is in seconds, so
     * a value of 30 schedules the task after 30000 ms.
     */
    private void scheduleKeepAliveTimer() {
        if (keepAliveTimerTask != null) {
            keepAliveTimerTask.cancel();
        }
        if (connectionMode == CONNECTION_MODE_KEEP_ALIVE) {
            keepAliveTimerTask = new TimerTask() {

                public final void run() {
                    send(new KeepAliveRequest());
                }
            };
        }
        else {
            keepAliveTimerTask = new TimerTask() {

                public final void run() {
                    if (!stop) {
                        listener.dm80ClientDebug("Disconnecting due to inactivity.");
                        disconnect();
                    }
                }
            };
        }

        timer.schedule(keepAliveTimerTask, settings.keepAliveTimeout() * 1000L);
    }

    /**
     * Does nothing when no response timer is set.
     */
    private synchronized void cancelResponseTimer() {
        if (responseTimerTask != null) {
            try {
                responseTimerTask.cancel();
            }
            catch (Exception e) {
                listener.dm80ClientError("Failed to cancel response timer.", e);
            }
            responseTimerTask = null;
        }
    }

    /**
     * Called by the response timer and after a failed parse. It resends while msgResendCount is at
     * most the retry limit, then gives up, reports the failure to the message and disconnects.
     * Example: with a limit of 3, timeouts at counts 0 to 3 resend four times; the fifth timeout
     * finds 4 > 3 and logs 5 times.
     */
    synchronized final void resend() {
        listener.dm80ClientDebug("Resending "
                + msgBeingSent);

        if (msgBeingSent == null) {
            msgResendCount = 0;
        }
        else if (msgResendCount <= getMsgMaxRetryCount(msgBeingSent)) {
            listener.dm80ClientDebug("Response timeout: "
                    + msgResendCount);
            msgResendCount++;
            sender.send(msgBeingSent);
            scheduleResponseTimer();

        }
        else {
            listener.dm80ClientDebug("Response timed out "
                    + (msgResendCount + 1)
                    + " times. Skipping msg.");
            msgResendCount = 0;
            msgBeingSent.onFailureOrTimeout();
            listener.dm80ClientDebug("Disconnecting due to request failure.");
            disconnect();

        }
    }

    /**
     * Replaces any running response timer. The message's timeout is in seconds, and no task is
     * scheduled when nothing is pending.
     */
    private synchronized void scheduleResponseTimer() {
        cancelResponseTimer();

        responseTimerTask = new TimerTask() {

            public final void run() {
                resend();
            }
        };

        if (msgBeingSent != null) {
            timer.schedule(responseTimerTask, getMsgTimeout(msgBeingSent) * 1000);
        }
    }

    /**
     * A value of -1 on the message selects the retry limit from the settings.
     */
    private long getMsgMaxRetryCount(OutgoingMessage msg) {
        if (msg.getMaxRetryCount() == -1) {
            return settings.maxRetryCount();
        }
        return msg.getMaxRetryCount();
    }

    /**
     * A value of -1 likewise selects the request timeout from the settings, in seconds.
     */
    private long getMsgTimeout(OutgoingMessage msg) {
        if (msg.getTimeout() == -1) {
            return settings.requestTimeout();
        }
        return msg.getTimeout();
    }

    /**
     * Queues at the tail and sets this client as the message's sender. If no session runs, connect
     * starts one and the queue is sent once connected; otherwise the queue is checked now.
     */
    public void send(OutgoingMessage msg) {
        msg.setSender(this);
        outQueue.addElement(msg);
        listener.dm80ClientDebug("Queued msg: " + msg.toString());

        if (stop) {
            this.connect();
        }
        else {
            checkOutQueue();
        }
    }

    /**
     * Each acknowledged Post gets an Ack of its own, so an Ack still queued keeps its Post's
     * msgId.
     */
    private void sendAck(String lastReceivedMessageID) {
        Ack ack = new Ack();
        try {
            ack.msgId = lastReceivedMessageID;
        }
        catch (NumberFormatException e) {
        }
        send(ack);
    }

    /**
     * Like send, but puts the message at the head of the queue; a message already awaiting its
     * answer is not displaced.
     */
    public void sendFirst(OutgoingMessage msg) {
        msg.setSender(this);
        outQueue.insertElementAt(msg, 0);
        listener.dm80ClientDebug("Queued first msg: " + msg.toString());

        if (stop) {
            this.connect();
        }
        else {
            checkOutQueue();
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setConnectionMode(int connectionMode) {
        this.connectionMode = connectionMode;
    }

    /**
     * Drops queued messages without calling their onAbort, unlike stop.
     */
    public void purgeOutQueue() {
        outQueue.removeAllElements();
    }

    /**
     * Ends the session once and returns false if it was already stopped. stop is set first, so the
     * reader thread sees it when its stream is closed and does not stop again. The pending message
     * is aborted and removed before the queued ones, so it gets onAbort once; then the timers are
     * cancelled, the Sender is told to exit, and the streams and socket are closed and nulled.
     */
    private boolean stop() {
        if (stop) {

            return false;
        }

        listener.dm80ClientDebug("Stopping socket read thread.");

        try {
            stop = true;

            if (msgBeingSent != null) {
                try {
                    msgBeingSent.onAbort();
                }
                catch (Exception e) {
                    listener.dm80ClientError(
                            "Exception in onFailureOrTimeout.", e);
                }

                outQueue.removeElement(msgBeingSent);
                msgBeingSent = null;
            }
            msgResendCount = 0;

            for (int i = 0; i < outQueue.size(); i++) {
                OutgoingMessage outMsg = (OutgoingMessage) outQueue.elementAt(i);
                try {
                    outMsg.onAbort();
                }
                catch (Exception e) {
                    listener.dm80ClientError("Exception in onAbort.", e);
                }
            }

            outQueue.removeAllElements();

            cancelResponseMonitor();
            if (keepAliveTimerTask != null) {
                keepAliveTimerTask.cancel();
                keepAliveTimerTask = null;
            }

            if (sender != null) {
                sender.stopSender();
                sender = null;
            }

            if (is != null) {
                is.close();
                is = null;
            }

            if (os != null) {
                os.close();
                os = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
        catch (IOException e) {
            // If a close throws, the closes after it are skipped and the error is reported; true
            // is still returned.
            this.notifyClientError("Error while disconnecting.", e);
        }

        return true;
    }

}
