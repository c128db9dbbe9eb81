/*
 * Stores each user's Activiti token array in an injected SimpleCache keyed by user name, wrapping
 * the array and the name in the serializable ActivitiTokens holder. The cache must be set through
 * setActivitiTokensCache before addTokens, getTokensByUser or invalidateTokensByUser is called,
 * because each of them dereferences it.
 */
package com.welvaren.alfresco.sso.impl;

import com.welvaren.alfresco.sso.AuthenticationComponent;

import java.io.Serializable;

import org.alfresco.repo.cache.SimpleCache;

/**
 * Keeps the Activiti tokens of each user in a cache, keyed by user name.
 */
public class AuthenticationComponentImpl implements AuthenticationComponent
{
	private SimpleCache<String, ActivitiTokens> activitiTokensCache;
	
	/**
	 * Sets the Simple Cache for Activiti tokens for a user
	 */
	public void setActivitiTokensCache(SimpleCache<String, ActivitiTokens> activitiTokensCache)
	{
		this.activitiTokensCache = activitiTokensCache;
	}
	
	public void addTokens(String userName, String[] newTokens)
	{
		// A second call for the same user replaces the earlier entry instead of merging the
		// tokens.
		this.activitiTokensCache.put(userName, new ActivitiTokens(newTokens, userName));
	}

	public String[] getTokensByUser(String userName)
	{
		ActivitiTokens activitiTokens = this.activitiTokensCache.get(userName);
		
		if (activitiTokens != null)
		{
			return(activitiTokens.getTokens());
		}
		
		// Null means there is no entry for this user, for example because tokens were never added
		// or were removed by invalidateTokensByUser.
		return(null);
	}

	public void invalidateTokensByUser(String userName)
	{
		this.activitiTokensCache.remove(userName);
	}

	public static class ActivitiTokens implements Serializable
	{
		private static final long serialVersionUID = -5004510560161261050L;

		private final String[] tokens;
		private final String username;

		public String[] getTokens()
		{
			return tokens;
		}

		public String getUsername()
		{
			return username;
		}

		ActivitiTokens(String[] tokens, String username)
		{
			this.tokens = tokens;
			this.username = username;
		}
	}
}
