/*
 * JPA entity of a service consumer that also acts as the Jersey OAuth server's OAuthConsumer.
 * getKey and getSecret hand that SPI the stored consumerKey and consumerSecret. The named queries
 * list consumers in id order, count them, or find one by its key.
 */
package com.elvabex.dali.core.oauth.entity;

import com.sun.jersey.oauth.server.spi.OAuthConsumer;

import java.io.Serializable;
import java.security.Principal;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * A service consumer: its key and secret are what requests are signed with.
 */
@Entity
@NamedQueries({
  @NamedQuery(name = "DaliServiceConsumer.findAll", query = "SELECT c FROM DaliServiceConsumer c ORDER BY c.id"),
  @NamedQuery(name = "DaliServiceConsumer.countAll", query = "SELECT COUNT(c) FROM DaliServiceConsumer c"),
  @NamedQuery(name = "DaliServiceConsumer.findByConsumerKey",
          query = "SELECT c FROM DaliServiceConsumer c WHERE c.consumerKey = :consumerKey")
})
public class DaliServiceConsumer implements OAuthConsumer, Serializable {

  // The persistence provider assigns this id, and there is no setter; it stays null until the
  // entity is persisted.
  @Id
  @GeneratedValue
  private Integer id;
  private String consumerKey;
  private String consumerSecret;

  public Integer getId() {
    return id;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public void setConsumerKey(String consumerKey) {
    this.consumerKey = consumerKey;
  }

  public String getConsumerSecret() {
    return consumerSecret;
  }

  public void setConsumerSecret(String consumerSecret) {
    this.consumerSecret = consumerSecret;
  }

  // getKey and getSecret return the same fields as getConsumerKey and getConsumerSecret, so a
  // setter change shows through both names.
  @Override
  public String getKey() {
    return consumerKey;
  }

  @Override
  public String getSecret() {
    return consumerSecret;
  }

  /**
   * A consumer acts for the users who approved its tokens, not as a principal of its own.
   */
  @Override
  public Principal getPrincipal() {
    return null;
  }

  // Returns false for every role, so no role check passes on the consumer itself.
  @Override
  public boolean isInRole(String role) {
    return false;
  }
}
