/*
 * Stores and manages OAuth tokens and service consumers through JPA. A request token is created
 * with random token and secret strings. authorizeServiceConsumer then binds it to a user and gives
 * it a random verifier. createAccessToken checks that verifier, deletes the request token and
 * returns an access token, reusing the newest stored one for the same consumer and user if there
 * is one. Tokens are also removed on refusal, on revocation, when a user is deleted, and by age
 * when no user was bound. The consumer methods are plain create, read, update, delete and paged
 * listing.
 */
package com.elvabex.dali.core.oauth.ejb;

import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.oauth.entity.Attribute;
import com.elvabex.dali.core.oauth.entity.DaliServiceConsumer;
import com.elvabex.dali.core.oauth.entity.DaliToken;
import com.elvabex.dali.core.oauth.entity.OAuthUser;
import com.elvabex.dali.core.oauth.util.StringUtil;
import com.elvabex.dali.core.search.ActionType;
import com.elvabex.dali.core.search.EntityAction;

import java.security.Principal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.enterprise.event.Observes;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

@Stateless
public class OAuthBean {

  @PersistenceContext
  EntityManager em;

  /**
   * Flattens the multi-valued map into one Attribute per key and value, so {scope: [a, b]} gives
   * two attributes with key scope. An unknown consumer key leaves the consumer null rather than
   * failing here.
   */
  public DaliToken createRequestToken(String consumerKey, String callback, Map<String, List<String>> attributes) {
    List<Attribute> attrs = new LinkedList<>();
    for (Map.Entry<String, List<String>> entry : attributes.entrySet()) {
      for (String value : entry.getValue()) {
        attrs.add(new Attribute(entry.getKey(), value));
      }
    }

    DaliServiceConsumer daliServiceConsumer = findDaliServiceConsumerByConsumerKey(consumerKey);

    DaliToken requestToken = new DaliToken();
    requestToken.setType(DaliToken.Type.OAUTH_REQUEST_TOKEN);
    requestToken.setToken(StringUtil.getSecureRandomString(32));
    requestToken.setSecret(StringUtil.getSecureRandomString(32));
    requestToken.setDaliServiceConsumer(daliServiceConsumer);
    requestToken.setAttrs(attrs);
    requestToken.setCallback(callback);
    // Creation time in milliseconds is what the cleanup query compares against and what orders
    // lookups newest first.
    requestToken.setCreationDate(System.currentTimeMillis());
    em.persist(requestToken);

    return requestToken;
  }

