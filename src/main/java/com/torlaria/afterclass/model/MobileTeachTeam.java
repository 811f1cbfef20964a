/*
 * Holds a team's display data: team name, member count, logo and subject name. userNumber is an
 * int that defaults to 0, and logo is a string with no format checks.
 */
package com.torlaria.afterclass.model;

/**
 * 教研组
 */
public class MobileTeachTeam {
	private String teamName;
	private int userNumber;
	private String logo;
	private String subject;//学科名称

	public String getTeamName() {
		return teamName;
	}
	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}
	public int getUserNumber() {
		return userNumber;
	}
	public void setUserNumber(int userNumber) {
		this.userNumber = userNumber;
	}
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
}
