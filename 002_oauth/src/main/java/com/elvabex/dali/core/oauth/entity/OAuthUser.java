/*
 * A user that can own tokens and act as the security principal; its principal name is the
 * inherited uid, and createdBy links it to a service consumer.
 */
package com.elvabex.dali.core.oauth.entity;

import com.elvabex.dali.core.entity.User;

import java.security.Principal;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

@Entity
public class OAuthUser extends User implements Principal {
  @ManyToOne
  private DaliServiceConsumer createdBy;

  public DaliServiceConsumer getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(DaliServiceConsumer createdBy) {
    this.createdBy = createdBy;
  }

  @Override
  public String getName() {
    return super.getUid();
  }
}
