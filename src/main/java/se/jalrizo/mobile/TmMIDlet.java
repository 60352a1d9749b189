/*
 * Runs the application's MIDlet lifecycle on top of the Kuix framework and routes its UI commands.
 * startApp upgrades storage, may close straight away on an autostart-and-close launch, and loads
 * locale strings before handing over to the framework. initDesktopStyles and initDesktopContent
 * then choose the first page: a test run, the settings page or the login page. Pages and handlers
 * are built lazily by getters and cached in fields, so each getter returns one shared instance for
 * the MIDlet's life. onMessage maps command objects to alerts, page changes, visit starts, lock
 * actions and worker tasks.
 */
package se.jalrizo.mobile;

import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.midlet.MIDletStateChangeException;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.PersistableManager;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.widget.Desktop;
import org.kalmeo.kuix.widget.TextWidget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockFirmwareRecordStoreStorage;
import se.jalrizo.mobile.lock.LockUpgradeController;
import se.jalrizo.mobile.lock.PhoniroHandler;
import se.jalrizo.mobile.lock.SttLockConnector;
import se.jalrizo.mobile.lock.SttLockSearcher;
import se.jalrizo.mobile.storage.AppStartModeStorage;
import se.jalrizo.mobile.storage.AppStartModeStorage.AppStartMode;
import se.jalrizo.mobile.tag.BtTagSearcher;
import se.jalrizo.mobile.tag.NfcHandler;
import se.jalrizo.mobile.test.Test;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.CallPage;
import se.jalrizo.mobile.ui.EventLogPage;
import se.jalrizo.mobile.ui.LockCommandCallbackWithErrorHandling;
import se.jalrizo.mobile.ui.LoginPage;
import se.jalrizo.mobile.ui.SettingsPage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.VisitWithLockPopup;
import se.jalrizo.mobile.ui.alarm.AlarmPage;
import se.jalrizo.mobile.ui.alarm.AlarmSigningPage;
import se.jalrizo.mobile.ui.alarm.FinishedAlarmsPage;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.FinishedVisitsPage;
import se.jalrizo.mobile.ui.visit.PersonInfoListPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.TeamPage;
import se.jalrizo.mobile.ui.visit.VisitExceptionPage;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.LogUtil;
import se.jalrizo.mobile.util.SoundUtil;

/**
 * Application MIDlet that holds one lazily built instance of each page and handler, so a page
 * keeps its state between visits.
 */
public class TmMIDlet extends KuixMIDlet
{
    /**
     * The one page frame that setCurrentPage last pushed; it is replaced, never stacked, on each
     * navigation.
     */
    private AbstractBasePage currentPage;
    /**
     * Built with the MIDlet itself so that startApp can call upgradeIfNeeded on it before any
     * other stored data is read.
     */
    private SmStorageFacade storageFacade = new SmStorageFacadeImpl();
    
    // handlers:
    private Session sessionHandler;
        
    /**
     * Created on first call to getDm80Handler; the lock upgrade callback in
     * unlockIfPresenceVerificationMethodIsLock reads this field directly rather than through the
     * getter.
     */
    private Dm80Handler dm80Handler;    
    private PhoniroHandler phoniroHandler;
    
    // pages:
    private EventLogPage eventLogPage;
    private LoginPage loginPage;
    private SettingsPage settingsPage;
    private MonitoredAlarmsPage monitoredAlarmsPage;
    private FinishedAlarmsPage finishedAlarmPage;
    private AlarmPage alarmPage;
    private AlarmSigningPage alarmSigningPage;
    private TeamPage teamPage;
    private FinishedVisitsPage finishedVisitsPage;
    private PlannedVisitsPage plannedVisitsPage;
    private VisitPage visitPage;
    private PersonInfoListPage personInfoListPage;
    private VisitExceptionPage visitExceptionPage;
    private CallPage callPage;
    
    /**
     * Starts true and is recomputed by checkSupport when the desktop content is initialised.
     */
    protected boolean isMinimizeSupported = true;
    /**
     * Read through getIMEI, which returns "Unknown" while this is null.
     */
    private String imei;
    
