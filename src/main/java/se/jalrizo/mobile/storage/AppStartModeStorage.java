/*
 * Keeps one persisted AppStartMode record, holding a mode number and the time it last changed, and
 * caches it in a static field. getAppStartMode loads it lazily on first call, using the first
 * stored record, or a new one when none exists or loading fails. setAppStartMode changes that
 * cached object, stamps it with CalendarUtil's time and saves it. AppStartMode writes and reads
 * its own bytes for Floggy through the __Persistable methods.
 */
package se.jalrizo.mobile.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.util.CalendarUtil;

public class AppStartModeStorage {
	
	static AppStartMode appStartMode;
	
	/**
	 * NORMAL, AUTOSTART_AND_ALARM and AUTOSTART_AND_CLOSE are 0, 1 and 2; a new instance has mode
	 * 0, equal to NORMAL, and a null changeDate.
	 */
	public static class AppStartMode implements Persistable, __Persistable {
		public static int NORMAL = 0;
		public static int AUTOSTART_AND_ALARM = 1;
		public static int AUTOSTART_AND_CLOSE = 2;
		public int mode;
		public Date changeDate;
		/**
		 * Storage id, -1 until Floggy assigns one through __setId.
		 */
		private int __id = -1;

		public int __getId() {
			return __id;
		}

		public void __setId(int id) {
			__id = id;
		}

		public String getRecordStoreName() {
			return "AppStartModeStorage$AppStartMode";
		}

		/**
		 * Must read fields in the order __serialize writes them: mode as an int, then the date via
		 * SerializationManager.
		 */
		public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
			String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.storage.AppStartModeStorage$AppStartMode").getRecordStoreVersion();
			if(recordStoreVersion == null)
				recordStoreVersion = PersistableMetadataManager.getRMSVersion();
			// Records of store version 1.4.0 start with a 4-byte header.
			if(recordStoreVersion.equals("1.4.0"))
				dis.skipBytes(4);
			mode = dis.readInt();
			changeDate = SerializationManager.readDate(dis);
			dis.close();
		}

		/**
		 * Layout is a 4-byte flag, 1 when written as a reference and 0 otherwise, then mode and
		 * changeDate.
		 */
		public byte[] __serialize(boolean isReference) throws Exception {
			FloggyOutputStream fos = new FloggyOutputStream();
			if(isReference) {
				fos.writeInt(1);
				int i = 0;
			} else {
				fos.writeInt(0);
			}
			fos.writeInt(mode);
			SerializationManager.writeDate(fos, changeDate);
			fos.flush();
			return fos.toByteArray();
		}

		public void __delete() throws FloggyException {
		}

		public Object __getIndexValue(String indexName) {
			return null;
		}
	}
	
	/**
	 * Works on the cached instance, so the new mode is seen by getAppStartMode at once even if the
	 * save fails.
	 */
	public static void setAppStartMode(int m) {
		try {
			AppStartMode sm = getAppStartMode();
			sm.mode = m;
			sm.changeDate = CalendarUtil.getTime();
			PersistableManager.getInstance().save(sm);
		} catch (FloggyException e) {
			EventLog.addError("Failed to save last session mode.", e);
		}
		
	}
	
	public static AppStartMode getAppStartMode() {
		if(appStartMode == null) {
			loadAppStartMode();
		}
		return appStartMode;
	}
	
	private static AppStartMode loadAppStartMode() {
		try {
			ObjectSet vec = PersistableManager.getInstance().find(appStartModeClass==null ? (appStartModeClass = classForName("se.jalrizo.mobile.storage.AppStartModeStorage$AppStartMode")):appStartModeClass, null, null);
			if(vec.size() == 0)
				appStartMode = new AppStartMode();
			else
				appStartMode = (AppStartMode) vec.get(0);
		} catch (FloggyException e) {
			EventLog.addError("Failed to get start mode.", e);
			appStartMode = new AppStartMode();
		}

		return appStartMode;
	}
	
	static Class appStartModeClass;
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
