/*
 * Tracks the signed-in user and runs login and logout against the DM80 server through Dm80Handler.
 * loginUser(User) resets the session and sends a login request. Its callbacks pass an answer to
 * handleLoginResponse, or on failure fall back to settings stored for that user, which gives an
 * offline login. The first accepted login runs afterFirstLogin, which sets the connection mode and
 * picks the start page. logoutUser sets isLoggingOut so that late login callbacks return early.
 * The visit, alarm and task handlers are built lazily and dropped when a new session starts.
 */
package se.jalrizo.mobile;

import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.PersistableManager;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.dm80.Dm80Client;
import se.jalrizo.mobile.dm80.ListRequest;
import se.jalrizo.mobile.dm80.LoginRequest;
import se.jalrizo.mobile.dm80.LogoutPost;
import se.jalrizo.mobile.dm80.data.LoginResponse;
import se.jalrizo.mobile.lock.PhoniroHandler;
import se.jalrizo.mobile.storage.AppStartModeStorage;
import se.jalrizo.mobile.storage.AppStartModeStorage.AppStartMode;
import se.jalrizo.mobile.storage.SessionStorage;
import se.jalrizo.mobile.storage.SettingsStorage;
import se.jalrizo.mobile.storage.UserStorage;
import se.jalrizo.mobile.ui.LoginPage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TitleBar;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.AlarmPage;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.TeamPage;
import se.jalrizo.mobile.util.SoundUtil;

public class Session {

    /**
     * Handed to each AlarmHandler this session creates.
     */
    private AlarmPage alarmPage;
    /**
     * The three handlers are created on demand by their getters and nulled on a new login, so the
     * next getter call builds a fresh one.
     */
    private VisitHandler visitHandler;
    private AlarmHandler alarmHandler;
    private TaskHandler taskHandler;
    /**
     * Set by an accepted login or an offline login on stored settings, cleared by logout.
     * isLoggedIn() also reports false while a logout is still under way.
     */
    boolean isLoggedIn = false;
    /**
     * Set by logoutUser and cleared only by loginUser(User); while it is set, login callbacks
     * return without acting.
     */
    private boolean isLoggingOut = false;
	/**
	 * Cleared before each login request. onAbort reads null here as meaning no response arrived.
	 */
	private LoginResponse lastLoginResponse;
	private SessionSettings sessionSettings = new SessionSettings();
	/**
	 * Filled only by getUserList(); the offline login fallback looks the current user up in it.
	 */
	private Vector userList;
	
	public Session(AlarmPage alarmPage) {
		this.alarmPage = alarmPage;
	}
	
	public static Session get() {
		return TmMIDlet.get().getSessionHandler();
	}
	
	public SessionSettings getSettings() {
		return sessionSettings;
	}
    
    /**
     * Reloads from storage on every call and caches the result for the offline login fallback.
     */
    public Vector getUserList() {
    	userList = UserStorage.get().loadUserList();
    	return userList;
    }
    
    /**
     * Never returns null: an empty Vector is returned until a team list response has arrived.
     */
    public Vector getTeamList() {
    	return (sessionSettings.teamList != null) ?
    			sessionSettings.teamList : new Vector();
    }
    
    /**
     * Creates a blank User on first use, so callers never get null.
     */
    public User getUser() {
    	if (sessionSettings.lastUser == null) {
    		sessionSettings.lastUser = new User();
    	}
    	return sessionSettings.lastUser;
    }
    
    public String getUserName() {
    	System.out.println("Returning username: " + getUser().name);
    	return getUser().name;
    }
    
    public String getPersonnelId() {
    	return getUser().personnelId;
    }
    
	/**
	 * Returns an empty string until a login response has been recorded.
	 */
	public String getLastRequiredAppUrl() {
		if (lastLoginResponse != null) {
			return lastLoginResponse.requiredAppUrl;
		}
		return "";
	}
	
