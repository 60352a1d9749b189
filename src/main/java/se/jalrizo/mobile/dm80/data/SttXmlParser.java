/*
 * Reads UTF-8 XML from an input stream into the app's alarm, visit, schedule, team and lock
 * objects, using a descent parser built on XmlReader. A caller moves the reader onto a root
 * element and then calls parsePostData (AlarmMessage or AlarmStatus), parseDataResponse or
 * parseError. Each element parser requires its own start tag, loops over child start tags choosing
 * a branch by name, skips unknown children whole and then requires its own end tag. All parsers
 * share one reader position, so each must consume exactly its own element or its parent's later
 * checks fail. Locks found inside PersonInfo are also added to SttLockStorage as they are parsed.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import org.kalmeo.util.BooleanUtil;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.SttLockStorage;
import se.jalrizo.mobile.lock.TBDN;
import se.jalrizo.mobile.util.Base64;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.XmlReader;

/**
 * Every parse method expects the reader to be on the start tag of the element it handles. The
 * child loops end when nextTag returns something other than START_TAG, which should be the
 * element's own end tag that the following require checks.
 */
public class SttXmlParser extends XmlReader {
	/**
	 * Element names are compared by exact, case-sensitive String.equals against getName(), so
	 * changing a value changes which incoming element is recognised.
	 */
	private static final String MESSAGE_TAG = "Message";
	private static final String VISIT_ID = "VisitID";
	private static final String ACTIVITY_NAME = "ActivityName";
	private static final String PERSONNEL_ACTIVITY = "PersonnelActivity";
	private static final String ACTION_LIST_TAG = "ActionList";
	private static final String NEXT_VISIT_LIST_TAG = "NextVisitList";
	private static final String NEXT_VISIT_TAG = "NextVisit";
	private static final String LATEST_VISIT_LIST_TAG = "LatestVisitList";
	private static final String VOICE_ALARM_TAG = "VoiceAlarm";
	private static final String ALARM_TYPE_DESCRIPTION_TAG = "AlarmTypeDescription";
	private static final String ALARM_NR_TAG = "AlarmNr";
	private static final String ACTION_TAG = "Action";
	private static final String ADDRESS_TAG = "Address";
	private static final String ALARM_CODE_TAG = "AlarmCode";
	private static final String ALARM_MESSAGE_TAG = "AlarmMessage";
	private static final String ALARM_REASON_TAG = "AlarmReason";
	private static final String ALARM_STATUS_TAG = "AlarmStatus";
	private static final String ALARM_TYPE_TAG = "AlarmType";
	private static final String CITY_TAG = "City";
	private static final String DATE_TIME_TAG = "DateTime";
	private static final String DESCRIPTION_TAG = "Description";
	private static final String DOOR_CODE_TAG = "DoorCode";
	private static final String DURATION_TAG = "Duration";
	private static final String ERROR_TAG = "Error";
	private static final String FIRST_NAME_TAG = "FirstName";
	private static final String HEALTH_INFORMATION_TAG = "HealthInformation";
	private static final String ID_TAG = "ID";
	private static final String ITEM_TAG = "Item";
	private static final String KEY_INFO_TAG = "KeyInfo";
	private static final String KEY_TYPE_TAG = "KeyType";
	private static final String LAST_NAME_TAG = "LastName";
	private static final String LATEST_ALARM_LIST_TAG = "LatestAlarmList";
	private static final String LATEST_ALARM_TAG = "LatestAlarm";
	private static final String MESSAGE_ID_TAG = "MessageID";
	private static final String MOBILE_PHONE_TAG = "MobilePhone";
	private static final String NAME_TAG = "Name";	
	public static final String PERSON_INFO_LIST_TAG = "PersonInfoList";
	private static final String PERSON_INFO_TAG = "PersonInfo";
	private static final String PERSON_KEY_TAG = "PersonKey";
	public static final String PERSONNEL_ID_TAG = "PersonnelID";
	private static final String PERSONNEL_SCHEDULE_TAG = "PersonnelSchedule";
	private static final String PERSONNEL_TAG = "Personnel";
	private static final String PHONE_NO_TAG = "PhoneNo";
	private static final String ROUTE_DESCRIPTION_TAG = "RouteDescription";
	private static final String SCHEDULE_VISIT_TAG = "ScheduleVisit";
	private static final String SERVICE_ID_TAG = "ServiceID";
	private static final String SERVICE_LIST_TAG = "ServiceList";
	private static final String SERVICE_NAME_TAG = "ServiceName";
	private static final String SERVICE_TAG = "Service";
	private static final String SSN_TAG = "SSN";
	private static final String START_DATE_TIME_TAG = "StartDateTime";
	public static final String STATUS_TAG = "Status";
	private static final String TEAM_ID_TAG = "TeamID";
	private static final String TEAM_LIST_TAG = "TeamList";
	private static final String TEAM_TAG = "Team";
	private static final String TESLIST_TAG = "TESList";
	private static final String TEXT_TAG = "Text";
	private static final String TYPE_TAG = "Type";
	private static final String USER_INFORMATION_LIST_TAG = "UserInformationList";
	private static final String USER_INFORMATION_TAG = "UserInformation";
	private static final String USER_NAME_TAG = "UserName";
	private static final String VALUE_TAG = "Value";
	private static final String VISIT_NAME_TAG = "VisitName";
	private static final String VISIT_TAG = "Visit";
	private static final String ZIP_CODE_TAG = "ZipCode";
	public static final String DATA_RESPONSE_TAG = "DataResponse";
	private static final String SENDER_ID = "SenderID";
	private static final String SENDER_IP = "SenderIP";
	private static final String SENDER_PORT = "SenderPort";
	

