/*
 * Observes the CREATE, UPDATE and DELETE events fired for users and contents and records each as
 * action, kind and uid, such as "CREATE user ev-user". PlugInTest checks SEEN afterwards.
 */
package com.elvabex.dali.core;

import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.search.ActionType;
import com.elvabex.dali.core.search.EntityAction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.enterprise.event.Observes;

/**
 * An observer of the entity events, as a deploying application writes one.
 */
public class EntityEvents {

    /**
     * Static and never cleared, so it gathers the events of every test in the JVM; readers must
     * check containment, not equality. CopyOnWriteArrayList allows adding while it is being read.
     */
    static final List<String> SEEN = new CopyOnWriteArrayList<>();

    void userCreated(@Observes @EntityAction(ActionType.CREATE) User user) {
        SEEN.add("CREATE user " + user.getUid());
    }

    void userUpdated(@Observes @EntityAction(ActionType.UPDATE) User user) {
        SEEN.add("UPDATE user " + user.getUid());
    }

    void userDeleted(@Observes @EntityAction(ActionType.DELETE) User user) {
        SEEN.add("DELETE user " + user.getUid());
    }

    void contentCreated(@Observes @EntityAction(ActionType.CREATE) Content content) {
        SEEN.add("CREATE content " + content.getUid());
    }

    void contentUpdated(@Observes @EntityAction(ActionType.UPDATE) Content content) {
        SEEN.add("UPDATE content " + content.getUid());
    }

    void contentDeleted(@Observes @EntityAction(ActionType.DELETE) Content content) {
        SEEN.add("DELETE content " + content.getUid());
    }
}