	/**
	 * Example: after logoutUser starts, isLoggedIn can still be true, but this returns false until
	 * the logout callbacks clear it.
	 */
	public boolean isLoggedIn() {
    	return isLoggedIn && !isLoggingOut;
    }

	public boolean isLoggingOut() {
		return isLoggingOut;
	}

	/**
	 * Sends the login request through sendFirst. Any LoginResponse goes to handleLoginResponse,
	 * and any other object counts as a failure.
	 */
	private void loginUser()  {
        EventLog.add("Logging in.");
        lastLoginResponse = null;
        try {
			StoredSettings storedSettings = SettingsStorage.get().getStoredSettings();
			Dm80Handler.get().sendFirst(new LoginRequest(getUser().name, getUser().password, storedSettings.getPhoneNumber()) {
				public void onResponse(Object response) {
					if (response instanceof LoginResponse) {
						LoginResponse loginResponse = (LoginResponse)response;
						// These transport values are applied for every LoginResponse, whatever its
						// status, before the status is checked.
						setDm80Settings(loginResponse.keepAliveTimeout, loginResponse.requestTimeout, loginResponse.requestMaxRetryCount);
						handleLoginResponse(loginResponse);
					} else {
						EventLog.add("Failed to login. Unknown response.");
						onFailureOrTimeout();
					}
				}
				
				public void onFailureOrTimeout() {
					// After logout has begun, a failed login is ignored.
					if (isLoggingOut) {
						return;
					}
					TitleBar.enableWarningMode1(true);
					EventLog.add("Failed to login. No login response.");
					// If a session is already active, as with a re-login from loginUserAgain, the
					// current session is kept and only the connection is dropped.
					if (!isLoggedIn()) {
						// Offline fallback: the user is matched by equality in the cached user
						// list, and an index of -1 means no stored user and so no stored settings.
						int index = userList.indexOf(getUser());
	            		User storedUser = null;
	            		SessionSettings storedSettings = null;
	            		if (index != -1) {
	            			storedUser = (User) userList.elementAt(index);
	            			storedSettings = SessionStorage.get().loadSessionSettings(storedUser);
						}	
	            		// Without stored settings for this name and password the user is disconnected
	            		// and alerted; the session keeps the fresh settings of this login.
	            		if (storedSettings != null) {
	            			sessionSettings = storedSettings;
	            			EventLog.add("Using previous login.");
	            			isLoggedIn = true;
	            			// The stored settings now decide the start path. For example, a stored
	            			// alarm mode opens the alarm flow even with no server.
	            			afterFirstLogin();
			            } else {
			            	Dm80Handler.get().disconnect();
			            	// The alert is pushed as a worker task rather than shown from inside
			            	// the request callback.
			            	Worker.instance.pushTask(new TmWorkerTask() {
			            		public boolean runProtected() {
			            			TmAlerts.alert(Texts.ALERT_ERROR_FAILED_LOGGING_IN);
			            			return true;
			            		}
			            	});
			            }
					} else {
						Dm80Handler.get().disconnect();
					}
				}
				
				// An abort counts as a failure only if no response was recorded and no session is
				// active; an abort after a response does nothing.
				public void onAbort() {
					if (lastLoginResponse == null && !isLoggedIn) {
						onFailureOrTimeout();
					}
				}

				public String toString() {
					return "PrimaryLoginRequest";
				}
			});
		} catch (Exception e) {
			EventLog.addError("Failed logging in. ", e);
		}
    }
    
