/*
 * Runs the challenge-response login with a lock, optionally bundling one more command into the
 * same request. The request carries the TBDN's validity period, the helper's current date and a
 * time-sync flag. The lock answers with a challenge, which the TBDN hashes and ChallengeReply
 * sends back. If the helper's date is inside the TBDN's period but the lock's date is not, a
 * fifteen-minute TBDN starting at the lock's time is built and the login is resent. Finally, the
 * challenge reply or the bundled command reads the closing response.
 */
package se.jalrizo.mobile.lock.commands;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.LockConstants;
import se.jalrizo.mobile.lock.LockException;
import se.jalrizo.mobile.lock.TBDN;
import se.jalrizo.mobile.lock.TimedOutException;
import se.jalrizo.mobile.lock.responses.CommandResponse;
import se.jalrizo.mobile.lock.util.Log;
import se.jalrizo.mobile.lock.util.StreamUtil;

public class LoginCommand extends BaseCommand {
    /**
     * Supplies the client-side date, server-side hashing for the temporary period, and whether
     * that date is synchronized with a server.
     */
    public interface LoginHelper {
        Date getDate();

        byte[] doServerAuthentication(Date date, byte[] challengeTokens, TBDN tempTbdn);
        
        boolean isTimeSynchronizedWithServer();
    }
    
    public static class LoginChallenge extends CommandResponse {
        public static final int CHALLENGE_FAILED = 0;
        private final LoginCommand owner;
        
        private byte[] challengeCode;

        public LoginChallenge(LoginCommand self, DataInputStream inputStream)
                throws IOException {
            super(inputStream);
            owner = self;
            
            // The challenge is the whole data section of the reply, whatever its length; its
            // status is checked later, in handleResponse.
            challengeCode = readChallenge(inputStream, dataLength());
        }

        /**
         * Reads exactly length bytes in pieces of up to 256, since one read may return fewer; for
         * example, length 600 takes at least reads of 256, 256 and 88. End of stream before that
         * throws EOFException, and length 0 returns an empty array.
         */
        private static byte[] readChallenge(DataInputStream inputStream, int length) throws IOException {
            if (length < 0) throw new IOException("Invalid challenge length: " + length);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            while (buffer.size() < length) {
                int count = inputStream.read(chunk, 0, Math.min(chunk.length, length - buffer.size()));
                if (count < 0) throw new EOFException();
                buffer.write(chunk, 0, count);
            }
            return buffer.toByteArray();
        }

        public byte[] getChallengeCode() {
            return challengeCode;
        }
    }

    private TBDN tbdn;
    private BaseCommand additionalCommand;
    private LoginHelper loginHelper;
	/**
	 * When true, handleResponse closes the connection in its finally block, on success and on
	 * failure alike.
	 */
	private boolean closeConnectionAfterwards = true; 

    public LoginCommand(TBDN tbdn, LoginHelper login) {
        this(tbdn, login, null);
    }
    
    public LoginCommand(TBDN tbdn, LoginHelper login, BaseCommand additionalCommand) {
        loginHelper = login;
        this.tbdn = tbdn;
        this.additionalCommand = additionalCommand;
    }

    public LoginCommand(TBDN tbdn, LoginHelper loginHelper, BaseCommand additionalCommand,
			boolean closeConnectionAfterwards) {
        this.loginHelper = loginHelper;
        this.tbdn = tbdn;
        this.additionalCommand = additionalCommand;
        this.closeConnectionAfterwards = closeConnectionAfterwards;
    }

