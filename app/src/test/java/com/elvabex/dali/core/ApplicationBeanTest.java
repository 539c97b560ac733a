/*
 * Tests ApplicationBean through beans looked up with Deployment. The tests cover create, update,
 * get and findAll, key validation, deletion of an application together with its users, groups and
 * content, and the flush of the shared cache. Each test works under its own app key, apps1 to
 * apps4, except the one that stores data under the empty key. populate builds the data that the
 * delete tests check.
 */
package com.elvabex.dali.core;

import com.elvabex.dali.core.ejb.ApplicationBean;
import com.elvabex.dali.core.ejb.ContentBean;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.Application;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ApplicationBeanTest {

    private final ApplicationBean applications = Deployment.bean(ApplicationBean.class);
    private final UserBean users = Deployment.bean(UserBean.class);
    private final ContentBean contents = Deployment.bean(ContentBean.class);
    private final Fixtures fixtures = Deployment.bean(Fixtures.class);

    @Test
    public void createUpdateGetFindAllAndValidate() {
        applications.create(new Application("apps1", "s1"));
        // update replaces the secret of an existing key rather than adding a second application,
        // so get then returns s2.
        applications.update(new Application("apps1", "s2"));
        assertEquals("s2", applications.get("apps1").getSecretKey());
        assertNull(applications.get("unknown"));
        // findAll may also return applications made by other tests, so the loop only requires
        // apps1 to be among them.
        boolean listed = false;
        for (Application application : applications.findAll()) {
            listed |= application.getAppKey().equals("apps1");
        }
        assertTrue(listed);
        // Validation needs the current secret: the old s1 fails after the update, and so does an
        // unknown key with the right secret.
        assertTrue(applications.validateApplicationKey("apps1", "s2"));
        assertFalse(applications.validateApplicationKey("apps1", "s1"));
        assertFalse(applications.validateApplicationKey("unknown", "s2"));
    }

    /** Creates a user, a group with that user as author and member, and a content tree. */
    private Object[] populate(String appKey) throws Exception {
        // The user is created with the same app key as the group and content, so deleting that key
        // is expected to reach all of them.
        User user = users.create(UserBeanTest.user(appKey, null, "U", null, null, 1));
        Group group = fixtures.group(appKey, "g", user, null);
        fixtures.member(user, group);
        // root gets its author and group before create, while child is created bare and linked to
        // root through update, so the tree is built through both paths.
        Content root = ContentBeanTest.content(appKey, "root", 1, null);
        root.setAuthor(user);
        root.setGroup(group);
        root = contents.create(root);
        Content child = contents.create(ContentBeanTest.content(appKey, "child", 1, null));
        child.setParent(root);
        contents.update(child);
        // Callers read index 0 as the User and index 1 as the Group and cast them back; root at
        // index 2 is not read here.
        return new Object[] {user, group, root};
    }

    @Test
    public void deleteRemovesTheApplicationWithItsData() throws Exception {
        applications.create(new Application("apps2", "s"));
        Object[] data = populate("apps2");
        // A key with no application behind it must leave the apps2 data in place.
        applications.delete("nobody");
        assertNotNull(users.getById(((User) data[0]).getId()));

        // After the delete, every kind of data populate made is checked: the application, the user
        // and the group are gone, and the content count for apps2 is 0.
        applications.delete("apps2");
        assertNull(applications.get("apps2"));
        assertNull(users.getById(((User) data[0]).getId()));
        assertNull(fixtures.findGroup(((Group) data[1]).getId()));
        assertEquals(Long.valueOf(0), contents.countAll("apps2"));
    }

    @Test
    public void deleteOfAnUnknownKeyKeepsItsDataAndAnEmptyKeyRemovesAllData() throws Exception {
        // apps3 gets data but no Application row, since create is never called for it; deleting
        // apps3 leaves that data as it was.
        Object[] kept = populate("apps3");
        applications.delete("apps3");
        assertNotNull(users.getById(((User) kept[0]).getId()));
        Object[] data = populate("");
        // delete(null) must remove the data stored under the empty key and, as the last two
        // asserts show, the apps3 data as well.
        applications.delete(null);
        assertNull(users.getById(((User) data[0]).getId()));
        assertEquals(Long.valueOf(0), contents.countAll(""));
        assertNull(users.getById(((User) kept[0]).getId()));
        assertEquals(Long.valueOf(0), contents.countAll("apps3"));
    }

    @Test
    public void flushDropsTheSharedCache() throws Exception {
        // The first read puts Before into the cache that the later reads use.
        User user = users.create(UserBeanTest.user("apps4", null, "Before", null, null, 1));
        assertEquals("Before", users.getById(user.getId()).getFirstName());
        // Writes straight to the DALI_USER table, so no entity cache learns of the change and the
        // next read still returns Before.
        fixtures.sql("UPDATE DALI_USER SET FIRSTNAME = ? WHERE ID = ?", "After", user.getId());
        assertEquals("Before", users.getById(user.getId()).getFirstName());
        // Only after flush has dropped the shared cache does a read see the value written by SQL.
        applications.flush();
        assertEquals("After", users.getById(user.getId()).getFirstName());
    }
}
