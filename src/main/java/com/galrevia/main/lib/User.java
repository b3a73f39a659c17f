/*
 * Filled by the sign-in task; name stays null when the service refuses the sign-in.
 */
package com.galrevia.main.lib;

/**
 * The signed-in member.
 */
public class User {
	public int id;
	public String name;
	public String username;
	public String password;
	public String cardNumber;
	public String expDate;
	public int unreadNotifications;
}