    /**
     * Logs in on the secondary server only to apply its transport settings. Session state is not
     * changed, and failures are only logged. A null or blank address skips the call.
     */
    public void loginUserToSecondaryDm80() {
        EventLog.add("Logging in to secondary DM80...");
        // This clears the same field the primary login sets, so getLastRequiredAppUrl returns an
        // empty string afterwards.
        lastLoginResponse = null;
        try {
        	String secondaryAddress = Dm80Handler.get().getSecondaryAddress();
        	if (secondaryAddress == null || secondaryAddress.trim().length() == 0) {
        		EventLog.add("Skipped login, no secondary DM80 specified.");
        		return;
        	}
        	
			StoredSettings storedSettings = SettingsStorage.get().getStoredSettings();
			Dm80Handler.get().sendFirstOnSecondary(
					new LoginRequest(getUser().name, getUser().password, storedSettings.getPhoneNumber()) {
				public void onResponse(Object response) {
					if (response instanceof LoginResponse) {
						if ("Accepted".equals(((LoginResponse)response).status)) {
							LoginResponse loginResponse = (LoginResponse)response;
							setDm80Settings(loginResponse.keepAliveTimeout, loginResponse.requestTimeout, loginResponse.requestMaxRetryCount);
			        		EventLog.add("Logged in on secondary");
			        	} else {
			        		EventLog.add("Failed to log in on secondary: " + ((LoginResponse)response).status);
			        	}
					} else {
						EventLog.add("Failed to log in on secondary: " + response);
					}
				}
				
				public void onFailureOrTimeout() {
				}
				
				public String toString() {
					return "SecondaryLoginRequest";
				}
			});
		} catch (Exception e) {
			EventLog.addError("Failed logging in. ", e);
		}
    }
    
    /**
     * Starts a fresh session. The handlers and settings are reset, and isLoggingOut is cleared
     * before the request is sent; otherwise the callbacks would drop the answer. A FloggyException
     * from the shutdown is ignored.
     */
    public void loginUser(User user) {
    	visitHandler = null;
    	alarmHandler = null;
    	sessionSettings = new SessionSettings();
        sessionSettings.lastUser = user;
    	TmAlerts.alertWithCancel(Texts.ALERT_LOGGING_IN);
    	isLoggingOut = false;
		try {
			PersistableManager.getInstance().shutdown();
		} catch (FloggyException e) {}
    	loginUser();
    }
    
    /**
     * Re-sends the login only for an active session. handleLoginResponse then refreshes and stores
     * the settings but skips afterFirstLogin, because isLoggedIn is already true.
     */
    public void loginUserAgain() {
    	if (isLoggedIn) {
    		loginUser();
    	}
    }
    
