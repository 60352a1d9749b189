/*
 * Builds a diagnostic HTML report and mails it over SMTP. MailEventLog tries a fixed list of relay
 * hosts in order and stops at the first one that accepts the message; the message body is produced
 * by gatherLogData. gatherLogData collects settings, device facts, per-class stored-record counts
 * from gatherStoredClasses, and the event log. The counted classes are looked up once and then
 * cached in static fields.
 */
package se.jalrizo.mobile.util;

import javax.microedition.midlet.MIDlet;

import net.sourceforge.floggy.persistence.PersistableManager;

import org.kalmeo.kuix.core.KuixMIDlet;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.storage.SettingsStorage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.util.mail.Message;
import se.jalrizo.mobile.util.mail.SmtpClient;

public class LogUtil {
	/**
	 * Each host gets a fresh client. The first send that completes returns at once, so later hosts
	 * are used only as fallbacks. A failure at any step moves on to the next host.
	 */
	public static void MailEventLog() {

		String[] hosts = new String[] { "smtprelay1.telia.com", "mail.company.example", "smtp.euromail.se", "smtpserver.swip.net" };

		for (int i = 0; i < hosts.length; i++) {
			String host = hosts[i];

			try {
				SmtpClient client = new SmtpClient("TesMobil");

				// Only this host is opened with an explicit port argument, a false flag and login
				// credentials. Every other host uses the plain single-argument open.
				if (host.equals("mail.company.example")) {
					client.open(host, 0, false, "app@company.example", "PASSWORD_PLACEHOLDER");
				} else {
					client.open(host);
				}

				// This entry is added before gatherLogData runs, so the mailed event log already
				// shows which host is being used.
				EventLog.add("Sending mail through " + host);

				Message message = new Message("app@company.example", "developer@vendor.example,support@company.example", "SttMobile Log Report");
				message.addHeaderLine("Content-Type: text/html;");
				// The charset continues the Content-Type header on a folded line.
				message.addHeaderLine(" charset=\"UTF-8\";");

				StringBuffer messageMarkup = new StringBuffer();

				// The markup is wrapped in html and body tags to match the text/html content type
				// declared above.
				messageMarkup.append("<html><body>");
				messageMarkup.append(gatherLogData());
				messageMarkup.append("</body></html>");

				// The whole report is added as a single body line; its internal breaks come from
				// the BR tags rather than from separate lines.
				message.addBodyLine(messageMarkup.toString());

				client.sendMessage(message);

				client.close();
				return;
			} catch (Exception e) {
				// The error is recorded in the event log, so a report sent through a later host
				// also lists the earlier failures.
				EventLog.addError("Failed to send mail through " + host, e);
			}
		}
		// This is reached only when every host in the list has thrown.
		TmAlerts.alertError(Texts.ALERT_ERROR_FAILED_SENDING);
	}

	/**
	 * Returns an HTML fragment with BR line breaks, split by HR rules into four sections: settings
	 * and user, device facts, stored-record counts, and the event log text.
	 */
	public static String gatherLogData() {

		StringBuffer log = new StringBuffer();

		StoredSettings settings = SettingsStorage.get().getStoredSettings();
		log.append("DM80-1: ").append(settings.getServerAddress()).append("<BR/>");
		log.append("DM80-2: ").append(settings.getServer2Address()).append("<BR/>");
		log.append("Phone No: ").append(settings.getPhoneNumber()).append("<BR/>");
		log.append("User: ").append(Session.get().getUserName()).append("<BR/>");
		log.append("<HR/>");

		// getAppProperty is a MIDlet method, so the default Kuix instance is cast to reach it.
		log.append("Application Version: ").append(((MIDlet) KuixMIDlet.getDefault()).getAppProperty("MIDlet-Version")).append("<BR/>");
		log.append("Phone Time: ").append(CalendarUtil.getFormattedDateTime(CalendarUtil.getTime())).append("<BR/>");
		// Both memory figures are raw byte counts from the runtime.
		log.append("Total Phone Memory: ").append(Runtime.getRuntime().totalMemory()).append("<BR/>");
		log.append("Free Phone Memory: ").append(Runtime.getRuntime().freeMemory()).append("<BR/>");
		log.append("Platform: ").append(System.getProperty("microedition.platform")).append("<BR/>");

		// Symbian is detected by probing for a class only its runtime provides
		boolean isSymbianOS = true;
		try {
			Class.forName("com.symbian.gcf.NativeInputStream");
		} catch (ClassNotFoundException e) {
			isSymbianOS = false;
		}
		log.append("SymbianOS?: ").append(isSymbianOS).append("<BR/>");

		log.append("<HR/>");

		gatherStoredClasses(log);

		log.append("<HR/>").append(EventLog.getInstance().toString());

		return log.toString();
	}

