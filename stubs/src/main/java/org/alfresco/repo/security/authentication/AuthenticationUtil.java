package org.alfresco.repo.security.authentication;

/**
 * Stand-in for the Alfresco repository's holder of the current user, one per thread.
 */
public class AuthenticationUtil {

  private static final ThreadLocal<String> USER = new ThreadLocal<String>();

  public static String getFullyAuthenticatedUser() {
    return USER.get();
  }

  public static void setFullyAuthenticatedUser(String userName) {
    USER.set(userName);
  }

  public static void clearCurrentSecurityContext() {
    USER.remove();
  }
}