    /**
     * The response is recorded even during logout, so a later onAbort sees it and does nothing.
     */
    public void handleLoginResponse(final LoginResponse loginResponse)   {
        lastLoginResponse = loginResponse;
        if (isLoggingOut) {
        	return;
        }
    	if ("Accepted".equals(loginResponse.status))   {
            EventLog.add("Logged in.");
    		getUser().personnelId = loginResponse.personnelId;
            KeyLockHandler.setKeyLockTimeoutInSeconds(loginResponse.keyLockTimeout);
            KeyLockHandler.scheduleKeyActivityTimerTask();
            
            sessionSettings.applicationMode = loginResponse.application;
            sessionSettings.timeToStoreFinishedVisits = loginResponse.timeToStoreFinishedVisits;
            sessionSettings.requestTimeout = loginResponse.requestTimeout;
            sessionSettings.requestMaxRetryCount = loginResponse.requestMaxRetryCount;
            sessionSettings.callFinishConfirmationEnabled = loginResponse.callFinishedConfirmationEnabled;
            sessionSettings.autoRestartEnabled = loginResponse.autoRestartEnabled;
            sessionSettings.incomingCallTimeout = loginResponse.incomingCallTimeout;
            sessionSettings.monitorReminderTimeout = loginResponse.monitorReminderTimeout;
            sessionSettings.keepAliveTimeout = loginResponse.keepAliveTimeout;
            sessionSettings.requestTimeout = loginResponse.requestTimeout;
            sessionSettings.requestMaxRetryCount = loginResponse.requestMaxRetryCount;
            sessionSettings.showKeyNoInVisitList = loginResponse.showKeyNoInVisitList;
            sessionSettings.sttLockSupportEnabled = loginResponse.sttLockSupportEnabled;
            // Stored so that a later failed login for this user can fall back to these settings.
            SessionStorage.get().storeSessionSettings(sessionSettings);
            
            // The handlers are reset and the start flow runs only on the first accepted login of a
            // session.
            if (!isLoggedIn) {
				alarmHandler = null;
				visitHandler = null;
				taskHandler = null;
	    		isLoggedIn = true;
	            // Any mismatch in the version string, not only an older one, triggers this. When
	            // an update URL is present, the confirmation is shown and afterFirstLogin is not
	            // called here.
	            if (loginResponse.requiredAppVersion.compareTo(TmMIDlet.get().getVersion()) != 0) {
	                EventLog.add("Required: " + loginResponse.requiredAppVersion);
	                if (loginResponse.requiredAppUrl != null) {
	                    Worker.instance.pushTask(new TmWorkerTask() {
	                        public boolean runProtected() {
	                            TmAlerts.alertConfirmation(Texts.ALERT_NEW_VERSION_AVAILABLE, TmCmd.UpdateApp, TmCmd.SkipUpdateApp);
	                            return true;
	                        }
	                    });
	                    return;
	                }
	            }
	            afterFirstLogin();
            }
        }   else    {
            // On rejection, the login page and an alert are shown on the worker, and the
            // connection is dropped at once.
            Worker.instance.pushTask(new TmWorkerTask() {
				public boolean runProtected() {
					LoginPage.get().show();
		            // Reads this response, not lastLoginResponse, which a new login clears before
		            // the task runs. Unknown statuses show the login page with no alert.
		            if ("BadCredentials".equals(loginResponse.status)) {
		            	TmAlerts.alertResponse(Texts.ALERT_ERROR_BAD_CREDENTIALS);
		            } else if("BadPhoneNumber".equals(loginResponse.status)) {
		            	TmAlerts.alertResponse(Texts.ALERT_ERROR_BAD_PHONE_NUMBER);
		            } else if("BadProtocolVersion".equals(loginResponse.status)) {
		            	TmAlerts.alertResponse(Texts.ALERT_ERROR_BAD_PROTOCOL_VERSION);
		            }
		            return true;
				}
			});
        	Dm80Handler.get().disconnect();
        }
    }
    
