/*
 * Downloads the lock's log in two phases over one connection. The first reply carries an unsigned
 * 16-bit entry count, which sizes the owner's logEntries array. GetLogChunk requests are then
 * repeated, and each reply appends 16-byte entries starting at receivedLogCount until that counter
 * reaches the array length. The chunk command and its response write straight into the outer
 * command's fields, so both phases share that state.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.LogEntry;
import se.jalrizo.mobile.lock.TBDN;
import se.jalrizo.mobile.lock.responses.CommandResponse;

public class GetLogCommand extends BaseCommand {
    public static class LogSizeResponse extends CommandResponse {
        private final GetLogCommand owner;

        public LogSizeResponse(GetLogCommand self, DataInputStream inputStream)
                throws IOException {
            super(inputStream);
            owner = self;
            // An error reply need not carry the count, so the status is checked first.
            throwLockExceptionIfStatusCodeWithError();
            // readUnsignedShort gives 0 to 65535 entries; a count of 0 makes the chunk loop in
            // handleResponse run zero times.
            owner.logEntries = new LogEntry[inputStream.readUnsignedShort()];
        }
    }

    public static class GetLogChunk extends BaseCommand {
        public static class LogChunkResponse extends CommandResponse {
            
            private final GetLogChunk logChunk;

            public LogChunkResponse(GetLogChunk self, DataInputStream inputStream)
                    throws IOException {
                super(inputStream);
                logChunk = self;
                // The count is the data length divided by 16, truncated; for example, 40 bytes
                // give 2 entries. Because Java division truncates toward zero, only a length of
                // -16 or below yields a negative count and is rejected.
                int logEntryCount = this.dataLength() / 16;
                if (logEntryCount < 0) {
                    throw new IOException("Invalid log chunk length: " + this.dataLength());
                }
                
                // Chunk entries are placed after the ones already received
                LogEntry[] entries = logChunk.owner.logEntries;
                for (int i = 0; i < logEntryCount; i++) {
                    LogEntry entry = readLogEntry(inputStream);
                    int index = logChunk.owner.receivedLogCount + i;
                    // Entries past the announced count are still read, which consumes them from
                    // the stream, but they are not stored.
                    if (index < entries.length) {
                        entries[index] = entry;
                    }
                }
                
                // The counter grows by the full chunk count, including entries not stored, and
                // this is what ends the loop in the outer handleResponse.
                logChunk.owner.receivedLogCount += logEntryCount; 
            }

            /**
             * One entry is a date via readDate, then six bytes decoded into the address string
             * with the platform default charset, then one byte each for operation code and status,
             * then a two-byte field that is skipped.
             */
            private LogEntry readLogEntry(DataInputStream input) throws IOException {
                Date date = readDate(input);
                byte[] addressBytes = new byte[6];
                input.read(addressBytes);
                String lockAddress = new String(addressBytes);
                int operationCode = input.read();
                int operationStatus = input.read();
                input.readShort(); // unused
                return new LogEntry(date, lockAddress, operationCode, operationStatus);
            }
        }

        
        private final GetLogCommand owner;

        public GetLogChunk(GetLogCommand self) {
            owner = self;
        }

        public int cmdId() {
            return 20;
        }

        @Override
        protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
            new LogChunkResponse(this, connection.inputStream()).throwLockExceptionIfStatusCodeWithError();
        }
    }
    
    
    private LogEntry[] logEntries = new LogEntry[0];
    private int receivedLogCount;

    public int cmdId() {
        return 22;
    }

    public LogEntry[] logEntries() {
        return logEntries;
    }

    @Override
    protected void handleResponse(TBDN tbdn, LockConnection connection) throws IOException {
        // The count reply must be parsed first because it sizes logEntries, and that size bounds
        // the loop below.
        new LogSizeResponse(this, connection.inputStream()).throwLockExceptionIfStatusCodeWithError();
        Command command = new GetLogChunk(this);
        // Resetting the counter makes a reused command fill from index 0. The same GetLogChunk
        // instance is executed repeatedly, writing one request and reading one chunk each time. A
        // chunk with no entries leaves the counter unchanged, so another request follows.
        receivedLogCount = 0;
        while (receivedLogCount < logEntries.length) {
            command.execute(tbdn, connection);
        }
    }
}