	/**
	 * Counts persisted objects for each listed class by running a Floggy find with no filter and
	 * no comparator. A missing class raises NoClassDefFoundError while the array is built; that
	 * happens outside the per-class try, so the error leaves this method.
	 */
	public static void gatherStoredClasses(StringBuffer log) {
		Class classes[] = new Class[] { keyLockSettingClass == null ? keyLockSettingClass = loadClass("se.jalrizo.mobile.KeyLockHandler$KeyLockSetting") : keyLockSettingClass,
				sessionSettingsClass == null ? sessionSettingsClass = loadClass("se.jalrizo.mobile.SessionSettings") : sessionSettingsClass,
				alarmTaskMessageClass == null ? alarmTaskMessageClass = loadClass("se.jalrizo.mobile.data.AlarmTaskMessage") : alarmTaskMessageClass,
				visitClass == null ? visitClass = loadClass("se.jalrizo.mobile.dm80.data.Visit") : visitClass,
				alarmClass == null ? alarmClass = loadClass("se.jalrizo.mobile.dm80.data.Alarm") : alarmClass,
				userClass == null ? userClass = loadClass("se.jalrizo.mobile.data.User") : userClass,
				requiredVisitDataClass == null ? requiredVisitDataClass = loadClass("se.jalrizo.mobile.data.RequiredVisitData") : requiredVisitDataClass,
				storedSettingsClass == null ? storedSettingsClass = loadClass("se.jalrizo.mobile.data.StoredSettings") : storedSettingsClass,
				visitTaskMessageClass == null ? visitTaskMessageClass = loadClass("se.jalrizo.mobile.data.VisitTaskMessage") : visitTaskMessageClass,
				latestAlarmClass == null ? latestAlarmClass = loadClass("se.jalrizo.mobile.dm80.data.LatestAlarm") : latestAlarmClass,
				personnelClass == null ? personnelClass = loadClass("se.jalrizo.mobile.dm80.data.Personnel") : personnelClass,
				personnelActivityClass == null ? personnelActivityClass = loadClass("se.jalrizo.mobile.dm80.data.PersonnelActivity") : personnelActivityClass,
				serviceClass == null ? serviceClass = loadClass("se.jalrizo.mobile.dm80.data.Service") : serviceClass,
				tesListItemClass == null ? tesListItemClass = loadClass("se.jalrizo.mobile.dm80.data.TesListItem") : tesListItemClass,
				personInfoClass == null ? personInfoClass = loadClass("se.jalrizo.mobile.dm80.data.PersonInfo") : personInfoClass };

		for (int i = 0; i < classes.length; i++) {
			try {
				// The size of the result set is the number of stored objects of that class.
				log.append("Stored ").append(StringUtil.getClassName(classes[i].getName())).append(": ").append(PersistableManager.getInstance().find(classes[i], null, null, true).size())
						.append("<BR/>\n");
			} catch (Exception e) {
				// If a count fails, that class writes no line, so the report can list fewer than
				// fifteen classes.
				continue;
			}
		}
	}

	/**
	 * These are null until the first gatherStoredClasses call and are reused afterwards, so each
	 * lookup happens only once.
	 */
	static Class keyLockSettingClass, sessionSettingsClass, alarmTaskMessageClass, visitClass, alarmClass, userClass, requiredVisitDataClass, storedSettingsClass, visitTaskMessageClass, latestAlarmClass;

	static Class personnelClass, personnelActivityClass, serviceClass, tesListItemClass, personInfoClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error so that the array
	 * initializer above needs no try block.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
