/*
 * Uploads new firmware to the lock and waits for it to be applied. The first request carries the
 * firmware descriptor. After an accepted reply, WriteFirmware sends one chunk per request and
 * reports progress in promille, and FinalizeFirmwareUpgrade follows unless the upload was
 * cancelled. The connection is then closed and reopened every two seconds, for up to three
 * minutes, while the lock restarts. Once reopened, the optional login runs again and status
 * polling decides the outcome. The inner commands read the outer firmware, isCancelled flag and
 * observer.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.jalrizo.mobile.lock.Firmware;
import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.LockException;
import se.jalrizo.mobile.lock.TBDN;
import se.jalrizo.mobile.lock.TimedOutException;
import se.jalrizo.mobile.lock.responses.CommandResponse;

public class UpgradeFirmwareCommand extends LongRunningCommand {
    public static interface ProgressObserver {
        /** Progress in promille. */
        void onProgressChanged(int progress);
    }
    
    public class FinalizeFirmwareUpgrade extends BaseCommand {
        public int cmdId() {
            return 0x3f;
        }
    }
    
    public class WriteFirmware extends BaseCommand {
        Firmware.ChunkEnumeration chunksEnum;

        @Override
        public void execute(TBDN tbdn, LockConnection connection) throws IOException {
            // The enumeration is kept in a field because writeParamData pulls the next chunk from
            // it, so each loop pass sends one chunk.
            chunksEnum = (Firmware.ChunkEnumeration) firmware.chunks();
            // Cancelling stops the upload between chunks; the reply to a chunk already sent is
            // still read first.
            while (chunksEnum.hasMoreElements() && !isCancelled) {
                connection.writeRequest(this);
                new CommandResponse(connection.inputStream()).throwLockExceptionIfStatusCodeWithError();
                // Progress is the current data index times 1000 over the firmware size; for
                // example, 30000 of 120000 bytes gives 250. Multiplying first keeps integer
                // division from rounding to zero.
                notifyProgressObserver((chunksEnum.getCurrentDataIndex()*1000)/firmware.size());
            }
        }

        @Override
        public int cmdId() {
            return 0x3e;
        }
        
        @Override
        public void writeParamData(DataOutputStream outputStream) throws IOException {
            int dataIndex = chunksEnum.getCurrentDataIndex();
            byte[] chunk = chunksEnum.nextChunk();
            int chunkLength = chunk.length;

            // Every chunk request declares the same length: 4 bytes of data index, 2 bytes of
            // chunk length, and a body padded to the maximum chunk length. For example, a maximum
            // of 128 declares 134, and a final 100-byte chunk is followed by 28 bytes of 0xFF.
            int totalLength = 4 + 2 + chunksEnum.getMaxChunkLength();
            outputStream.writeInt(totalLength);
            outputStream.writeInt(dataIndex);
            outputStream.writeShort(chunkLength);
            outputStream.write(chunk, 0, chunkLength);
            
            // End of firmware data must be filled with $FF byte data
            if (chunkLength < chunksEnum.getMaxChunkLength()) {
                byte[] tail = new byte[chunksEnum.getMaxChunkLength()-chunkLength];
                for(int i=0; i<tail.length; i++) {
                    tail[i]=(byte)0xff;
                }
                outputStream.write(tail);
            }
        }
    }
    
    public class GetFirmwareVersion extends BaseCommand {
        public int cmdId() {
            return 0x3c;
        }
    }
    
    private Firmware firmware;
    private LoginCommand loginCmd;
    private ProgressObserver observer;
    
    public UpgradeFirmwareCommand(Firmware firmware, LoginCommand loginCmd) {
        super(120000);
        this.firmware = firmware;
        this.loginCmd = loginCmd;
    }

    public void setProgressObserver(ProgressObserver progressObserver) {
        observer = progressObserver;
    }

    private void notifyProgressObserver(int progress) {
        if (observer != null)
            observer.onProgressChanged(progress);
    }

    /**
     * The descriptor is serialized into memory so that BaseCommand can write its length in front
     * of it.
     */
    protected byte[] getParamData() throws IOException {
        ByteArrayOutputStream bufferedOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(bufferedOutputStream);
        firmware.writeDescriptorToStream(dataOut);
        
        return bufferedOutputStream.toByteArray();
    }

    public void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
        new CommandResponse(connection.inputStream()).throwLockExceptionIfStatusCodeWithError();
        new WriteFirmware().execute(tbdn, connection);
        if (!isCancelled) new FinalizeFirmwareUpgrade().execute(tbdn, connection);
        
        // A short pause comes before closing the connection, ahead of the reconnect attempts.
        try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
        connection.close();
        
        // The reconnect window is 180000 ms. Each pass first honours cancellation, then sleeps two
        // seconds, then gives up with TimedOutException once past the window, so a failed reopen
        // is retried about every two seconds.
        long retryTime = System.currentTimeMillis()+180000;
        while (true) {
            if (isCancelled) throw new LockException("Upgrade cancelled.");
            try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }
            if (System.currentTimeMillis() > retryTime) throw new TimedOutException();
        try {
            connection.reopen();
        } catch (IOException e1) {
            System.out.println("Retrying in two seconds...");
            continue;
        }
        // Re-authenticates on the fresh connection before status is polled; without a login
        // command, polling starts directly.
        if (loginCmd != null) loginCmd.execute(tbdn, connection);
        break;
        }
        
        // The upgrade's outcome is judged by status polling with the 120000 ms timeout passed to
        // the constructor.
        waitForOperationFinish(tbdn, connection);
    }

    public int cmdId() {
        return 0x3D;
    }
}
