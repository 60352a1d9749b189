package se.jalrizo.mobile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.jalrizo.mobile.data.TaskMessage;
import se.jalrizo.mobile.data.VisitTaskMessage;
import se.jalrizo.mobile.dm80.TaskMessagePost;
import se.jalrizo.mobile.storage.TaskMessageStorage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;

/**
 * Holds task messages in a queue ordered by time to send, mirrored in record storage so the queue
 * survives a restart.
 */
public class TaskHandler {
	private Timer timer = new Timer();
	private TimerTask tmQueueTimerTask;
	private TaskMessageStorage tmStorage = new TaskMessageStorage();
	private Vector tmQueue;
	/**
	 * Milliseconds between timed queue checks: 180000 ms is 3 minutes.
	 */
	private long queueCheckInterval = 180000;
	Date taskBeingSentRetryTime = null;

	public static TaskHandler get() {
		return Session.get().getTaskHandler();
	}

	
	public TaskHandler() {
		//	restore queue
		tmQueue = tmStorage.loadAll();
	}

	
	/** Queues and stores a task message, then tries to send it */
	public void sendTask(final TaskMessage message) {
		// While the queue is null, messages are neither queued nor stored.
		if (tmQueue == null) return;
		
		message.setWhenPutIntoQueueTime();
		addToQueueAccordingToSendTime(message);
		tmStorage.store(message);
		checkTmQueue();
	}

	
	protected void addToQueueAccordingToSendTime(final TaskMessage message) {
		int index = 0;
		Enumeration e = tmQueue.elements();
		while(e.hasMoreElements()) {
			TaskMessage m = (TaskMessage)e.nextElement();
			// Strict greater-than, so a message whose send time equals queued ones goes after them
			// and equal times keep arrival order.
			if (m.getTimeToSend().getTime() > message.getTimeToSend().getTime()) {
				tmQueue.insertElementAt(message, index);
				return;
			}
			index++;
		}
		tmQueue.addElement(message);
	}


	public int getQueueSize() {
		return tmQueue.size();
	}

	
	public synchronized void checkTmQueue() {
		EventLog.add("Checking TaskMessage Queue.");
		// Cancelling first keeps at most one pending timer. Logged out, the method returns here
		// and no new check is scheduled.
		cancelTmQueueCheck();
		
		if (!Session.get().isLoggedIn()) return;
		
		if ((tmQueue.size() > 0) && 
				(taskBeingSentRetryTime == null || taskBeingSentRetryTime.getTime() < CalendarUtil.getTime().getTime())) {
			EventLog.add("Found queued TaskMessage.");

			EventLog.add("TmQueue: " + StringUtil.join(tmQueue, ", "));

			//	check if we should send this message right now
			final TaskMessage message = (TaskMessage)tmQueue.firstElement();
			// Only the head is examined. The queue is sorted, so if the head is not due, no later
			// message is.
			if (message.getTimeToSend().getTime() <= CalendarUtil.getTime().getTime()) {
				
				// A send with no ack or nack for 300 s (5 minutes) may be sent again.
				taskBeingSentRetryTime = CalendarUtil.addSeconds(CalendarUtil.getTime(), 300);
				Dm80Handler.get().send(new TaskMessagePost(message) {
					public void onAck() {
						taskBeingSentRetryTime = null;
						EventLog.add("Removing TaskMessage from queue.");
			
						//	remove this from the queue and try to send the next item
						tmQueue.removeElement(message);
						tmStorage.delete(message);
			
						checkTmQueueOnTimer();
					}
			
					public void onNack() {
						taskBeingSentRetryTime = null;
						EventLog.add("Scheduling the TaskMessage for later.");
						
						tmQueue.removeElement(message);
						// A rejected message is retried 600 s (10 minutes) from now, re-inserted
						// at its sorted position.
						message.setTimeToSend(CalendarUtil.addSeconds(CalendarUtil.getTime(), 600));
						addToQueueAccordingToSendTime(message);
						
						checkTmQueueOnTimer();
					}
					
					public String toString() {
						if (message instanceof VisitTaskMessage) {
							return "VisitTaskMessagePost";
						}
						else {
							return "AlarmTaskMessagePost";
						}
					}
				});
			}
			else {
				EventLog.add("The TaskMessage was scheduled to be sent later.");
			}
		}
		
		// Reached after every check while logged in, so the queue is looked at again every 3
		// minutes.
		scheduleTmQueueCheck();
	}
	
	/**
	 * Acks and nacks arrive on the reader thread, which holds its client's lock; the next send needs
	 * that lock, and a send from another thread holds this handler's, so the next check runs on the
	 * timer.
	 */
	private void checkTmQueueOnTimer() {
		timer.schedule(new TimerTask() {
			public void run() {
				checkTmQueue();
			}
		}, 0);
	}

	void scheduleTmQueueCheck() {
		cancelTmQueueCheck();
		
		tmQueueTimerTask = new TimerTask() {
			public void run() {
				EventLog.add("Queue timer task run.");
				//	show a splashscreen while checking the queue
				boolean wasSplashShowing = UiManager.get().isSplashShowing();
				// A splash screen is shown for the check and hidden again only if it was not
				// showing before.
				UiManager.get().enableSplash("Retrying send of task.");
				
				try {
					checkTmQueue();
				} finally {
					//	hide the splashscreen if it wasnt visible before
					if (!wasSplashShowing) UiManager.get().disableSplash();
				}
			}
		};		
		
		timer.schedule(tmQueueTimerTask, queueCheckInterval);
		
	}
	
	public synchronized void cancelTmQueueCheck() {
		if (tmQueueTimerTask != null) {
			tmQueueTimerTask.cancel();
			tmQueueTimerTask = null;
		}
	}

	
	public void deleteAllTasks() {
		tmStorage.deleteAllTasks();
	}
	
	
}
