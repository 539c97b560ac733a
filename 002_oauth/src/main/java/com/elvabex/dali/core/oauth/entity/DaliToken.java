/*
 * A persisted OAuth token; request and access tokens share this one entity and are told apart by
 * the type field. It also serves Jersey as an OAuthToken: the consumer is the linked service
 * consumer, the principal is the linked OAuthUser, and roles come from the consumer. The named
 * queries that OAuthBean uses sort newest first by creation date, except the cleanup query. That
 * query picks tokens with no user that were created before a given time.
 */
package com.elvabex.dali.core.oauth.entity;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.oauth.server.spi.OAuthConsumer;
import com.sun.jersey.oauth.server.spi.OAuthToken;

import java.io.Serializable;
import java.security.Principal;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.ws.rs.core.MultivaluedMap;

@Entity
@NamedQueries({
  @NamedQuery(name = "DaliToken.findByTokenAndType",
          query = "SELECT dt FROM DaliToken dt WHERE dt.token = :token AND dt.type = :type ORDER BY dt.creationDate DESC"),
  @NamedQuery(name = "DaliToken.findByPrincipal",
          query = "SELECT dt FROM DaliToken dt WHERE dt.oauthUser = :principal AND dt.type = :type ORDER BY dt.creationDate DESC"),
  @NamedQuery(name = "DaliToken.findUnusedByTypeOlderThan",
          query = "SELECT dt FROM DaliToken dt WHERE dt.oauthUser is null AND dt.type = :type and dt.creationDate < :date"),
  @NamedQuery(name = "DaliToken.findByConsumerAndPrincipal",
          query = "SELECT dt FROM DaliToken dt WHERE dt.daliServiceConsumer = :consumer AND dt.oauthUser = :principal AND dt.type = :type ORDER BY dt.creationDate DESC")
})
public class DaliToken implements OAuthToken, Serializable {
  public static enum Type {
    OAUTH_REQUEST_TOKEN,
    OAUTH_ACCESS_TOKEN
  }
  
  // The token string is the primary key, so it is unique across both types.
  @Id
  private String token;
  private String secret;
  private Type type;
  private long creationDate;
  // Set when a user authorizes a request token; createAccessToken compares it with the verifier
  // passed in.
  private String verifier;
  private String callback;
  @ManyToOne
  private DaliServiceConsumer daliServiceConsumer;
  // Null until a user authorizes the token; the cleanup query treats a null user as unused.
  @ManyToOne
  private OAuthUser oauthUser;

  // Attributes are loaded eagerly with the token, so getAttributes does not need an open
  // persistence context.
  @ElementCollection(fetch = FetchType.EAGER)
  private List<Attribute> attrs;

  @Override
  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getSecret() {
    return secret;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

  public OAuthConsumer getConsumer() {
    return daliServiceConsumer;
  }
  
  public DaliServiceConsumer getDaliServiceConsumer() {
    return daliServiceConsumer;
  }

  public void setDaliServiceConsumer(DaliServiceConsumer daliServiceConsumer) {
    this.daliServiceConsumer = daliServiceConsumer;
  }

  public List<Attribute> getAttrs() {
    return attrs;
  }

  public void setAttrs(List<Attribute> attrs) {
    this.attrs = attrs;
  }

  // Builds a new Jersey multi-valued map on each call and groups repeated keys, so two scope
  // attributes become one key with two values; attrs must not be null.
  public MultivaluedMap<String, String> getAttributes() {
    MultivaluedMapImpl impl = new MultivaluedMapImpl();
    for (Attribute attr : attrs) {
      impl.add(attr.getKey(), attr.getValue());
    }
    return impl;
  }

  // Null for a request token that is not yet authorized; createAccessToken returns null in that
  // case.
  public Principal getPrincipal() {
    return oauthUser;
  }

  public OAuthUser getOauthUser() {
    return oauthUser;
  }

  public void setOauthUser(OAuthUser oauthUser) {
    this.oauthUser = oauthUser;
  }
  
  // Delegates to the consumer, so every token of one consumer answers role checks the same way.
  public boolean isInRole(String role) {
    return daliServiceConsumer.isInRole(role);
  }

  public long getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(long creationDate) {
    this.creationDate = creationDate;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public String getVerifier() {
    return verifier;
  }

  public void setVerifier(String verifier) {
    this.verifier = verifier;
  }

  public String getCallback() {
    return callback;
  }

  public void setCallback(String callback) {
    this.callback = callback;
  }
}