    /**
     * Null until an unlocked STT lock recommends a firmware upgrade; the CancelLockUpgrade command
     * cancels through it only when set.
     */
    protected LockUpgradeController lockUpgradeController;

    /**
     * Casts the framework's default MIDlet, so it works only while that default is an instance of
     * this class.
     */
    public static TmMIDlet get()
    {
        return (TmMIDlet)KuixMIDlet.getDefault();
    }
    
    /**
     * Swaps the shown page and returns the previous one, or null on the first call; for example,
     * going from the login page to the settings page returns the LoginPage instance.
     */
    public AbstractBasePage setCurrentPage(AbstractBasePage currentPage)
    {
        AbstractBasePage old = this.currentPage;
        this.currentPage = currentPage;

        if (old != null)
        {
            // Removing the old frame before pushing the new one keeps the frame handler from
            // growing by one frame per navigation.
            Kuix.getFrameHandler().removeFrame(old);
        }
        Kuix.getFrameHandler().pushFrame(this.currentPage);
        return old;
    }
    
    public AbstractBasePage getCurrentPage()
    {
        return this.currentPage;
    }
    
    public void showApplication()
    {
        if (getDisplay() != null)
        {
            EventLog.add("Showing the application.");
            // Putting the Kuix canvas back as the current displayable brings the application to
            // the foreground.
            getDisplay().setCurrent(Kuix.getCanvas());
        }
    }
    
    public void hideApplication()
    {
        if (getDisplay() != null)
        {
            EventLog.add("Hiding the application.");
            // In MIDP, setting the current displayable to null asks for the application to be
            // moved to the background.
            getDisplay().setCurrent(null);
        }
    }
    
