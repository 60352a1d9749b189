/*
 * Draws a bar holding an application icon, an optional loading or warning icon, a title and a
 * clock. The mode flags are static and shared by every bar. Changing them queues a worker task
 * that rebuilds the children of the top page's bar, and the rebuild reads the flags again. A
 * single static timer task, created by the first bar built, refreshes the clock of whichever bar
 * belongs to the top page once a minute.
 */
package se.jalrizo.mobile.ui;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.widget.Picture;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.frame.Frame;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;

/**
 * The title bar that is placed in the top of the page. 
 * Contains an icon representing the application, a
 * loading or warning indicator icon (if such a mode is enabled),
 * the visible title and the current time.
 */
public class TitleBar extends Widget{
	private static boolean warningMode1 = false;
	private static boolean warningMode2 = false;
	/**
	 * Counts nested enable calls. Two enables and one disable leave 1, so the loading icon stays,
	 * and extra disables are held at 0.
	 */
	private static int loadingMode = 0;
	static Timer timer = new Timer();
	static TimeUpdateTimerTask timerTask;

	private Text timeText = new Text("time");
	private Text titleText = new Text("title");
	
	protected TitleBar() {
		super("titlebar");
		StringBuffer shortcuts = new StringBuffer();
		shortcuts.append("0=").append(TmCmd.ShowCallPage);
		shortcuts.append("|4=").append(TmCmd.ToggleKeyLock);
		shortcuts.append("|5=").append(TmCmd.EnableExtraDebugging);
		shortcuts.append("|7=").append(TmCmd.ConfirmResetStorage);
		shortcuts.append("|8=").append(TmCmd.ShowEventLog);
		shortcuts.append("|9=").append(TmCmd.ConfirmMailEventLog);
		setShortcuts(shortcuts.toString(), KuixCanvas.KEY_REPEATED_EVENT);
		int padding = 2;
		// min-size is the canvas width minus 8, from 2 padding per side plus 4. For example, a
		// width of 240 gives 232.
		setAttribute("style", "padding: " + padding + "; min-size: " + (Kuix.getCanvas().getWidth()-(padding*2+4)) + " 0");
		createChildControls();
		
		// Only the first TitleBar schedules the task, and later bars share it. For example, at
		// second 45 the first delay is (60-45)*1000 = 15000 ms.
		if(timerTask == null) {
			timerTask = new TimeUpdateTimerTask(this);
			Calendar cal = Calendar.getInstance();
			// First run at the start of the next minute, then every minute
			timer.schedule(timerTask, (60-cal.get(Calendar.SECOND)) * 1000L, 60000);
		}
	}
	
	private void createChildControls() {
		Widget widget = null;
		Picture icon = null;
		Widget iconsWidget = new Widget("icons");
		
		// the STT indicator icon
		widget = new Picture().setSource("sttcondigi20x16.png");
		widget.parseAuthorStyle("margin: 0 2 0 0");
		iconsWidget.add(widget);

		// Information/attention indicator icons
		icon = null;
		// Loading takes priority over the warnings, and both warnings together show one combined
		// icon. The loading picture animates 16x16 frames of 200 ms each.
		if(loadingMode > 0) {
			icon = new Picture().setSource("loading.png");
			icon.setFrameHeight(16);
			icon.setFrameWidth(16);
			icon.setFrameDuration(200);
		}else if(warningMode1 && warningMode2) {
			icon = new Picture().setSource("warning16-12.png");			
		}else if(warningMode1) {
			icon = new Picture().setSource("warning16-1.png");
		}else if(warningMode2) {
			icon = new Picture().setSource("warning16-2.png");
		}
		if(icon != null) {
			iconsWidget.add(icon);
		}
		add(iconsWidget);

		add(titleText);
		add(timeText);
		
		updateTime();
	}


	public void updateTime() {
		timeText.setText(CalendarUtil.getFormattedTime(CalendarUtil.getTime()));
	}
	

	public void setTitle(String title) {
		// The title passes through StringUtil.limit with a limit of 20 before display.
		titleText.setText(StringUtil.limit(title, 20));
	}
	

	public static void enableWarningMode1(boolean state){
		warningMode1 = state;
		updateTitleBar();
	}
	

	public static void enableWarningMode2(boolean state){
		warningMode2 = state;
		updateTitleBar();
	}
	

	public static void enableLoadingMode(boolean state){
		loadingMode = loadingMode + (state?1:-1);
		if(loadingMode < 0)
			loadingMode = 0;
		updateTitleBar();
	}
	
	/**
	 * Runs as a TmWorkerTask on the Kalmeo Worker, so a failure is logged and opens the event log
	 * page. Only the top page's bar is rebuilt here.
	 */
	private static void updateTitleBar() {
		Worker.instance.pushTask(new TmWorkerTask(){
			public boolean runProtected() {
				Frame frame = Kuix.getFrameHandler().getTopFrame();
				if(frame instanceof AbstractBasePage) {
					TitleBar tb = ((AbstractBasePage) frame).getTitleBar();
						if(tb != null){
							tb.removeAll();
							tb.createChildControls();
						}
					}
				return true;
			}
		});
	}

	/**
	 * The timer task that updates the time in the title bar of the top page.
	 */
	static class TimeUpdateTimerTask extends TimerTask {
	    private final TitleBar titleBar;
		TimeUpdateTimerTask(TitleBar tb) {
	        this.titleBar = tb;
	    }
	    
	    /**
	     * Runs on the Timer thread and looks up the top page's bar on each run instead of using
	     * the stored titleBar. It requests garbage collection after each update.
	     */
	    public final void run() {
	    	Frame frame = Kuix.getFrameHandler().getTopFrame();
	        if(frame instanceof AbstractBasePage) {
	            TitleBar tb = ((AbstractBasePage) frame).getTitleBar();
	            if(tb != null) {
	            	tb.updateTime();
	            	System.gc();
	            }
	        }
	    }
	 }
}
