/*
 * Adapts the Jersey OAuth server provider interface to the OAuthBean session bean, which it looks
 * up once through JNDI when it is constructed. Each interface call is passed straight through:
 * consumer lookup by key, creation of request and access tokens, and lookup of stored tokens. The
 * token type is fixed in each lookup, so a request token is never found as an access token or the
 * reverse. A failed bean lookup is logged and rethrown unchecked, so the provider cannot be built
 * without the bean.
 */
package com.elvabex.dali.core.oauth;

import com.elvabex.dali.core.oauth.ejb.OAuthBean;
import com.elvabex.dali.core.oauth.entity.DaliToken;
import com.sun.jersey.oauth.server.spi.OAuthConsumer;
import com.sun.jersey.oauth.server.spi.OAuthProvider;
import com.sun.jersey.oauth.server.spi.OAuthToken;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.ws.rs.ext.Provider;

@Provider
public class DaliOAuthProvider implements OAuthProvider {

  OAuthBean oauthBean;

  public DaliOAuthProvider() {
    oauthBean = lookup(OAuthBean.class);
  }

  @Override
  public OAuthConsumer getConsumer(String consumerKey) {
    return oauthBean.findDaliServiceConsumerByConsumerKey(consumerKey);
  }

  @Override
  public OAuthToken newRequestToken(String consumerKey, String callback, Map<String, List<String>> attributes) {
    return oauthBean.createRequestToken(consumerKey, callback, attributes);
  }

  @Override
  public OAuthToken getRequestToken(String requestToken) {
    return oauthBean.findDaliToken(requestToken, DaliToken.Type.OAUTH_REQUEST_TOKEN);
  }

  @Override
  public OAuthToken newAccessToken(OAuthToken oauthRequestToken, String verifier) {
    // Only the token string is passed on; the bean reloads the request token from storage and
    // checks the verifier there.
    return oauthBean.createAccessToken(oauthRequestToken.getToken(), verifier);
  }

  @Override
  public OAuthToken getAccessToken(String accessToken) {
    return oauthBean.findDaliToken(accessToken, DaliToken.Type.OAUTH_ACCESS_TOKEN);
  }

  /**
   * Resolves a bean in the current module's namespace by the class's simple name, so OAuthBean is
   * looked up as java:module/OAuthBean; the cast to T is unchecked.
   */
  private <T> T lookup(Class<T> clazz) {
    try {
      Context context = new InitialContext();

      return (T) context.lookup("java:module/" + clazz.getSimpleName());
    } catch (NamingException ne) {
      Constants.LOGGER.log(Level.SEVERE, "exception caught", ne);
      throw new RuntimeException(ne);
    }
  }
}
