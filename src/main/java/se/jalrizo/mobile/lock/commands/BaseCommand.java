/*
 * Shared request framing and reply handling for lock commands. writeToStream writes the command id
 * as a short, then a length-prefixed parameter block, then a one-byte indicator. execute writes
 * the request through the connection and then reads the reply. Subclasses change parts of this by
 * overriding cmdId, getParamData, additionalCommandsIndicator or handleResponse. The last reply
 * handled here is kept so its battery level can be read afterwards.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.ClassUtil;
import se.jalrizo.mobile.lock.util.Log;

public abstract class BaseCommand implements Command {
    protected static final int MAX_RESPONSE_TIME = 10000;
    
    abstract public int cmdId();
    
    protected byte[] getParamData() throws IOException {
        return null;
    }
    
    /**
     * A null parameter block is written as a zero length with no bytes, so the length field is
     * always present; for example, three parameter bytes give the int 3 followed by those three
     * bytes.
     */
    protected void writeParamData(DataOutputStream outputStream) throws IOException {
        byte[] paramData = getParamData();
        if (paramData != null) {
            outputStream.writeInt(paramData.length);
            outputStream.write(paramData);
        } else {
            outputStream.writeInt(0);
        }
    }   

    protected int additionalCommandsIndicator() {
        return 0;
    }
    
    public void writeToStream(DataOutputStream outputStream) throws IOException {
        Log.debug("Writing " + ClassUtil.getClassName(this));
        outputStream.writeShort(cmdId());
        writeParamData(outputStream);
        outputStream.write(additionalCommandsIndicator());
    }
    
    public void execute(TBDN tbdn, LockConnection connection) throws IOException {
        connection.writeRequest(this);
        handleResponse(tbdn, connection);
    }
    
    /**
     * Reads a plain CommandResponse from the connection's input stream; subclasses that parse a
     * payload replace this.
     */
    protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
        handleResponse(new CommandResponse(connection.inputStream()));
    }

    private void handleResponse(CommandResponse commandResponse) throws IOException {
        lastResponse = commandResponse;
        commandResponse.throwLockExceptionIfStatusCodeWithError();
    }

    /**
     * Returns -1 until a reply has passed through the base handleResponse; subclasses that
     * override handleResponse without calling it leave lastResponse null.
     */
    public int lastBatteryStatus() {
        if (lastResponse != null) return lastResponse.getBatteryLevel(); else return -1;
    }
    
    protected CommandResponse lastResponse;
}