	/**
	 * Element names for lock data, which appears inside PersonInfo, and for the TBDN element of a
	 * DataResponse.
	 */
	private static final String HAS_PHONIRO_LOCK_TAG = "HasPhoniroLock";
	private static final String NEXT_PLANNED_VISIT_TAG = "NextPlannedVisit";
	private static final String LOCKS_TAG = "Locks";
	private static final String LOCK_INFO_TAG = "LockInfo";
	private static final String DEVICE_NAME_TAG = "DeviceName";
	private static final String DEVICE_TYPE_TAG = "DeviceType";
	private static final String TBDN_TAG = "TBDN";
	private static final String TBDNK_TAG = "TBDNK";
	private static final String VALID_FROM_TAG = "ValidFrom";
	private static final String VALID_UNTIL_TAG = "ValidUntil";
	private static final String FIRMWARE_VERSION_TAG = "FirmwareVersion";
	private static final String INSTALLED_TAG = "Installed";
	private static final String RECOMMENDED_TAG = "Recommended";
	

	/**
	 * The stream is always decoded as UTF-8, whatever encoding the XML declares; the charset name
	 * is passed as a string, so the constructor declares UnsupportedEncodingException, an
	 * IOException.
	 */
	public SttXmlParser(InputStream is) throws IOException {
		super(new InputStreamReader(is, "UTF-8"));
	}

	/**
	 * Advances one tag, which must be a start tag named tagName, then reads its text and checks
	 * the matching end tag. Any other element fails the require check rather than being skipped,
	 * so it suits elements whose order is fixed, such as list headers and the fields of Error.
	 */
	public String nextTextTag(String tagName) throws IOException {
		nextTag();
		require(START_TAG, tagName);
		String text = readText();
		require(END_TAG, tagName);

		return text;
	}

