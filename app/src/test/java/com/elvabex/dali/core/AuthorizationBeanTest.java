/*
 * Tests AuthorizationBean's grant, check, list and revoke calls for permissions on content, on
 * types, on groups and on users, each granted either to one user or to a group. Every test starts
 * from people: three users under one app key, only the second of whom joins a new group, plus one
 * user under another key. The tests check that direct grants and grants through membership are
 * seen and that revoking removes them. The content, group and user tests also require a grant, or
 * a revoke, across app keys to fail with APPKEY_CONFLICT.
 */
package com.elvabex.dali.core;

import com.elvabex.dali.core.ejb.AuthorizationBean;
import com.elvabex.dali.core.ejb.ContentBean;
import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AuthorizationBeanTest {

    /**
     * Passed as the permission argument. A READ grant must not satisfy a WRITE check, as
     * contentPermissions asserts for the first user.
     */
    private static final int READ = 1;
    private static final int WRITE = 2;
    private final AuthorizationBean authorization = Deployment.bean(AuthorizationBean.class);
    private final UserBean users = Deployment.bean(UserBean.class);
    private final Fixtures fixtures = Deployment.bean(Fixtures.class);

    /**
     * Each call creates a new user, so repeated calls with one key give distinct ids.
     */
    private User user(String appKey) throws DaliCoreException {
        return users.create(UserBeanTest.user(appKey, null, "U", null, null, 1));
    }

    /** A user, a member of a group, an outsider and a stranger from another app key. */
    private User[] people(String appKey, Group[] group) throws DaliCoreException {
        // people[3] is created under appKey + "-other", which makes it the user for the cross-key
        // cases.
        User[] people = {user(appKey), user(appKey), user(appKey), user(appKey + "-other")};
        // Returned through the one-element array so that a caller gets the group as well as the
        // users from one call; the group has no author.
        group[0] = fixtures.group(appKey, "g", null, null);
        // Only people[1] joins, so it gains group grants, while people[0] has only direct grants
        // and people[2] has none.
        fixtures.member(people[1], group[0]);
        return people;
    }

    /**
     * Requires the exception to be of type APPKEY_CONFLICT rather than some other
     * DaliCoreException.
     */
    private static void assertConflict(DaliCoreException ex) {
        assertEquals(DaliCoreException.APPKEY_CONFLICT, ex.getType());
    }

    @Test
    public void contentPermissions() throws Exception {
        Group[] group = new Group[1];
        User[] p = people("auth1", group);
        // The content is created under auth1, the key of people 0 to 2 but not of people[3].
        Content content = Deployment.bean(ContentBean.class).create(ContentBeanTest.content("auth1", "c", 1, null));
        authorization.grantContentPermissionToUser(p[0].getId(), content.getId(), READ);
        // Granting the same READ twice must not store a second grant: the user count for people[0]
        // below is 1.
        authorization.grantContentPermissionToUser(p[0].getId(), content.getId(), READ);
        authorization.grantContentPermissionToGroup(group[0].getId(), content.getId(), WRITE);
        // people[0] reads through its own grant, people[1] writes only through the group, and
        // people[2], covered by neither, is refused.
        assertTrue(authorization.checkContentPermission(p[0].getId(), content.getId(), READ));
        assertFalse(authorization.checkContentPermission(p[0].getId(), content.getId(), WRITE));
        assertTrue(authorization.checkContentPermission(p[1].getId(), content.getId(), WRITE));
        assertFalse(authorization.checkContentPermission(p[2].getId(), content.getId(), WRITE));
        // 2 means the single user grant plus the group grant, so the repeated READ was not stored.
        assertEquals(2, authorization.getContentPermissionsByContent(content.getId()).size());
        assertEquals(1, authorization.getContentPermissionsByUser(p[0].getId(), content.getId()).size());
        assertEquals(1, authorization.getContentPermissionsByGroup(group[0].getId()).size());
        // Once both grants are revoked, neither the direct route nor the group route gives access.
        authorization.revokeContentPermissionFromUser(p[0].getId(), content.getId(), READ);
        authorization.revokeContentPermissionFromGroup(group[0].getId(), content.getId(), WRITE);
        assertFalse(authorization.checkContentPermission(p[0].getId(), content.getId(), READ));
        assertFalse(authorization.checkContentPermission(p[1].getId(), content.getId(), WRITE));
        // people[3] belongs to another app key, so granting it rights on auth1 content must throw
        // rather than succeed.
        try {
            authorization.grantContentPermissionToUser(p[3].getId(), content.getId(), READ);
            fail();
        } catch (DaliCoreException ex) {
            assertConflict(ex);
        }
        // Revoking across keys must fail the same way, even though no such grant exists.
        try {
            authorization.revokeContentPermissionFromUser(p[3].getId(), content.getId(), READ);
            fail();
        } catch (DaliCoreException ex) {
            assertConflict(ex);
        }
    }

    @Test
    public void typePermissions() throws Exception {
        Group[] group = new Group[1];
        User[] p = people("auth2", group);
        // All grants are on type 9; the check on type 8 shows that they do not carry over to
        // another type.
        authorization.grantTypePermissionToUser(p[0].getId(), 9, READ);
        authorization.grantTypePermissionToGroup(group[0].getId(), 9, WRITE);
        assertTrue(authorization.checkTypePermission(p[0].getId(), 9, READ));
        assertFalse(authorization.checkTypePermission(p[0].getId(), 8, READ));
        assertTrue(authorization.checkTypePermission(p[1].getId(), 9, WRITE));
        assertFalse(authorization.checkTypePermission(p[2].getId(), 9, WRITE));
        // Both lists are filtered by type 9 and hold the one grant each grantee received.
        assertEquals(1, authorization.getTypePermissionsByUser(p[0].getId(), 9).size());
        assertEquals(1, authorization.getTypePermissionsByGroup(group[0].getId(), 9).size());
        // people[1] had WRITE only through the group, so revoking the group grant leaves it with
        // none.
        authorization.revokeTypePermissionFromGroup(group[0].getId(), 9, WRITE);
        assertFalse(authorization.checkTypePermission(p[1].getId(), 9, WRITE));
        // A user id the test never created gets false rather than an exception.
        assertFalse(authorization.checkTypePermission(999999, 9, READ));
    }

    @Test
    public void groupPermissions() throws Exception {
        Group[] group = new Group[1];
        User[] p = people("auth3", group);
        // A second group is the object of the grants, kept apart from group[0], which receives
        // them.
        Group target = fixtures.group("auth3", "target", null, null);
        authorization.grantGroupPermissionToUser(p[0].getId(), target.getId(), READ);
        authorization.grantGroupPermissionToGroup(group[0].getId(), target.getId(), WRITE);
        assertTrue(authorization.checkGroupPermission(p[0].getId(), target.getId(), READ));
        assertTrue(authorization.checkGroupPermission(p[1].getId(), target.getId(), WRITE));
        assertFalse(authorization.checkGroupPermission(p[2].getId(), target.getId(), WRITE));
        // 2 means the direct grant to people[0] plus the grant to group[0], both on target.
        assertEquals(2, authorization.getGroupPermissionsByTarget(target.getId()).size());
        authorization.revokeGroupPermissionFromUser(p[0].getId(), target.getId(), READ);
        assertFalse(authorization.checkGroupPermission(p[0].getId(), target.getId(), READ));
        try {
            // people[3] is under auth3-other, so rights on an auth3 group must fail with
            // APPKEY_CONFLICT.
            authorization.grantGroupPermissionToUser(p[3].getId(), target.getId(), READ);
            fail();
        } catch (DaliCoreException ex) {
            assertConflict(ex);
        }
    }

    @Test
    public void userPermissions() throws Exception {
        Group[] group = new Group[1];
        User[] p = people("auth4", group);
        // target is the user the grants are about; it is not one of the grantees.
        User target = user("auth4");
        authorization.grantUserPermissionToUser(p[0].getId(), target.getId(), READ);
        authorization.grantUserPermissionToGroup(group[0].getId(), target.getId(), WRITE);
        assertTrue(authorization.checkUserPermission(p[0].getId(), target.getId(), READ));
        assertTrue(authorization.checkUserPermission(p[1].getId(), target.getId(), WRITE));
        assertFalse(authorization.checkUserPermission(p[2].getId(), target.getId(), WRITE));
        // 2 means the direct grant to people[0] plus the grant to group[0] on target.
        assertEquals(2, authorization.getUserPermissionsByTarget(target.getId()).size());
        // people[1] had WRITE on target only through the group, so this revoke leaves it without.
        authorization.revokeUserPermissionFromGroup(group[0].getId(), target.getId(), WRITE);
        assertFalse(authorization.checkUserPermission(p[1].getId(), target.getId(), WRITE));
        try {
            // Here the cross-key grantee is a group made under auth4-other rather than a user, and
            // the grant must still fail with APPKEY_CONFLICT.
            authorization.grantUserPermissionToGroup(fixtures.group("auth4-other", "x", null, null).getId(), target.getId(), READ);
            fail();
        } catch (DaliCoreException ex) {
            assertConflict(ex);
        }
    }
}