    /**
     * Runs once per session, after an accepted login or the offline fallback.
     */
    public void afterFirstLogin() {
        SoundUtil.stopAlarmSound();
        if (getSettings().autoRestartEnabled) {
            AppStartModeStorage.setAppStartMode(AppStartMode.AUTOSTART_AND_ALARM);
            // With auto-restart on, the start mode is saved and the MIDlet is scheduled with 3000.
            // With it off, any mode other than NORMAL is reset.
            TmMIDlet.get().scheduleMIDlet(3000);
        } else if (AppStartModeStorage.getAppStartMode().mode != AppStartMode.NORMAL) {
            AppStartModeStorage.setAppStartMode(AppStartMode.NORMAL);
        }
        
        TaskHandler.get().checkTmQueue();
        
        // In alarm mode the connection is kept alive and a secondary login is tried; otherwise the
        // connection may close after inactivity.
        boolean loadAlarms = sessionSettings.isAlarmMode();
        if (loadAlarms) {
        	Dm80Handler.get().setConnectionMode(Dm80Client.CONNECTION_MODE_KEEP_ALIVE);
        	loginUserToSecondaryDm80();
        } else {
        	Dm80Handler.get().setConnectionMode(Dm80Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);
        }
        
        // Example: mode "Alarm" with STT lock support off goes straight to the monitored alarms
        // page. Mode "AlarmAction" takes the visit path, and so does any mode when Phoniro is
        // registered.
        boolean skipVisitListScreen = loadAlarms
        	&& !sessionSettings.isActionMode()
        	&& !sessionSettings.sttLockSupportEnabled;
        if (TmMIDlet.get().getPhoniroHandler().isRegistered()) {
            PhoniroHandler.get().login(getUser());
            skipVisitListScreen = false;
        }
        if (loadAlarms) {
        	// The reason list needs a connection, but stored alarms are loaded either way.
        	if (Dm80Handler.get().isConnected()) {
				AlarmHandler.get().requestReasonList();
			}
			AlarmHandler.get().loadStoredAlarms();
        }
        if (skipVisitListScreen) {
        	Worker.instance.pushTask(new TmWorkerTask() {
				public boolean runProtected() {
					MonitoredAlarmsPage.get().show();
					return true;
				}
			});
        } else {
	        // When connected, the team list is fetched and the team page shown. Offline, stored
	        // visit data is loaded and planned visits are shown.
	        if (Dm80Handler.get().isConnected()) {
	            Dm80Handler.get().send(new ListRequest("TeamList", "PersonnelID", getUser().personnelId) {
	            	public void onResponse(Object response) {
	    				// Kept only in memory, because teamList is not serialized with the
	    				// settings.
	    				sessionSettings.teamList = (Vector)response;
	    		        Worker.instance.pushTask(new TmWorkerTask() {
	    					public boolean runProtected() {
	    		        		TeamPage.get().show();
	    						return true;
	    					}
	    		        });
	    			}

	    			public String toString() {
	    				return "TeamListRequest";
	    			}
	            });
	        } else {
	        	Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
				        TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
						Kuix.getCanvas().revalidateAsSoonAsPossible();
						VisitHandler.get().loadRequiredData();
						VisitHandler.get().loadStoredVisits();
						VisitHandler.get().schedulePersonInfoUpdate();
						PlannedVisitsPage.get().show();
						return true;
					}
				});
	        }
        }
    }
    
    /**
     * Sets isLoggingOut first, so pending login callbacks stop. isLoggedIn is cleared later, by
     * the logout callbacks. The key lock timer is cancelled on both paths.
     */
    public void logoutUser() {
    	if (getSettings().autoRestartEnabled 
    			&& AppStartModeStorage.getAppStartMode().mode == AppStartMode.AUTOSTART_AND_ALARM) {
            AppStartModeStorage.setAppStartMode(AppStartMode.AUTOSTART_AND_CLOSE);
        }
		isLoggingOut = true;
		if (isLoggedIn) {
			VisitHandler.get().cancelTimerTasks();
			AlarmHandler.get().cancelTimerTasks();
			PhoniroHandler.get().logout();
	        LoginPage.get().show();
			EventLog.add("Logging out...");
			TmMIDlet.get().getStorageFacade().getPersonInfoStorage().deleteAll();
			Dm80Handler.get().sendFirst(new LogoutPost() {
				public void onSuccessfulSend() {
					EventLog.add("Logged out from: " + getSender().getAddress());					
					isLoggedIn = false;
					Dm80Handler.get().disconnect();
					TitleBar.enableLoadingMode(false);
				}
				
				public void onFailureOrTimeout() {
					// This guard makes the cleanup run once: a failure or abort after success or
					// an earlier failure does nothing.
					if (isLoggedIn) {
						EventLog.add("Failed to log out properly from: " + getSender().getAddress());
						isLoggedIn = false;
						Dm80Handler.get().disconnect();
						TitleBar.enableLoadingMode(false);
					}
				}
	
				public void onAbort() {
					onFailureOrTimeout();
				}

				public String toString()   {
					return "LogoutPost";
				}
			});
		} else {
			LoginPage.get().show();
			Dm80Handler.get().disconnect();
		}
		KeyLockHandler.cancelKeyLockTimerTask();
	}
	
	/**
	 * Lazy getters: each builds its handler on first use after a new login has nulled it.
	 */
	public final VisitHandler getVisitHandler() {
		if (visitHandler == null) {
			visitHandler = new VisitHandler();
		}
		return visitHandler;
	}
	
	public final AlarmHandler getAlarmHandler() {
		if (alarmHandler == null) {
			alarmHandler = new AlarmHandler(alarmPage);
		}
		return alarmHandler;
	}
	
	public final TaskHandler getTaskHandler() {
		if (taskHandler == null) {
			taskHandler = new TaskHandler();
		}
		return taskHandler;
	}

}
