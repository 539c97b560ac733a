/*
 * Checks that code deployed like a plug-in takes part in the bean calls: the EntityEvents observer
 * must see each entity event, and the CountingSearchProviders must serve the beans' queries.
 */
package com.elvabex.dali.core;

import com.elvabex.dali.core.ejb.ContentBean;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.User;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlugInTest {

    @Test
    public void observersReceiveTheEntityEvents() throws Exception {
        UserBean users = Deployment.bean(UserBean.class);
        ContentBean contents = Deployment.bean(ContentBean.class);
        User user = users.create(UserBeanTest.user("events", "ev-user", "E", null, null, 1));
        users.update(user);
        Content content = ContentBeanTest.content("events", "t", 1, null);
        content.setUid("ev-content");
        content = contents.create(content);
        contents.update(content);
        contents.delete(content.getId());
        users.delete(user.getId());
        // Uses containsAll rather than equality, because SEEN also holds events from every other
        // test in the JVM.
        assertTrue(EntityEvents.SEEN.containsAll(Arrays.asList("CREATE user ev-user", "UPDATE user ev-user",
                "DELETE user ev-user", "CREATE content ev-content", "UPDATE content ev-content",
                "DELETE content ev-content")));
    }

    @Test
    public void aDeployedSearchProviderReplacesTheDefault() {
        int before = CountingSearchProviders.CALLS.get();
        // One content count and one user list each make one provider call, so the counter rises by
        // 2 if nothing else queries meanwhile.
        assertEquals(Long.valueOf(0), Deployment.bean(ContentBean.class).countByType("plugin", 1));
        assertEquals(0, Deployment.bean(UserBean.class).getByType("plugin", 1).size());
        assertEquals(before + 2, CountingSearchProviders.CALLS.get());
    }
}