	/**
	 * The status always starts as "Unhandled", and timeRegistered is the local time when parsing
	 * begins, not a value taken from the message.
	 */
	Alarm parseAlarmMessage() throws Exception {
		Alarm alarm = new Alarm();
		alarm.status = "Unhandled";

		require(START_TAG, ALARM_MESSAGE_TAG);

		alarm.timeRegistered = CalendarUtil.getTime();

		while (nextTag() == START_TAG) {
			String name = getName();
			if (ALARM_NR_TAG.equals(name)) {
				alarm.alarmNr = readText();
			} else if (ALARM_CODE_TAG.equals(name)) {
				alarm.alarmCode = readText();
			} else if (ALARM_TYPE_DESCRIPTION_TAG.equals(name)) {
				alarm.alarmTypeDescription = readText();
			} else if (MESSAGE_TAG.equals(name)) {
				alarm.message = readText();
			} else if (SENDER_ID.equals(name)) {
				alarm.senderId = readText();
			} else if (SENDER_IP.equals(name)) {
				alarm.senderIpAddress = readText();
			} else if (SENDER_PORT.equals(name)) {
				alarm.senderPort = readText();
			} else if (VOICE_ALARM_TAG.equals(name)) {
				// Only "true" in any letter case ("TRUE", "True") gives true; any other text gives
				// false.
				String text = (readText()).toLowerCase();
				alarm.voiceAlarm = ("true".equals(text));
			} else if (PERSON_INFO_TAG.equals(name)) {
				alarm.setPersonInfo(parsePersonInfo());
			} else if (TESLIST_TAG.equals(name)) {
				// TESList items become Service objects: an Item with ID 3 and Text X gives a
				// Service with id 3 and name X. The list's leading Value element is consumed and
				// discarded inside parseTesList.
				Vector teslist = parseTesList();
				alarm.serviceList = new Vector(teslist.size());
				for (int i = 0; i < teslist.size(); i++) {
					Service s = new Service();
					TesListItem t = (TesListItem) teslist.elementAt(i);
					s.id = t.itemId;
					s.name = t.itemText;
					alarm.serviceList.addElement(s);
				}
			} else if (LATEST_ALARM_LIST_TAG.equals(name)) {
				// Both the latest and the next visit lists go through parseVisitList, which
				// returns a Vector of Visit.
				alarm.latestAlarms = parseLatestAlarmList();
			} else if (LATEST_VISIT_LIST_TAG.equals(name)) {
				alarm.latestVisits = parseVisitList();
			} else if (NEXT_VISIT_LIST_TAG.equals(name)) {
				alarm.plannedVisits = parseVisitList();
			} else {
				// An unknown child is skipped whole, so its nested elements cannot be mistaken for
				// siblings.
				skipTag();
			}
		}
		require(END_TAG, ALARM_MESSAGE_TAG);
		return alarm;
	}