	public void handleResponse(TBDN tbdn, LockConnection connection)
            throws IOException {
        try {
            LoginChallenge challenge = new LoginChallenge(this, connection.inputStream());
            Log.debug("Lock date: "+challenge.getLockDate().toString());
            Date curLockTime = challenge.getLockDate();
            // For example, if the helper's date is within the period but the lock reports a date
            // outside it, the lock's own time becomes the start of a new period ending 15*60*1000
            // ms, that is 15 minutes, later.
            if (tbdn.isDateWithinValidPeriod(loginHelper.getDate()) && !tbdn.isDateWithinValidPeriod(challenge.getLockDate())) {
                Log.debug("Trying temporary key period.");
                // The field is replaced as well, so getParamData for the resent request and tbdn()
                // afterwards both use the temporary period. Its hash delegates to the helper's
                // server authentication with the lock's time.
                tbdn = this.tbdn = new TBDN(curLockTime, new Date(curLockTime.getTime()+15*60*1000), tbdn.lockAddress(), tbdn.lockKeyCode()) {
                    public byte[] hash(byte[] serverChallenge) {
                        return loginHelper.doServerAuthentication(curLockTime, serverChallenge, this);
                    }
                };
                // Resending this command writes the login again with the new period, and the
                // challenge is then read afresh.
                connection.writeRequest(this);
                challenge = new LoginChallenge(this, connection.inputStream());
            }
            // The status of whichever challenge was read last decides whether the login fails
            // here.
            challenge.throwLockExceptionIfStatusCodeWithError();
            byte[] hashedCode = tbdn.hash(challenge.getChallengeCode());
            
            BaseCommand reply = new ChallengeReply(hashedCode);
            connection.writeRequest(reply);

            // With a bundled command, its own handler reads the reply instead of the challenge
            // reply's plain status check; a bundled LongRunningCommand therefore also waits for
            // completion.
            if (additionalCommand == null) reply.handleResponse(tbdn, connection);
            else additionalCommand.handleResponse(tbdn, connection);
        } catch (TimedOutException e) {
        	e.printStackTrace();
            throw new LockException(LockConstants.RETURNCODE_RESPONSE_TIMED_OUT);
        } catch (LockException e) {
        	e.printStackTrace();
        	throw e;
        } catch (IOException ex) {
        	Log.debug("Unsuccessful, returns. Statuskod = "+LockConstants.RETURNCODE_BLUETOOTH_CONNECTION_PROBLEMS+" exception="+ex.getMessage());
        	ex.printStackTrace();
            throw new LockException(LockConstants.RETURNCODE_BLUETOOTH_CONNECTION_PROBLEMS);
        } finally {
        	if (closeConnectionAfterwards) connection.close();
        }
    }

    /**
     * The bundled command's bytes follow the login's own, and the indicator byte written by the
     * base class tells the lock whether they are present.
     */
    public void writeToStream(DataOutputStream outputStream) throws IOException {
        super.writeToStream(outputStream);
        if (additionalCommand != null)
        	additionalCommand.writeToStream(outputStream);
    }
    
    public int cmdId() {
        return LockConstants.COMMANDID_LOGIN;
    }

    /**
     * Parameter layout: start of period, end of period and client date, each written through
     * StreamUtil.writeDate, then one byte that is 1 when the time is synchronized with a server
     * and 0 otherwise.
     */
    protected byte[] getParamData() throws IOException {
    	ByteArrayOutputStream bufferedStream = new ByteArrayOutputStream();
        writeDateTime(tbdn.startOfValidPeriod(), bufferedStream);
        writeDateTime(tbdn.endOfValidPeriod(), bufferedStream);
        writeDateTime(loginHelper.getDate(), bufferedStream);
        bufferedStream.write(loginHelper.isTimeSynchronizedWithServer() ? 1 : 0);
        return bufferedStream.toByteArray();
    }
    
    protected int additionalCommandsIndicator() {
        return additionalCommand == null ? 0 : 1;
    }
    
    private void writeDateTime(Date date, OutputStream outputStream) throws IOException {
        StreamUtil.writeDate(date, outputStream);
    }

    /**
     * Sends the hashed challenge as its parameter block, so the wire form is the reply id, the
     * hash length, the hash bytes and a zero indicator byte.
     */
    public class ChallengeReply extends BaseCommand {
        public ChallengeReply(byte[] data) {
            hashedCode = data;
        }

        public int cmdId() {
            return LockConstants.COMMANDID_CHALLENGEREPLY;
        }
        
        byte[] hashedCode;
        @Override
        protected byte[] getParamData() {
            return hashedCode;
        }
    }

	public Command additionalCmd() {
		return additionalCommand;
	}

	public TBDN tbdn() {
		return tbdn;
	}
}
