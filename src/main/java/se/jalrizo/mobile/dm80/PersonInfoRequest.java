/*
 * Requests the person records of one team newer than a given date and streams the reply straight
 * into PersonInfoStorage. The constructor packs the team and date into the list request value.
 * parseResponse checks the data-response and person-info-list wrapper tags and, when the list has
 * at least one child, hands storage an enumeration that parses one record per call.
 */
package se.jalrizo.mobile.dm80;

import java.io.IOException;
import java.util.Date;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.dm80.data.SttXmlParser;
import se.jalrizo.mobile.storage.PersonInfoStorage;
import se.jalrizo.mobile.util.CalendarUtil;

/**
 * Represents a "PersonInfoRequest" object.
 */
public class PersonInfoRequest extends ListRequest {
	private PersonInfoStorage storage;
	
	public PersonInfoRequest(String teamId, Date latestPersonInfo, PersonInfoStorage storage) {
		// The value is teamId, a comma, then the date; with teamId "7" and no date it becomes
		// "7,null".
		super("PersonInfo", "TeamID", teamId + "," + latestPersonInfoString(latestPersonInfo));
		this.storage = storage;
	}
	
	private static String latestPersonInfoString(Date latestPersonInfo) {
		return latestPersonInfo == null ? "null" : CalendarUtil.getDateString(latestPersonInfo);
	}

	public void parseResponse(final SttXmlParser parser) throws Exception {
		parser.require(SttXmlParser.START_TAG, SttXmlParser.DATA_RESPONSE_TAG);
        parser.next();
        parser.require(SttXmlParser.START_TAG, SttXmlParser.PERSON_INFO_LIST_TAG);
        if (parser.nextTag() == SttXmlParser.START_TAG) { // there are objects to store
            storage.store(new ReusingObjectParseEnumeration() {
                PersonInfo pi = new PersonInfo();
                int tag = SttXmlParser.START_TAG;
                // The same PersonInfo is reset and refilled on every call, so a returned object is
                // overwritten by the next call; the nextTag result afterwards decides what
                // hasMoreElements reports.
                public Object nextElement() throws IOException {
                    pi.reset();
                    parser.parsePersonInfo(pi);
                    tag = parser.nextTag();
                    return pi;
                }
                public boolean hasMoreElements() throws IOException {
                    return tag == SttXmlParser.START_TAG;
                }
            });
        } else {
            EventLog.add("No PersonInfo found, nothing stored.");
        }
        parser.require(SttXmlParser.END_TAG, SttXmlParser.PERSON_INFO_LIST_TAG);
        parser.next();
        parser.require(SttXmlParser.END_TAG, SttXmlParser.DATA_RESPONSE_TAG);
        onResponse();
	}
	
    public interface ReusingObjectParseEnumeration {
		Object nextElement() throws IOException;
		boolean hasMoreElements() throws IOException;
	}
}
