/*
 * Serializable pair of username and password with no checks of its own; both start as null.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;

/**
 * The logged-in user.
 */
public class UserBean implements Serializable {

	private String username;
	private String password;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