  /**
   * Returns null when the request token is missing, the verifier is null or differs, or no user
   * has authorized the token yet. The returned token carries the request token's attributes plus a
   * userId entry holding the user's uid.
   */
  public DaliToken createAccessToken(String token, String verifier) {
    DaliToken requestToken = findDaliToken(token, DaliToken.Type.OAUTH_REQUEST_TOKEN);
    if (requestToken != null) {
      if (verifier != null && verifier.equals(requestToken.getVerifier())) {
        Principal principal = requestToken.getPrincipal();
        if (principal == null) {
          return null;
        }

        DaliServiceConsumer daliServiceConsumer = requestToken.getDaliServiceConsumer();
        OAuthUser oauthUser = requestToken.getOauthUser();
        DaliToken validAccessToken = null;

        // reuse the most recent existing access token for this consumer and user, if any
        List<DaliToken> previousAccessTokens = findDaliTokensByConsumerAndPrincipal(daliServiceConsumer.getId(), oauthUser.getId(), DaliToken.Type.OAUTH_ACCESS_TOKEN);
        // The loop stops at the first element, which the query's descending order makes the
        // newest.
        for (DaliToken previousAccessToken : previousAccessTokens) {
          validAccessToken = previousAccessToken;
          break;
        }

        List<Attribute> attrs = new LinkedList<>();
        // The attributes are copied into a new list before the request token is removed.
        attrs.addAll(requestToken.getAttrs());
        attrs.add(new Attribute("userId", oauthUser.getUid()));

        // The request token is removed on every successful path, so a verifier works for one
        // exchange only.
        em.remove(requestToken);

        if (validAccessToken == null) {
          DaliToken accessToken = new DaliToken();
          accessToken.setType(DaliToken.Type.OAUTH_ACCESS_TOKEN);
          accessToken.setToken(StringUtil.getSecureRandomString(32));
          accessToken.setSecret(StringUtil.getSecureRandomString(32));
          accessToken.setDaliServiceConsumer(daliServiceConsumer);
          accessToken.setOauthUser(oauthUser);
          accessToken.setAttrs(attrs);
          accessToken.setCreationDate(System.currentTimeMillis());
          em.persist(accessToken);

          return accessToken;
        } else {
          // The reused token is detached before its attributes are replaced, so the new list
          // reaches the caller but is not written back to the stored token.
          em.detach(validAccessToken);
          validAccessToken.setAttrs(attrs);

          return validAccessToken;
        }
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Returns the first match, newest by creation date, or null if there is none; since token is the
   * entity id, at most one row can match.
   */
  public DaliToken findDaliToken(String token, DaliToken.Type type) {
    Query q = em.createNamedQuery("DaliToken.findByTokenAndType");
    q.setParameter("token", token);
    q.setParameter("type", type);

    List<DaliToken> tokens = q.getResultList();
    if (tokens.isEmpty()) {
      return null;
    }

    return tokens.iterator().next();
  }

  /**
   * The ids are turned into entities with em.find before being used as query parameters;
   * principalId is an OAuthUser id.
   */
  public List<DaliToken> findDaliTokensByConsumerAndPrincipal(int consumerId, int principalId, DaliToken.Type type) {
    Query q = em.createNamedQuery("DaliToken.findByConsumerAndPrincipal");
    q.setParameter("consumer", em.find(DaliServiceConsumer.class, consumerId));
    q.setParameter("principal", em.find(OAuthUser.class, principalId));
    q.setParameter("type", type);

    return q.getResultList();
  }

  /**
   * On approval, binds the request token to the user and stores a verifier from
   * getSecureRandomString(16), which is returned. On refusal, the request token is deleted. Null
   * is returned for an unknown token, an unknown user or a refusal.
   */
  public String authorizeServiceConsumer(int userId, String token, boolean authorized) {
    DaliToken requestToken = findDaliToken(token, DaliToken.Type.OAUTH_REQUEST_TOKEN);
    if (requestToken != null) {
      if (authorized) {
        OAuthUser user = em.find(OAuthUser.class, userId);
        if (user != null) {
          requestToken.setOauthUser(user);
          requestToken.setVerifier(StringUtil.getSecureRandomString(16));
          em.merge(requestToken);

          return requestToken.getVerifier();
        } else {
          return null;
        }
      } else {
        em.remove(requestToken);

        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Returns the user's access tokens, newest first; each names a consumer the user has authorized.
   */
  public List<DaliToken> findAuthorizedConsumers(int userId) {
    Query q = em.createNamedQuery("DaliToken.findByPrincipal");
    q.setParameter("principal", em.find(OAuthUser.class, userId));
    q.setParameter("type", DaliToken.Type.OAUTH_ACCESS_TOKEN);

    return q.getResultList();
  }

  /**
   * Deletes every access token of this consumer and user; request tokens are left in place.
   */
  public void revokeAuthorization(int consumerId, int userId) {
    List<DaliToken> accessTokens = findDaliTokensByConsumerAndPrincipal(consumerId, userId, DaliToken.Type.OAUTH_ACCESS_TOKEN);
    for (DaliToken accessToken : accessTokens) {
      em.remove(accessToken);
    }
  }

  /**
   * A user's tokens go before the user itself, when UserBean deletes it. Only an OAuthUser holds
   * tokens.
   */
  public void removeDaliTokens(@Observes @EntityAction(ActionType.DELETE) User user) {
    if (user instanceof OAuthUser) {
      // The query runs once per token type, so both request and access tokens bound to the user
      // are removed.
      for (DaliToken.Type type : DaliToken.Type.values()) {
        Query q = em.createNamedQuery("DaliToken.findByPrincipal");
        q.setParameter("principal", user);
        q.setParameter("type", type);
        for (DaliToken dt : (List<DaliToken>) q.getResultList()) {
          em.remove(dt);
        }
      }
    }
  }

  /**
   * Deletes tokens of the given type created before date, in milliseconds as stored by
   * System.currentTimeMillis, that were never bound to a user, such as request tokens nobody
   * authorized.
   */
  public void removeUnusedDaliTokensOlderThan(DaliToken.Type type, long date) {
    Query q = em.createNamedQuery("DaliToken.findUnusedByTypeOlderThan");
    q.setParameter("type", type);
    q.setParameter("date", date);

    List<DaliToken> list = q.getResultList();
    for (DaliToken dt : list) {
      em.remove(dt);
    }
  }

  public DaliServiceConsumer createDaliServiceConsumer(DaliServiceConsumer daliServiceConsumer) {
    em.persist(daliServiceConsumer);

    return daliServiceConsumer;
  }

  public DaliServiceConsumer updateDaliServiceConsumer(DaliServiceConsumer daliServiceConsumer) {
    return em.merge(daliServiceConsumer);
  }

  /**
   * An unknown id is ignored.
   */
  public void deleteDaliServiceConsumer(int daliServiceConsumerId) {
    DaliServiceConsumer daliServiceConsumer = em.find(DaliServiceConsumer.class, daliServiceConsumerId);
    if (daliServiceConsumer != null) {
      em.remove(daliServiceConsumer);
    }
  }

  public DaliServiceConsumer findDaliServiceConsumer(int daliServiceConsumerId) {
    return em.find(DaliServiceConsumer.class, daliServiceConsumerId);
  }

  public List<DaliServiceConsumer> findAllDaliServiceConsumers() {
    return findAllDaliServiceConsumers(0, -1);
  }

  /**
   * offset is the index of the first row; a max of zero or less leaves the count unbounded, which
   * the no-argument overload relies on by passing 0 and -1.
   */
  public List<DaliServiceConsumer> findAllDaliServiceConsumers(int offset, int max) {
    Query q = em.createNamedQuery("DaliServiceConsumer.findAll");
    q.setFirstResult(offset);
    if (max > 0) {
      q.setMaxResults(max);
    }

    return q.getResultList();
  }

  public Long countDaliServiceConsumers() {
    Query q = em.createNamedQuery("DaliServiceConsumer.countAll");

    return (Long) q.getSingleResult();
  }

  /**
   * Returns null for an unknown key; if several consumers match, the first one returned is used.
   */
  public DaliServiceConsumer findDaliServiceConsumerByConsumerKey(String consumerKey) {
    Query q = em.createNamedQuery("DaliServiceConsumer.findByConsumerKey");
    q.setParameter("consumerKey", consumerKey);

    List<DaliServiceConsumer> daliServiceConsumers = q.getResultList();
    if (daliServiceConsumers.isEmpty()) {
      return null;
    }

    return daliServiceConsumers.iterator().next();
  }
}
