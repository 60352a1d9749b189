/*
 * Lets the user choose a team. populateScreen builds a focusable list of the session's teams, with
 * each row's widget id set to the team id. On SelectTeam, onMessage reads the focused row's id and
 * requests that team's data behind a blocking loading alert. Cancel logs out when this page
 * follows the login page in a logged-in session; otherwise it returns to the previous page.
 * teamList is set in populateScreen and nulled in onRemoved.
 */
package se.jalrizo.mobile.ui.visit;

import java.util.Enumeration;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm80.data.Team;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.LoginPage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;

/**
 * Page for choosing a team.
 */
public class TeamPage extends AbstractBasePage {
    List teamList;

    public static TeamPage get() {
        return TmMIDlet.get().getTeamPage();
    }

    protected void populateScreen(Screen screen_) {
        screen_.setStyleClass("teamlist");
        setTitle(Texts.TITLE_GROUP_SELECTION);
        ScrollPane sp = new ScrollPane();
        sp.setUseMarkers(false);
        screen_.add(sp);
        this.teamList = new List();
        sp.add(teamList);

        Enumeration teamsEnum = Session.get().getTeamList().elements();
        while(teamsEnum.hasMoreElements()) {
            Team team = (Team) teamsEnum.nextElement();
            Widget childWidget = new ListItem();
            Text t = new Text().setText(team.name);
            childWidget.add(t);
            // The team id is kept as the widget id, which SelectTeam reads back from the focused
            // row.
            childWidget.setId(team.id);
            teamList.add(childWidget);
        }
        // With no teams there is no row to focus, so SelectTeam later finds no ListItem and
        // requests nothing.
        if (teamList.getChild() != null) {
            teamList.getChild().requestFocus();
        }

        addLeftCommand(TmCmd.SelectTeam);
        addRightCommand(TmCmd.Cancel);
    }

    public boolean onMessage(Object message_, final Object[] arguments_) {
        boolean stopPropagation = false;
        if (TmCmd.SelectTeam.equals(message_)) {
            Widget focusedChild = teamList.getFocusManager().getFocusedWidget();
            if (focusedChild instanceof ListItem) {
                String teamId = ((ListItem) focusedChild).getId();
                // Unlike the other loading alerts in these pages, this one is given the extra
                // 60000 argument; the canvas is revalidated so the alert is drawn.
                TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA, 60000);
                Kuix.getCanvas().revalidateAsSoonAsPossible();

                VisitHandler.get().requestRequiredData(teamId);
            }
            // SelectTeam is still passed to the base page after the request, and its result is
            // returned.
            stopPropagation = super.onMessage(message_, arguments_);

        } else if (TmCmd.Cancel.equals(message_)) {
            // When the page came from the login page and the session is logged in, Cancel logs out
            // instead of going back; Cancel never reaches the base page.
            if (previousPage == LoginPage.get() && Session.get().isLoggedIn()) {
                Session.get().logoutUser();
                return stopPropagation;
            }
            showPrevious();
            return stopPropagation;
        } else {
            stopPropagation = super.onMessage(message_, arguments_);
        }
        return stopPropagation;
    }

    public void onRemoved() {
        teamList = null;
        super.onRemoved();
    }


}
