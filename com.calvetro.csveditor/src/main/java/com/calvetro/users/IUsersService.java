package com.calvetro.users;

import com.calvetro.commons.model.UserLoginInfo;

/**
 * Keeps the logins on pipeline servers and the active one.
 */
public interface IUsersService {

	void init();

	void addLoginInfo(UserLoginInfo newInfo);

	/**
	 * Signs in with the given login and makes it the active one.
	 * 
	 * @return false when the login failed
	 */
	boolean changeLogin(UserLoginInfo newInfo);

	UserLoginInfo getActiveLogin();

	boolean initLogin() throws Exception;

	/**
	 * @return the user manager that signs in and runs the checks of a login
	 */
	UserManager getUserManager();
}