	/**
	 * Reads the alarm number, code and status text; any other child is skipped.
	 */
	AlarmStatusMessage parseAlarmStatus() throws Exception {
		AlarmStatusMessage msg = new AlarmStatusMessage();

		require(START_TAG, ALARM_STATUS_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (ALARM_NR_TAG.equals(name)) {
				msg.alarmNo = readText();
			} else if (ALARM_CODE_TAG.equals(name)) {
				msg.alarmCode = readText();
			} else if (STATUS_TAG.equals(name)) {
				msg.status = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, ALARM_STATUS_TAG);
		return msg;
	}

	/**
	 * Chooses a branch by the current element name without advancing, so the caller must already
	 * be on the root start tag. Any other root is skipped and null is returned, so callers must
	 * allow for null as well as an Alarm or an AlarmStatusMessage.
	 */
	public Object parsePostData() throws Exception {
		Object ret = null;
		String name = getName();
		if (ALARM_MESSAGE_TAG.equals(name)) {
			ret = parseAlarmMessage();
		} else if (ALARM_STATUS_TAG.equals(name)) {
			ret = parseAlarmStatus();
		} else {
			skipTag();
		}
		return ret;
	}

	/**
	 * Adds one result per recognised child in document order. The return shape depends on that
	 * count: null for none, the single result itself for one, or a Vector of results for several.
	 * A lone TESList, TeamList or PersonnelSchedule result is itself a Vector, so a Vector return
	 * does not by itself mean there were several children.
	 */
	public Object parseDataResponse() throws Exception {
		require(START_TAG, DATA_RESPONSE_TAG);
		Vector ret = new Vector();
		while (nextTag() == START_TAG) {
			String name = getName();
			if (TESLIST_TAG.equals(name)) {
				ret.addElement(parseTesList());
			} else if (TEAM_LIST_TAG.equals(name)) {
				ret.addElement(parseTeamList());
			} else if(PERSONNEL_SCHEDULE_TAG.equals(name)){
				ret.addElement(parsePersonnelSchedule());
			}else if ( TBDN_TAG.equals(name) ){
				ret.addElement(parseTBDN());
			}
			else {
				skipTag();
			}
		}
		require(END_TAG, DATA_RESPONSE_TAG);

		if (ret.size() == 0) {
			return null;
		} else if (ret.size() == 1) {

			return ret.elementAt(0);
		} else {
			return ret;
		}
	}

	/**
	 * Expects MessageID, DateTime and Status in exactly that order and returns only the Status
	 * text; the first two are read and discarded. The final nextTag must land on Error's end tag,
	 * so any extra child after Status fails the check.
	 */
	public String parseError() throws Exception {
		require(START_TAG, ERROR_TAG);
		nextTextTag(MESSAGE_ID_TAG);
		nextTextTag(DATE_TIME_TAG);
		String status = nextTextTag(STATUS_TAG);
		
		nextTag();
		require(END_TAG, ERROR_TAG);
		return status;
	}

	/**
	 * Each Action child is appended to actions as text, and actions stays null when no Action
	 * appears. DateTime goes through CalendarUtil.parseDate.
	 */
	LatestAlarm parseLatestAlarm() throws Exception {
		LatestAlarm latestAlarm = new LatestAlarm();

		require(START_TAG, LATEST_ALARM_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (DATE_TIME_TAG.equals(name)) {
				latestAlarm.dateTime = CalendarUtil.parseDate(readText());
			} else if (ALARM_TYPE_TAG.equals(name)) {
				latestAlarm.alarmType = readText();
			} else if (ALARM_REASON_TAG.equals(name)) {
				latestAlarm.alarmReason = readText();
			} else if (ACTION_TAG.equals(name)) {
				if (latestAlarm.actions == null) {
					latestAlarm.actions = new Vector();
				}
				latestAlarm.actions.addElement(readText());
			} else if (PERSONNEL_TAG.equals(getName())) {
				latestAlarm.personnel = parsePersonnel();
			} else {
				skipTag();
			}
		}
		require(END_TAG, LATEST_ALARM_TAG);
		return latestAlarm;
	}

	/**
	 * A leading AlarmCode element is required and discarded. Every later child is handed to
	 * parseLatestAlarm, which requires it to be named LatestAlarm.
	 */
	Vector parseLatestAlarmList() throws Exception {
		Vector list = new Vector();

		require(START_TAG, LATEST_ALARM_LIST_TAG);
		nextTextTag(ALARM_CODE_TAG);
		while (nextTag() == START_TAG) {
			list.addElement(parseLatestAlarm());
		}
		require(END_TAG, LATEST_ALARM_LIST_TAG);
		return list;
	}

	/**
	 * Wraps the in-place overload with a new PersonInfo.
	 */
	public PersonInfo parsePersonInfo() throws IOException {
		PersonInfo personInfo = new PersonInfo();
		parsePersonInfo(personInfo);

		return personInfo;
	}

	/**
	 * Fills the given object in place, so fields missing from the XML keep their earlier values.
	 * HealthInformation is stored in importantNotes, and RFID is matched by a literal name.
	 */
	public void parsePersonInfo(PersonInfo personInfo) throws IOException {
		require(START_TAG, PERSON_INFO_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (FIRST_NAME_TAG.equals(name)) {
				personInfo.firstName = readText();
			} else if (LAST_NAME_TAG.equals(name)) {
				personInfo.lastName = readText();
			} else if (ADDRESS_TAG.equals(name)) {
				personInfo.address = readText();
			} else if (ZIP_CODE_TAG.equals(name)) {
				personInfo.zipCode = readText();
			} else if (CITY_TAG.equals(name)) {
				personInfo.city = readText();
			} else if (DOOR_CODE_TAG.equals(name)) {
				personInfo.doorCode = readText();
			} else if (KEY_INFO_TAG.equals(name)) {
				personInfo.keyInfo = readText();
			} else if (PHONE_NO_TAG.equals(name)) {
				personInfo.phoneNo = readText();
			} else if (HEALTH_INFORMATION_TAG.equals(name)) {
				personInfo.importantNotes = readText();
			} else if (ROUTE_DESCRIPTION_TAG.equals(name)) {
				personInfo.routeDescription = readText();
			} else if ("RFID".equals(name)) {
				personInfo.rfid = readText();
			} else if (PERSON_KEY_TAG.equals(name)) {
				parsePersonKey(personInfo);
			} else if (HAS_PHONIRO_LOCK_TAG.equals(name)) {
				// The flag text is converted by BooleanUtil.parseBoolean from the kalmeo library.
				personInfo.hasPhoniroLock = BooleanUtil.parseBoolean(readText());
			} else if (LOCKS_TAG.equals(name)) {
				// The same PersonInfo is passed down so that each parsed lock is registered
				// against this person in SttLockStorage.
				personInfo.locks = parseLocks(personInfo);
			} else {
				skipTag();
			}
		}
		require(END_TAG, PERSON_INFO_TAG);
	}

	/**
	 * Reads a standalone TBDN element into a TBDN object, and logs the start of parsing to
	 * EventLog. TBDNK is Base64-decoded to bytes, and ValidFrom and ValidUntil go through
	 * CalendarUtil.parseDate. Any field that is absent is passed to the constructor as null.
	 */
	private TBDN parseTBDN() throws IOException {
		EventLog.add("Parsing TBDN");
		require(START_TAG, TBDN_TAG);
		byte[] TBDNK = null;
		Date validFrom = null;
		Date validUntil = null;
		String address = null;

		while (nextTag() == START_TAG) {
			String name = getName();
			if (TBDNK_TAG.equals(name)) {
				TBDNK = Base64.decode(readText());
			} else if (VALID_FROM_TAG.equals(name)) {
				validFrom = CalendarUtil.parseDate(readText());
			} else if (VALID_UNTIL_TAG.equals(name)) {
				validUntil = CalendarUtil.parseDate(readText());
			} else if (ADDRESS_TAG.equals(name)) {
				address = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, TBDN_TAG);
		return new TBDN(validFrom, validUntil, address, TBDNK);
	}

	/**
	 * Builds one Lock through Lock.Builder, adding each recognised child as it is read. The nested
	 * TBDN is read inline here rather than through parseTBDN, so its key bytes, validity dates and
	 * address go into the builder instead of a TBDN object. The built lock is added to
	 * SttLockStorage for this person before it is returned, so parsing a PersonInfo updates that
	 * shared storage.
	 */
	private Lock parseLockInfo(PersonInfo personInfo) throws IOException {

		require(START_TAG, LOCK_INFO_TAG);
		Lock.Builder lockBuilder = new Lock.Builder();

		while (nextTag() == START_TAG) {
			String name = getName();
			if (DEVICE_NAME_TAG.equals(name)) {
				lockBuilder.addDeviceName(readText());
			} else if (DEVICE_TYPE_TAG.equals(name)) {
				lockBuilder.addDeviceType(readText());
			} else if (TBDN_TAG.equals(name)) {
				// Reads TBDN children until nextTag returns something other than a start tag.
				while (nextTag() == START_TAG) {
					String tbdnName = getName();
					if (TBDNK_TAG.equals(tbdnName)) {
						// The key code is handed to the builder as raw bytes after Base64
						// decoding.
						lockBuilder.addLockKeyCode(Base64.decode(readText()));
					} else if (VALID_FROM_TAG.equals(tbdnName)) {
						lockBuilder.addKeyValidityStart(CalendarUtil.parseDate(readText()));
					} else if (VALID_UNTIL_TAG.equals(tbdnName)) {
						lockBuilder.addKeyValidityEnd(CalendarUtil.parseDate(readText()));
					} else if (ADDRESS_TAG.equals(tbdnName)) {
						lockBuilder.addLockAddress(readText());
					} else {
						skipTag();
					}
				}
			} else if (FIRMWARE_VERSION_TAG.equals(name)) {
				parseFirmwareVersion(lockBuilder);
			} else {
				skipTag();
			}
		}

		require(END_TAG, LOCK_INFO_TAG);

		Lock lock = lockBuilder.build();
		SttLockStorage.get().addLockInfo(lock, personInfo);

		return lock;
	}

	/**
	 * Only LockInfo children become locks. They are copied into an array in document order, and an
	 * empty Locks element gives a zero-length array, not null.
	 */
	private Lock[] parseLocks(PersonInfo personInfo) throws IOException {
		require(START_TAG, LOCKS_TAG);

		Vector locks = new Vector();

		while (nextTag() == START_TAG) {
			String name = getName();
			if (LOCK_INFO_TAG.equals(name)) {
				locks.addElement(parseLockInfo(personInfo));
			} else {
				skipTag();
			}
		}

		require(END_TAG, LOCKS_TAG);

		Lock[] lockArray = new Lock[locks.size()];
		for (int i = 0; i < locks.size(); i++) {
			lockArray[i] = (Lock) locks.elementAt(i);
		}

		return lockArray;
	}

	/**
	 * Adds the Installed and Recommended version texts to the builder; other children are skipped.
	 */
	void parseFirmwareVersion(Lock.Builder lockBuilder) throws IOException {
		require(START_TAG, FIRMWARE_VERSION_TAG);

		while (nextTag() == START_TAG) {
			String name = getName();
			if (INSTALLED_TAG.equals(name)) {
				lockBuilder.addInstalledVersion(readText());
			} else if (RECOMMENDED_TAG.equals(name)) {
				lockBuilder.addRecommendedVersion(readText());
			} else {
				skipTag();
			}
		}

		require(END_TAG, FIRMWARE_VERSION_TAG);
	}
	
	
	/**
	 * AlarmCode and KeyType are read only to consume them. SSN and ID are stored on the given
	 * person.
	 */
	void parsePersonKey(PersonInfo person) throws IOException {

		require(START_TAG, PERSON_KEY_TAG);

		while (nextTag() == START_TAG) {
			String name = getName();
			if (ALARM_CODE_TAG.equals(name)) {
				readText();
			} else if (SSN_TAG.equals(name)) {
				person.ssn = readText();
			} else if (KEY_TYPE_TAG.equals(name)) {
				readText();
			} else if (ID_TAG.equals(name)) {
				person.id = readText();
			} else
				skipTag();
		}

		require(END_TAG, PERSON_KEY_TAG);
	}

	/**
	 * Reads first name, last name and mobile phone. MobilePhone goes into phoneNumber.
	 */
	Personnel parsePersonnel() throws IOException {
		Personnel personnel = new Personnel();

		require(START_TAG, PERSONNEL_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (FIRST_NAME_TAG.equals(name)) {
				personnel.firstName = readText();
			} else if (LAST_NAME_TAG.equals(name)) {
				personnel.lastName = readText();
			} else if (MOBILE_PHONE_TAG.equals(name)) {
				personnel.phoneNumber = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, PERSONNEL_TAG);

		return personnel;
	}
	
	/**
	 * Returns a Vector that mixes Visit objects (from ScheduleVisit) and PersonnelActivity objects
	 * in document order, so consumers must check the type of each element.
	 */
	Vector parsePersonnelSchedule() throws IOException {
		Vector personnelSchedule = new Vector();
		
		require(START_TAG, PERSONNEL_SCHEDULE_TAG);
		
		// Personnel tag always first
		nextTag();
		// The Personnel element is parsed only to consume it, and the result is not kept. Because
		// parsePersonnel requires a Personnel start tag, a schedule that starts with any other
		// element fails here.
		parsePersonnel();

		while (nextTag() == START_TAG) {
			String name = getName();
			if (SCHEDULE_VISIT_TAG.equals(name)) {
				personnelSchedule.addElement(parseScheduledVisit());
			} else if (PERSONNEL_ACTIVITY.equals(name)) {
				personnelSchedule.addElement(parsePersonnelActivity());
			} else {
				skipTag();
			}
		}
		require(END_TAG, PERSONNEL_SCHEDULE_TAG);
		
		return personnelSchedule;
	}
	
	/**
	 * Reads one non-visit schedule entry. A Duration that is not an integer becomes 0: "30" gives
	 * 30, "30m" or an empty value gives 0.
	 */
	PersonnelActivity parsePersonnelActivity() throws IOException {
		PersonnelActivity activity = new PersonnelActivity();

		require(START_TAG, PERSONNEL_ACTIVITY);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (ACTIVITY_NAME.equals(name)) {
				activity.name = readText();
			} else if (DESCRIPTION_TAG.equals(name)) {
				activity.description = readText();
			} else if (START_DATE_TIME_TAG.equals(name)) {
				activity.startTime = CalendarUtil.parseDate(readText());
			} else if (DURATION_TAG.equals(name)) {
				try {
					activity.expectedDuration = Integer.parseInt(readText());
				} catch (NumberFormatException e) {
					activity.expectedDuration = 0;
				}
			} else {
				skipTag();
			}
		}
		require(END_TAG, PERSONNEL_ACTIVITY);

		return activity;
	}

	/**
	 * Reads one ScheduleVisit. Its PersonInfo goes through parsePersonInfo, so any locks inside it
	 * are registered in SttLockStorage. Duration follows the same rule as in activities, where
	 * non-integer text becomes 0.
	 */
	Visit parseScheduledVisit() throws IOException {
		Visit scheduledVisit = new Visit();

		require(START_TAG, SCHEDULE_VISIT_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (PERSON_INFO_TAG.equals(name)) {
				scheduledVisit.setPersonInfo(parsePersonInfo());
			} else if (VISIT_NAME_TAG.equals(name)) {
				scheduledVisit.name = readText();
			} else if (VISIT_ID.equals(name)) {
				scheduledVisit.id = readText();
			} else if (DESCRIPTION_TAG.equals(name)) {
				scheduledVisit.description = readText();
			} else if (START_DATE_TIME_TAG.equals(name)) {
				scheduledVisit.startTime = CalendarUtil.parseDate(readText());
			} else if (DURATION_TAG.equals(name)) {
				try {
					scheduledVisit.expectedDuration = Integer.parseInt(readText());
				} catch (NumberFormatException e) {
					scheduledVisit.expectedDuration = 0;
				}
			} else if (NEXT_PLANNED_VISIT_TAG.equals(name)) {
				// Any exception inside NextPlannedVisit is printed and swallowed so that the visit
				// itself is still returned, and nextPlannedVisit is then left unassigned.
				try {
					scheduledVisit.nextPlannedVisit = parseNextPlannedVisit();	
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			} else if (SERVICE_LIST_TAG.equals(name)) {
				// ServiceList fills plannedServices with Service objects, each carrying a type, id
				// and name.
				scheduledVisit.plannedServices = parseServiceList();
			} else {
				skipTag();
			}
		}
		require(END_TAG, SCHEDULE_VISIT_TAG);

		return scheduledVisit;
	}

	/**
	 * An Action holds only text, which becomes the Service name; its id and type are not set.
	 */
	Service parseAction() throws IOException {
		Service action = new Service();

		require(START_TAG, ACTION_TAG);
		action.name = readText();
		require(END_TAG, ACTION_TAG);

		return action;
	}

	/**
	 * Reads the Type, ServiceID and ServiceName children into one Service.
	 */
	Service parseService() throws IOException {
		Service service = new Service();

		require(START_TAG, SERVICE_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (TYPE_TAG.equals(name)) {
				service.type = readText();
			} else if (SERVICE_ID_TAG.equals(name)) {
				service.id = readText();
			} else if (SERVICE_NAME_TAG.equals(name)) {
				service.name = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, SERVICE_TAG);

		return service;
	}

	/**
	 * Every child is parsed as a Service, so a child with any other name fails the require check
	 * in parseService.
	 */
	Vector parseServiceList() throws IOException {
		Vector services = new Vector();

		require(START_TAG, SERVICE_LIST_TAG);

		while (nextTag() == START_TAG) {
			services.addElement(parseService());
		}

		require(END_TAG, SERVICE_LIST_TAG);

		return services;
	}

	/**
	 * Every child must be an Action. The result is a Vector of Service objects that carry names
	 * only.
	 */
	Vector parseActionList() throws IOException {
		Vector list = new Vector();

		require(START_TAG, ACTION_LIST_TAG);

		while (nextTag() == START_TAG) {
			list.addElement(parseAction());
		}

		require(END_TAG, ACTION_LIST_TAG);

		return list;
	}

	/**
	 * Reads the TeamID and Name of one team.
	 */
	Team parseTeam() throws IOException {
		Team team = new Team();

		require(START_TAG, TEAM_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (TEAM_ID_TAG.equals(name)) {
				team.id = readText();
			} else if (NAME_TAG.equals(name)) {
				team.name = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, TEAM_TAG);

		return team;
	}

	/**
	 * A leading PersonnelID element is required and its text is discarded. Every later child is
	 * parsed as a Team.
	 */
	Vector parseTeamList() throws IOException {
		Vector teamList = new Vector();

		require(START_TAG, TEAM_LIST_TAG);
		nextTextTag(PERSONNEL_ID_TAG);
		while (nextTag() == START_TAG) {
			teamList.addElement(parseTeam());
		}

		require(END_TAG, TEAM_LIST_TAG);

		return teamList;
	}

	/**
	 * A leading Value element is required and its text is discarded. Every later child must be an
	 * Item.
	 */
	Vector parseTesList() throws Exception {
		require(START_TAG, TESLIST_TAG);
		Vector tesList = new Vector();

		nextTextTag(VALUE_TAG);
		while (nextTag() == START_TAG) {
			tesList.addElement(parseTesListItem());
		}

		require(END_TAG, TESLIST_TAG);

		return tesList;
	}

	/**
	 * Reads the ID and Text of one Item; other children are skipped.
	 */
	TesListItem parseTesListItem() throws Exception {
		TesListItem tesListItem = new TesListItem();

		require(START_TAG, ITEM_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (ID_TAG.equals(name)) {
				tesListItem.itemId = readText();
			} else if (TEXT_TAG.equals(name)) {
				tesListItem.itemText = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, ITEM_TAG);

		return tesListItem;
	}

	/**
	 * UserName must be the only child, because the nextTag after it must land on UserInformation's
	 * end tag.
	 */
	String parseUser() throws Exception {
		String userName;

		require(START_TAG, USER_INFORMATION_TAG);
		userName = nextTextTag(USER_NAME_TAG);
		nextTag();
		require(END_TAG, USER_INFORMATION_TAG);

		return userName;
	}

	/**
	 * Returns the user names as Strings, in document order.
	 */
	Vector parseUserList() throws Exception {
		Vector list = new Vector();

		require(START_TAG, USER_INFORMATION_LIST_TAG);
		while (nextTag() == START_TAG) {
			list.addElement(parseUser());
		}
		require(END_TAG, USER_INFORMATION_LIST_TAG);
		return list;
	}

	/**
	 * Used for the latest and the next visit lists of an alarm. DateTime fills startTime, and
	 * ActionList fills plannedServices with Service objects named by their action text.
	 */
	Visit parseVisit() throws Exception {
		Visit visit = new Visit();

		require(START_TAG, VISIT_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (DATE_TIME_TAG.equals(name)) {
				visit.startTime = CalendarUtil.parseDate(readText());
			} else if (VISIT_NAME_TAG.equals(name)) {
				visit.name = readText();
			} else if (DESCRIPTION_TAG.equals(name)) {
				visit.description = readText();
			} else if (ACTION_LIST_TAG.equals(name)) {
				visit.plannedServices = parseActionList();
			} else if (PERSONNEL_TAG.equals(name)) {
				visit.personnel = parsePersonnel();
			} else if (NEXT_VISIT_TAG.equals(name)) {
				visit.nextPlannedVisit = parseNextVisit();
			} else {
				skipTag();
			}
		}
		require(END_TAG, VISIT_TAG);
		return visit;
	}

	/**
	 * Personnel is read here as plain text, not as a Personnel element, so it is stored as a
	 * String.
	 */
	private NextVisitInfo parseNextVisit() throws Exception {
		NextVisitInfo nextVisitInfo = new NextVisitInfo();

		require(START_TAG, NEXT_VISIT_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (DATE_TIME_TAG.equals(name)) {
				nextVisitInfo.startTime = CalendarUtil.parseDate(readText());
			} else if (VISIT_NAME_TAG.equals(name)) {
				nextVisitInfo.name = readText();
			} else if (PERSONNEL_TAG.equals(name)) {
				nextVisitInfo.personnel = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, NEXT_VISIT_TAG);
		return nextVisitInfo;
	}
	
	/**
	 * Has the same fields and rules as parseNextVisit but reads a NextPlannedVisit element; the
	 * ScheduleVisit parser catches its exceptions.
	 */
	private NextVisitInfo parseNextPlannedVisit() throws Exception {
		NextVisitInfo nextVisitInfo = new NextVisitInfo();

		require(START_TAG, NEXT_PLANNED_VISIT_TAG);
		while (nextTag() == START_TAG) {
			String name = getName();
			if (DATE_TIME_TAG.equals(name)) {
				nextVisitInfo.startTime = CalendarUtil.parseDate(readText());
			} else if (VISIT_NAME_TAG.equals(name)) {
				nextVisitInfo.name = readText();
			} else if (PERSONNEL_TAG.equals(name)) {
				nextVisitInfo.personnel = readText();
			} else {
				skipTag();
			}
		}
		require(END_TAG, NEXT_PLANNED_VISIT_TAG);
		return nextVisitInfo;
	}

	/**
	 * Does not require a start or end tag of its own. It steps to the first child and consumes it
	 * as AlarmCode, or otherwise as a PersonKey parsed into a PersonInfo that is then thrown away.
	 * It then parses each later child as a Visit. The loop stops on the list's end tag, which the
	 * caller's next nextTag moves past.
	 */
	Vector parseVisitList() throws Exception {
		Vector list = new Vector();

		nextTag();
		if (ALARM_CODE_TAG.equals(getName())) {
			readText();
		} else {
			parsePersonKey(new PersonInfo());
		}

		while (nextTag() == START_TAG) {
			list.addElement(parseVisit());
		}

		return list;
	}
}