    // Called when first time run
    public void initDesktopContent(Desktop desktop)
    {
        // Must run first: it reads the canvas platform name and fixes isMinimizeSupported before
        // any page can ask for it.
        this.checkSupport();
    
        if(this.isNfcPresent())
        {
            EventLog.add("NFC enabled.");
            // Called only for its side effect of creating the NFC handler, and only after
            // isNfcPresent found the contactless API.
            NfcHandler.get();
        }
        else
        {
            EventLog.add("No NFC detected.");
        }
        
        // Load phone number from storage:
        String phoneNumber = null;        
        
        // Any failure here is logged and leaves phoneNumber null, which sends a normal start to
        // the settings page.
        try 
        {
            StoredSettings settings = storageFacade.getSettingsStorage().getStoredSettings();       
            phoneNumber = settings.getPhoneNumber();
            System.out.println(phoneNumber);
            
            Dm80Handler.get().setPrimaryAddress(settings.getServerAddress());
            Dm80Handler.get().setSecondaryAddress(settings.getServer2Address());
        } 
        catch(Exception e) 
        {
            EventLog.addError("Failed reading settings.", e);
        }

        // check for test mode:        
        String testMode = KuixMIDlet.getDefault().getAppProperty("TestMode");
        
        // Test mode is chosen only when the TestMode application property names a test that
        // Test.getInstance can find; it then takes priority over the stored phone number.
        if(testMode != null && Test.getInstance(testMode) != null)
        {   
            EventLog.add("Entering test mode: " + testMode);
            
            // Read parameters:
            String dm80Address1 = KuixMIDlet.getDefault().getAppProperty("DM80-1");
            String dm80Address2 = KuixMIDlet.getDefault().getAppProperty("DM80-2");
            String phoneNumberParam = KuixMIDlet.getDefault().getAppProperty("PhoneNumber");
            String logAllReceivedData = KuixMIDlet.getDefault().getAppProperty("LogReceivedData");
            
            // Extra debugging is turned on only by the exact value "true".
            if("true".equals(logAllReceivedData))
            {
                EventLog.enableExtraDebugging(true);
            }
            
            // Set parameters:
            StoredSettings settings = storageFacade.getSettingsStorage().getStoredSettings();
            // The PhoneNumber property is written to stored settings, while the two server
            // addresses are only set on the DM80 handler.
            settings.setPhoneNumber(phoneNumberParam);
            storageFacade.getSettingsStorage().setSettings(settings);
            Dm80Handler.get().setPrimaryAddress(dm80Address1);
            Dm80Handler.get().setSecondaryAddress(dm80Address2);
            
            if(Test.getInstance(testMode) == null)
            {
                EventLog.add("Didn't find test: " + testMode + ". Aborting.");
            }
            else
            {
                // Wait until the LoginScreen is showing and then start the test
                AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver()
                {
                    // Fires on the next page shown; the worker task removes the observer before
                    // starting the test, so pages shown after that do not trigger it again.
                    public void pageShown(AbstractBasePage page)
                    {
                        Worker.instance.pushTask(new TmWorkerTask()
                        {
                            public boolean runProtected()
                            {
                                AbstractBasePage.setPageObserver(null);
                                Test test = Test.getInstance();
                                if(test != null)
                                {
                                    EventLog.add("Starting test.");
                                    test.start();
                                }
                                return true;
                            }
                        });
                    }
                });
                
                // Start the test by showing the login page
                getLoginPage().show();
            }
        }
        else if (phoneNumber == null || phoneNumber.length() == 0)
        {
            getSettingsPage().show();
        }
        else
        {
            getLoginPage().show();
            
            // If app was started using an alarm then make sound
            if(AppStartModeStorage.getAppStartMode().mode == AppStartMode.AUTOSTART_AND_ALARM)
            {
                SoundUtil.playAlarmSound(2);
            }
        }
    }
    
    /**
     * Prints the label, then the total heap size, then the free heap size in bytes, each on its
     * own line of standard output.
     */
    public static void printFreeMem(String str)
    {
        System.out.println(str);
        
        long myTotalMem = Runtime.getRuntime().totalMemory();
        System.out.println(myTotalMem); 
        
        long myFreeMem = Runtime.getRuntime().freeMemory();
        System.out.println(myFreeMem); 
    }
    
    public void initDesktopStyles()
    {
        // Smaller default font on narrow screens
        int fontSize = (Kuix.getCanvas().getWidth() < 230) ? 8 : 0; 
        TextWidget.setDefaultFontSize(fontSize);

        // Load the CSS resources
        //
        Kuix.loadCss("styles.css");
        Kuix.loadCss("menu.css");
    }
    
    protected void onDestroy()
    {   
        // In autostart-and-alarm mode a push alarm is registered 3000 ms ahead, so the platform
        // launches the MIDlet again after each destroy.
        if(AppStartModeStorage.getAppStartMode().mode == AppStartMode.AUTOSTART_AND_ALARM)
        {
            get().scheduleMIDlet(3000); // Reschedule to continuously wake up the MIDlet
        }
        
        // The DM80 connection is closed only when one is open.
        if(Dm80Handler.get().isConnected())
        {
            Dm80Handler.get().disconnect();
        }
        
        // A FloggyException during shutdown is ignored, so the final log entry is still written.
        try
        {
            // Clean up all threads running in Floggy
            PersistableManager.getInstance().shutdown();
        }
        catch(FloggyException fe)
        {            
        }
        
        EventLog.add("Finished destroying.");
    }
    
    // Called every time on startup
    protected void startApp() throws MIDletStateChangeException 
    {    
        // Stored data is upgraded before anything else, including the start mode read on the next
        // line.
        getStorageFacade().upgradeIfNeeded();

        // An autostart-and-close launch resets the mode to NORMAL, so the next launch starts
        // normally, then destroys the MIDlet and returns without calling super.startApp, so no UI
        // is built.
        if(AppStartModeStorage.getAppStartMode().mode == AppStartMode.AUTOSTART_AND_CLOSE)
        {
            AppStartModeStorage.setAppStartMode(AppStartMode.NORMAL);
            destroyApp(true);
            return;
        }
        
        try 
        {
            // The detected platform locale is only logged; any exception while reading it is
            // ignored.
            String detectedLocale = System.getProperty("microedition.locale");
            EventLog.add("Detected locale: " + detectedLocale);
        } 
        catch(Exception e) {}

        String locale = null;
        try 
        {
            locale = KuixMIDlet.getDefault().getAppProperty("Language");
            EventLog.add("Requested locale: " + locale);
        } 
        catch(Exception e) {}
        
        // Kuix i18n support is set up only when the Language property is present, but
        // Texts.loadStrings is called even when locale is null.
        if(locale != null)
        {
                Kuix.initI18nSupport(locale);
        }
        
        Texts.loadStrings(locale);
        
        // Runs last, so the strings are loaded before the framework builds the UI that uses them,
        // such as the initialization message.
        super.startApp();
    }

    protected void onStart() 
    {   
        printFreeMem("OnStart");
    }
    
    public String getInitializationMessage()
    {
        return Texts.ALERT_INITIALIZING;
    }

    public String getInitializationImageFile()
    {
        return "/img/logo45x36.png";
    }
    
    public void ShowAboutAlert()
    {
        // Builds the version label, a space and the version; when a Phoniro handler is registered,
        // two lines separated by <br/> markup add the Phoniro note and the Bluetooth address.
        StringBuffer aboutMessage = new StringBuffer();
        aboutMessage.append(Texts.LABEL_VERSION);
        aboutMessage.append(" ");
        aboutMessage.append(getVersion());
        
        if (PhoniroHandler.get().isRegistered())
        {
            aboutMessage.append("<br/>Powered by Phoniro.");
            aboutMessage.append("<br/>BTID: ");
            aboutMessage.append(PhoniroHandler.get().getBluetoothAddress());
        }

        TmAlerts.alert(aboutMessage.toString());
    }
    
    public String getVersion()
    {    	
        // Reads MIDlet-Version from the application descriptor and returns "Unknown" when it is
        // missing.
        String version = KuixMIDlet.getDefault().getAppProperty("MIDlet-Version");
        return (version == null) ? "Unknown" : version;
    }

    public final Session getSessionHandler()
    {
        // The session is built with the alarm page, so the first call here also creates the
        // AlarmPage if it does not exist yet.
        if(sessionHandler == null)
        {
            printFreeMem("getSessionHandler");
            sessionHandler = new Session(getAlarmPage());
        }
        return sessionHandler;
    }
    
    public final Dm80Handler getDm80Handler()
    {
        if(dm80Handler == null)
            dm80Handler = new Dm80Handler();
        return dm80Handler;
    }

    public PhoniroHandler getPhoniroHandler()
    {
        if (phoniroHandler == null)
            phoniroHandler = new PhoniroHandler();
        return phoniroHandler;
    }
    
    public final EventLogPage getEventLogPage()
    {
        if(eventLogPage == null)
            eventLogPage = new EventLogPage();
        return eventLogPage;
    }
    
    public final LoginPage getLoginPage()
    {
        if(loginPage == null)
        {
            loginPage = new LoginPage();
        }
        return loginPage;
    }
    
    public final SettingsPage getSettingsPage()
    {
        if(settingsPage == null)
        {
            settingsPage = new SettingsPage();
        }
        return settingsPage;
    }
    
    public final MonitoredAlarmsPage getMonitoredAlarmsPage()
    {
        // Monitored alarms, finished alarms and alarm signing pages are all built with the same
        // shared AlarmPage instance.
        if(monitoredAlarmsPage == null)
            monitoredAlarmsPage =  new MonitoredAlarmsPage(this.getAlarmPage());
        return monitoredAlarmsPage;
    }
    
    public final FinishedAlarmsPage getFinishedAlarmsPage()
    {
        if(finishedAlarmPage == null)
            finishedAlarmPage =  new FinishedAlarmsPage(this.getAlarmPage());
        return finishedAlarmPage;
    }
    
    public final AlarmPage getAlarmPage()
    {
        if(alarmPage == null)
        {
            alarmPage = new AlarmPage();
        }
        return alarmPage;
    }
    
    public final AlarmSigningPage getAlarmSigningPage()
    {
        if(alarmSigningPage == null)
        {
            alarmSigningPage = new AlarmSigningPage(this.getAlarmPage());
        }
        return alarmSigningPage;
    }
    
    public final TeamPage getTeamPage()
    {
        if(teamPage == null)
            teamPage = new TeamPage();
        return teamPage;
    }
    
    public final FinishedVisitsPage getFinishedVisitsPage()
    {
        if(finishedVisitsPage == null)
        {
            finishedVisitsPage = new FinishedVisitsPage();
        }
        return finishedVisitsPage;
    }
    
    public final VisitPage getVisitPage()
    {
        if(visitPage == null)
        {
            visitPage = new VisitPage();
        }
        return visitPage;
    }
    
    public final PlannedVisitsPage getPlannedVisitsPage()
    {
        if(plannedVisitsPage == null)
        {
            plannedVisitsPage = new PlannedVisitsPage();
        }
        return plannedVisitsPage;
    }
    
    public final PersonInfoListPage getPersonInfoListPage()
    {
        if(personInfoListPage == null)
        {
            personInfoListPage = new PersonInfoListPage();
        }
        return personInfoListPage;
    }
    
    public final VisitExceptionPage getVisitExceptionPage()
    {
        if(visitExceptionPage == null)
        {
            visitExceptionPage = new VisitExceptionPage();
        }
        return visitExceptionPage;
    }
    
    public final CallPage getCallPage()
    {
        if(callPage == null)
        {
            callPage = new CallPage();
        }
        return callPage;
    }
    
    /**
     * Decides whether minimizing is supported from the platform name and whether a Symbian-only
     * class can be loaded.
     */
    protected void checkSupport() 
    {
        String platFormName = Kuix.getCanvas().getPlatformName();
        EventLog.add("Detected platform: " + platFormName);

        // Check for Symbian
        boolean isSymbian = true;

        try 
        {
            Class.forName("com.symbian.gcf.NativeInputStream");
            EventLog.add("Detected Symbian.");
        } 
        catch (Exception ce) 
        {
            isSymbian = false;
        }

        boolean isNokia = (platFormName == "nokia");
        boolean isSonyEricsson = (platFormName == "sonyericsson");

        // Reset to false, so only the three cases below enable it: Nokia on Symbian, Sony Ericsson
        // not on Symbian, or any platform that matches neither name.
        isMinimizeSupported = false;
        if (isNokia && isSymbian) {
          isMinimizeSupported = true;
        } 
        else if (isSonyEricsson && !isSymbian) {
          isMinimizeSupported = true;
        } 
        else if (!isNokia && !isSonyEricsson) {
          isMinimizeSupported = true;
        }
    }
    
    public String getIMEI()
    {
        if(imei == null)
            return "Unknown";
        return imei;
    }
    
    /**
     * Returns true if this platform supports minimize functionality 
     */
    public boolean isMinimizeSupported()
    {
        return isMinimizeSupported;
    }

    public SmStorageFacade getStorageFacade()
    {
        return storageFacade;
    }

    /**
     * Registers a push alarm for this MIDlet class at the current time plus the offset in
     * milliseconds; for example, 3000 asks for a launch three seconds from now.
     */
    public void scheduleMIDlet(long alarmOffsetMillis)
    {
        try
        {
            PushRegistry.registerAlarm(getClass().getName(), new Date().getTime() + alarmOffsetMillis);
            EventLog.add("Scheduled application restart.");
        }
        catch (ConnectionNotFoundException e)
        {
            // Each of the three failures is logged and swallowed, so callers such as onDestroy go
            // on with their work.
            EventLog.addError("Failed scheduling midlet.", e);
        }
        catch (ClassNotFoundException e)
        {
            EventLog.addError("Failed scheduling midlet.", e);
        }
        catch (SecurityException e)
        {
            EventLog.addError("Failed scheduling midlet.", e);
        }
    }
    
    /**
     * Catches Throwable because a missing optional API class can be reported either as an
     * exception or as a linkage error.
     */
    public boolean isNfcPresent()
    {
        try
        {
            Class.forName("javax.microedition.contactless.DiscoveryManager");
        }
        catch (Throwable t)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Each recognised command returns false; CancelLockUpgrade and any unrecognised command reach
     * the final return true.
     */
    public boolean onMessage(Object cmd, final Object[] args)
    {
        if (TmCmd.Logout.equals(cmd))
        {
            // Logout works in two steps: this confirmation alert sends ReallyLogout, which is the
            // command that logs the user out.
            TmAlerts.alertConfirmation(Texts.ALERT_LOGOUT_CONFIRMATION, 
                    TmCmd.ReallyLogout, null);
            return false;
        }
        else if (TmCmd.ReallyLogout.equals(cmd))
        {
            getSessionHandler().logoutUser();
            return false;
        }
        else if (TmCmd.EnableExtraDebugging.equals(cmd))
        {
            EventLog.enableExtraDebugging(true);
            TmAlerts.alert(Texts.ALERT_EXTRA_LOGGING_ENABLED);
            return false;
        }
        else if (TmCmd.ToggleKeyLock.equals(cmd))
        {
            if (KeyLockHandler.isKeyLockEnabled())
            {
                KeyLockHandler.enableKeyLock(false);
                TmAlerts.alert(Texts.ALERT_KEYLOCK_DISABLED);
            }
            else
            {
                KeyLockHandler.enableKeyLock(true);
                TmAlerts.alert(Texts.ALERT_KEYLOCK_ENABLED);
            }
            return false;
        }
        else if (TmCmd.UpdateApp.equals(cmd))
        {
            try
            {
                // The update URL request is attempted, and afterFirstLogin runs whether it
                // succeeds or throws, just as it does for SkipUpdateApp.
                EventLog.add("Requesting URL:" + Session.get().getLastRequiredAppUrl());
                get().platformRequest(Session.get().getLastRequiredAppUrl());
            }
            catch (Exception e)
            {
                EventLog.addError("Failed to update the application.", e);
            }
            getSessionHandler().afterFirstLogin();
            return false;
        }
        else if (TmCmd.SkipUpdateApp.equals(cmd))
        {
            getSessionHandler().afterFirstLogin();
            return false;
        }
        else if (TmCmd.ShowEventLog.equals(cmd))
        {
            getEventLogPage().show();
            return false;
        }
        else if (TmCmd.ShowLockPopup.equals(cmd))
        {
            KeyLockHandler.showLockPopup();
            return false;
        }
        else if (TmCmd.HideLockPopup.equals(cmd))
        {
            KeyLockHandler.hideLockPopup();
            // The current page is notified after the popup is hidden so that it can restore its
            // own state.
            currentPage.onKeyLockHidden();
            return false;
        }
        else if (TmCmd.ShowRightButtonUnlockPopup.equals(cmd))
        {
            KeyLockHandler.showRightButtonUnlockPopup();
            return false;
        }
        else if (TmCmd.ShowRightButtonLockPopup.equals(cmd))
        {
            KeyLockHandler.showRightButtonLockPopup();
            return false;
        }
        else if (TmCmd.ConfirmResetStorage.equals(cmd))
        {
            TmAlerts.alertConfirmation(Texts.ALERT_RESET_STORAGE_CONFIRMATION, 
                    TmCmd.ResetStorage, null);
            return false;
        }
        else if (TmCmd.ResetStorage.equals(cmd))
        {
            // Settings are not deleted, so the phone number and server addresses survive a storage
            // reset before the MIDlet is destroyed.
            TmAlerts.hideCurrentAlert();
            getStorageFacade().deleteAllStoredNonSettingsData();
            destroyImpl();
            return false;
        }
        else if (TmCmd.ConfirmMailEventLog.equals(cmd))
        {
            TmAlerts.alertConfirmation(Texts.ALERT_SEND_LOG_CONFIRMATION, TmCmd.MailEventLog, null);
            return false;
        }
        else if (TmCmd.MailEventLog.equals(cmd))
        {
            // The blocking alert is shown and the canvas revalidated first, so the alert is
            // painted before the worker sends the log and then hides it.
            TmAlerts.alertBlocking(Texts.ALERT_SENDING_DATA);
            Kuix.getCanvas().revalidateAsSoonAsPossible();
            Worker.instance.pushTask(new TmWorkerTask()
            {
                public boolean runProtected()
                {
                    LogUtil.MailEventLog();
                    TmAlerts.hideCurrentAlert();
                    Kuix.getCanvas().revalidateAsSoonAsPossible();
                    return true;
                }
            });
            return false;
        }
        else if (TmCmd.HideApplication.equals(cmd))
        {
            get().hideApplication();
            return false;
        }
        else if (TmCmd.NewUnplannedVisit.equals(cmd))
        {
            // args[0] is taken as a person key; with no arguments or an unknown key the person
            // list is shown loading instead of starting a visit.
            PersonInfo pi = null;
            EventLog.add("NewUnplannedVisit");
            if (args.length > 0)
            {
                 pi = getStorageFacade().getPersonInfoStorage().findPersonInfoByKey(args[0].toString());
            }
            if (pi == null)
            {
                getPersonInfoListPage().showLoading();
            }
            else
            {
                String presenceVerificationMethod = "None";
                // args[1] gives the presence verification method and defaults to "None", which
                // makes the unlock step do nothing.
                if (args.length > 1) presenceVerificationMethod = args[1].toString();
                unlockIfPresenceVerificationMethodIsLock(pi, presenceVerificationMethod);
                
                // The person page is shown at once, and the visit is started later on the worker
                // thread.
                final VisitPage p = UiUtil.showPersonInfoPage(pi, presenceVerificationMethod);
                Worker.instance.pushTask(new TmWorkerTask()
                {
                    public boolean runProtected()
                    {
                        p.startVisit(false);
                        return true;
                    }
                });
            }
            return false;
        }
        else if (TmCmd.StartVisit.equals(cmd))
        {
            if (args.length > 0)
            {
                // A key that is not a String, or one that matches no planned visit, ends the
                // command silently.
                if (!(args[0] instanceof String))
                {
                    return false;
                }
                String key = (String)args[0];
                final Visit visit = VisitHandler.get().findPlannedVisitByKey(key);
                if (visit == null)
                {
                    return false;
                }
                
                String presenceVerificationMethod = "None";
                if (args.length > 1) presenceVerificationMethod = args[1].toString();
                
                // Records whether an unlock was issued, not whether it succeeded, since the STT
                // unlock reports back later through its callback.
                visit.isUnlockedByBtLock = unlockIfPresenceVerificationMethodIsLock(visit.pInfo, presenceVerificationMethod);
                visit.presenceVerificationMethod = presenceVerificationMethod;

                // The start time is stamped before the page loads, so loading time is counted in
                // the visit.
                visit.startTime = CalendarUtil.getTime();
                
                this.getVisitPage().setVisit(visit);
                TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);

                Kuix.getCanvas().revalidateAsSoonAsPossible();
                
                // The page is shown, reloaded as it may show another visit, on the worker thread
                // while the blocking alert covers the screen.
                Worker.instance.pushTask(new TmWorkerTask()
                {
                    public boolean runProtected()
                    {
                        VisitPage visitPage = TmMIDlet.this.getVisitPage();
                        visitPage.show(true);
                        visitPage.startVisit(true);
                        return true;
                    }
                });

            }

            return false;
        }
        else if (TmCmd.ShowRFID.equals(cmd))
        {
            if (args.length > 0)
            {
                // The first argument is shown in a blocking alert and also logged.
                TmAlerts.alertBlocking(args[0].toString());
                EventLog.add("Visade märket " + args[0].toString());
            }
            return false;
        }
        else if (TmCmd.ShowCallPage.equals(cmd))
        {
            getCallPage().show();
            return false;
        }
        else if (TmCmd.ShowMonitoredAlarmInfo.equals(cmd))
        {
            Alarm alarm = AlarmHandler.get().getFirstMonitoredAlarmInfo();
            if (alarm != null) getAlarmPage().loadAndShowAlarm(alarm);
            return false;
        }
        else if (TmCmd.ShowStartedVisit.equals(cmd))
        {
            Visit visit = VisitHandler.get().getFirstStartedVisit();
            if (visit != null) getVisitPage().loadAndShowVisit(visit);
            return false;
        }
        else if (TmCmd.SearchForTags.equals(cmd) || TmCmd.SearchForTagsShortcut.equals(cmd))
        {
            TmAlerts.alert(Texts.ALERT_SEARCHING_FOR_TAGS, 10000);
            BtTagSearcher searcher = new BtTagSearcher();
            searcher.searchForTags();
            return false;
        }
        else if (TmCmd.SearchForLocks.equals(cmd) || TmCmd.SearchForLocksShortcut.equals(cmd))
        {
            EventLog.add("SearchForLocks activated");
            TmAlerts.alert(Texts.ALERT_SEARCHING, 10000);
            // A logged-in Phoniro handler does the search; otherwise an STT lock search runs, and
            // its results are offered with the "STT-LOCK" method.
            if (getPhoniroHandler().isLoggedIn())
            {
                getPhoniroHandler().search();
            }
            else
            {
                final SttLockSearcher searcher = new SttLockSearcher();
                searcher.searchForLocksWithPersonInfo(new SttLockSearcher.LockSearchCallback()
                {
                    public void onSearchFinished(Vector locks)
                    {
                        VisitWithLockPopup.show(locks, "STT-LOCK");
                    }

                    // A failed STT search shows nothing more than the timed searching alert.
                    public void onSearchFailed()
                    {
                    }
                });
            }
            return false;
        }
        else if (TmCmd.Call.equals(cmd))
        {
            // Unlike the other commands, this one also checks args for null before reading the
            // number to call.
            if (args != null && args.length > 0)
            {
                UiUtil.call(args[0].toString());
            }
            return false;
        }
        else if (TmCmd.CancelLockUpgrade.equals(cmd))
        {
            // Does nothing when no lock upgrade has been started.
            if (lockUpgradeController != null) lockUpgradeController.cancelUpgrade();
        }
        return true;
    }

    /**
     * Unlocks a lock when the verification method calls for one and returns whether an unlock was
     * issued: "PHONIRO-LOCK" with a logged-in Phoniro handler gives true, "STT-LOCK" with at least
     * one lock gives true, and "None" gives false.
     */
    private boolean unlockIfPresenceVerificationMethodIsLock(PersonInfo pInfo, 
            String presenceVerificationMethod)
    {
        if (presenceVerificationMethod.equals("PHONIRO-LOCK") && getPhoniroHandler().isLoggedIn())
        {
            // The Phoniro unlock is addressed by the person's key.
            getPhoniroHandler().unlock(pInfo.getKey());
            return true;
        }
        else if (presenceVerificationMethod.equals("STT-LOCK"))
        {
            if (pInfo.locks.length > 0)
            {
                // Only the first lock is used; for a person with two locks, locks[0] is unlocked
                // and the other is left alone.
                final Lock lock = pInfo.locks[0];
                lock.unlock(new LockCommandCallbackWithErrorHandling()
                {
                    public void onSuccess(Lock unlockedLock)
                    {
                        // The upgrade check reads the lock from the person, while the firmware
                        // upgrade runs on the lock passed to the callback.
                        if (lock.isUpgradeRecommended())
                        {
                            // Stored in the field so that a later CancelLockUpgrade command can
                            // cancel this upgrade.
                            lockUpgradeController = new LockUpgradeController(dm80Handler, unlockedLock);
                            LockFirmwareRecordStoreStorage firmwareRecordStoreStorage = new LockFirmwareRecordStoreStorage();
                            unlockedLock.upgradeToRecommendedFirmware
                                (SttLockConnector.getInstance(), 
                                        firmwareRecordStoreStorage,
                                        lockUpgradeController);
                        }
                    }

                    public void onFailure(int errorCode)
                    {
                        // Only the numeric error code is logged, with no exception attached.
                        EventLog.addError("Failed unlocking. Error code: " + errorCode, null);
                    }
                });
                return true;
            }
            else
            {
                // A person with no locks is not unlocked, and false is returned so that the visit
                // is not marked as unlocked by a lock.
                EventLog.add("Skipped unlocking due to missing lock key.");
                return false;
            }
        }
        return false;
    }
}
