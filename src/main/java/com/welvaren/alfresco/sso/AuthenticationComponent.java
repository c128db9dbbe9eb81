package com.welvaren.alfresco.sso;

/**
 * Component to hold tokens for users to do SSO with Activiti
 *
 */
@Deprecated
public interface AuthenticationComponent 
{
	/**
	 * Tokens are stored, looked up and invalidated per user name.
	 */
	public void addTokens(String userName, String[] tokens);
	
	public String[] getTokensByUser(String userName);
	
	public void invalidateTokensByUser(String userName);
}
