package se.jalrizo.mobile.dm80.data;

/**
 * Plain holder for a team's id and name, with no persistence.
 */
public class Team {
	public String id;
	public String name;
}
