/*
 * Integer codes shared by the lock protocol: command ids sent to the lock, error codes, return
 * codes, search failure reasons, and the three framing bytes that LockDataOutputStream and
 * LockDataInputStream use to mark and escape each message.
 */
package se.jalrizo.mobile.lock;

/**
 * Holds various constants used by the lock code
 */

public final class LockConstants {
	/***************************
	 * Authentication commands
	 ***************************/
	public static final int COMMANDID_LOGIN = 10;
	public static final int COMMANDID_CHALLENGEREPLY = 11;

	/***************************
	 * Interactive commands
	 ***************************/
	public static final int COMMANDID_GET_ACTIONLOG = 42;
	public static final int COMMANDID_UNLOCK = 43;
	public static final int COMMANDID_LOCK = 44;
	public static final int COMMANDID_CONFIGURE = 46;
	public static final int COMMANDID_FIRMWARE_UPGRADE = 47;
	public static final int COMMANDID_GET_FIRMWARE_VERSION = 48;

	/**
	 * Error codes run from 1 to 8, and the search failure codes below reuse 1 to 3, so an int
	 * alone does not say which set it comes from.
	 */
	public static final int ERROR_NO_ERROR = 1;

	public static final int ERROR_PROTOCOL_PARAMETER_LENGTH = 2;
	public static final int ERROR_PROTOCOL_FORMAT = 3;
	public static final int ERROR_ILLEGAL_COMMAND = 4;

	public static final int ERROR_AUTHENTICATION_FAILED = 5;

	/** Represents the fact the the session timed out */
	public static final int ERROR_SESSION_EXPIRED = 6;

	public static final int ERROR_COMMAND_EXECUTION = 7;
	public static final int ERROR_CHECKSUM = 8;

	/***************************
	 * Return codes
	 ***************************/
	public static final int RETURNCODE_BLUETOOTH_CONNECTION_PROBLEMS = 120;
	public static final int RETURNCODE_LOGINREQUEST_NOT_ACCEPTED = 130;
	public static final int RETURNCODE_LOGINREQUEST_CORRUPT = 131;
	public static final int RETURNCODE_CHALLENGEREPLY_CONTAINS_WRONG_COMMANDID = 132;
	public static final int RETURNCODE_CHALLENGEREPLY_NOT_ACCEPTED = 133;
	public static final int RETURNCODE_CHALLENGEREPLY_CORRUPT = 134;
	public static final int RETURNCODE_RESPONSE_TIMED_OUT = 135;

	public static final int SEARCHLOCK_FAILED_INQUIRY_ERROR = 1;
	public static final int SEARCHLOCK_FAILED_UNKNOWN_REASON = 2;
	public static final int SEARCHLOCK_FAILED_NO_CONNECTION = 3;

	/**
	 * A frame is START_OF_FRAME, the payload, one checksum byte (payload sum mod 256), then
	 * END_OF_FRAME. Any payload or checksum byte equal to one of these three is sent as
	 * ESCAPE_CHAR followed by the byte XOR 0x20, so 0xC0 goes out as 0x7D 0xE0.
	 */
	public static final int START_OF_FRAME = 0xC0;
	public static final int END_OF_FRAME = 0xC1;
	public static final int ESCAPE_CHAR = 0x7D;
}
