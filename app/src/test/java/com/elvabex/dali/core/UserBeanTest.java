/*
 * Exercises UserBean: creation defaults and lookups, uid conflicts, hidden and blocked users, and
 * password checks. It also covers delete cleanup across groups, contents, permissions, online
 * accounts and OAuth tokens, and the type, count and search queries. Users come from user(), and
 * each test keeps to its own app key, so data from other tests in the shared container cannot
 * alter its counts. Stored users are re-read by id before a change where the test needs their
 * current state.
 */
package com.elvabex.dali.core;

import com.elvabex.dali.core.ejb.ApplicationBean;
import com.elvabex.dali.core.ejb.AuthorizationBean;
import com.elvabex.dali.core.ejb.ContentBean;
import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.Field;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.Status;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.entity.search.SearchParamsBuilder;
import com.elvabex.dali.core.oauth.ejb.OAuthBean;
import com.elvabex.dali.core.oauth.entity.DaliToken;
import com.elvabex.dali.core.oauth.entity.OAuthUser;
import com.elvabex.dali.core.social.ejb.DaliCoreSocialBean;
import com.elvabex.dali.core.social.entity.OnlineAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UserBeanTest {

    private final UserBean users = Deployment.bean(UserBean.class);
    private final Fixtures fixtures = Deployment.bean(Fixtures.class);

    /**
     * Static so other tests can build users; a null first name leaves the screen name null.
     */
    static User user(String appKey, String uid, String first, String last, String email, Integer type) {
        User user = new User();
        user.setAppKey(appKey);
        user.setUid(uid);
        user.setFirstName(first);
        user.setLastName(last);
        // "Ann" gives screen name "ann", which getByScreenName and the screenName("name0") search
        // depend on.
        user.setScreenName(first == null ? null : first.toLowerCase());
        user.setEmail(email);
        user.setType(type);
        return user;
    }

    @Test
    public void createGetUpdateAndDelete() throws Exception {
        User ann = users.create(user("users1", "ann", "Ann", "Lee", "ann@x.org", 1));
        // Status defaults to ACTIVE when none is set.
        assertEquals(Status.ACTIVE, ann.getStatus());
        assertEquals(ann.getId(), users.getByUid("users1", "ann").getId());
        assertEquals(ann.getId(), users.getByEmail("users1", "ann@x.org").getId());
        assertEquals(ann.getId(), users.getByScreenName("users1", "ann").getId());
        // Lookups are scoped by app key: the same uid under other finds nothing.
        assertNull(users.getByUid("other", "ann"));
        User random = users.create(user("users1", null, "Bob", null, null, 1));
        // A null uid is replaced by a generated one of 36 characters, the length of a textual
        // UUID.
        assertEquals(36, random.getUid().length());

        // setPassword sets the password; the later update with "changed" on the entity must leave
        // it alone, since "secret" still validates.
        users.setPassword(ann.getId(), "secret");
        ann.setFirstName("Anne");
        ann.setPassword("changed");
        users.update(ann);
        assertEquals("Anne", users.getById(ann.getId()).getFirstName());
        assertNotNull(users.validateUidAndPassword("users1", "ann", "secret"));

        users.delete(ann.getId());
        assertNull(users.getById(ann.getId()));
    }

    @Test
    public void uidConflictHiddenUsersAndNonUniqueResults() throws Exception {
        users.create(user("users2", "carl", "Carl", null, "same@x.org", 1));
        try {
            // A second user with uid carl in the same app key fails with UUID_CONFLICT.
            users.create(user("users2", "carl", "Other", null, null, 1));
            fail();
        } catch (DaliCoreException ex) {
            assertEquals(DaliCoreException.UUID_CONFLICT, ex.getType());
        }
        // A shared email is accepted at create, but getByEmail then finds two users and throws
        // NON_UNIQUE.
        users.create(user("users2", "dora", "Dora", null, "same@x.org", 1));
        try {
            users.getByEmail("users2", "same@x.org");
            fail();
        } catch (DaliCoreException ex) {
            assertEquals(DaliCoreException.NON_UNIQUE, ex.getType());
        }
        User hidden = user("users2", "eve", "Eve", null, null, 1);
        hidden.setStatus(Status.HIDDEN);
        users.create(hidden);
        // Hidden users are left out of uid lookups and of countAll, which counts only carl and
        // dora.
        assertNull(users.getByUid("users2", "eve"));
        assertEquals(Long.valueOf(2), users.countAll("users2"));
    }

    @Test
    public void passwordsSkipBlockedUsersAndWrongPasswords() throws Exception {
        User fay = users.create(user("users3", "fay", "Fay", null, "fay@x.org", 1));
        users.setPassword(fay.getId(), "pw");
        // The same password validates through email, screen name and, below, uid; a wrong password
        // gives null, not an exception.
        assertEquals(fay.getId(), users.validateEmailAndPassword("users3", "fay@x.org", "pw").getId());
        assertEquals(fay.getId(), users.validateScreenNameAndPassword("users3", "fay", "pw").getId());
        assertNull(users.validateEmailAndPassword("users3", "fay@x.org", "wrong"));
        fay = users.getById(fay.getId());
        fay.setStatus(Status.BLOCKED);
        users.update(fay);
        // Once fay is BLOCKED, even the right password gives null.
        assertNull(users.validateUidAndPassword("users3", "fay", "pw"));
    }

    @Test
    public void deleteRemovesMembershipsPermissionsAndAuthorLinks() throws Exception {
        User gus = users.create(user("users4", "gus", "Gus", null, null, 1));
        User other = users.create(user("users4", "hal", "Hal", null, null, 1));
        // gus authors the group, is its member, authors the content and holds type, user, content
        // and group permissions, and other holds a permission on gus.
        Group group = fixtures.group("users4", "g", gus, null);
        fixtures.member(gus, group);
        Content content = new Content();
        content.setAppKey("users4");
        content.setAuthor(gus);
        content = Deployment.bean(ContentBean.class).create(content);
        AuthorizationBean authorization = Deployment.bean(AuthorizationBean.class);
        authorization.grantTypePermissionToUser(gus.getId(), 5, 1);
        authorization.grantUserPermissionToUser(gus.getId(), other.getId(), 1);
        authorization.grantUserPermissionToUser(other.getId(), gus.getId(), 1);
        authorization.grantContentPermissionToUser(gus.getId(), content.getId(), 1);
        authorization.grantGroupPermissionToUser(gus.getId(), group.getId(), 1);

        // Delete must remove the membership and the permissions held by and on gus, and clear gus
        // as author of the content and the group without deleting either.
        users.delete(gus.getId());
        assertNull(users.getById(gus.getId()));
        assertNull(Deployment.bean(ContentBean.class).getById(content.getId()).getAuthor());
        assertNull(fixtures.findGroup(group.getId()).getAuthor());
        assertEquals(0, fixtures.count("SELECT COUNT(m) FROM Member m WHERE m.group.id = ?1", group.getId()));
        assertTrue(authorization.getUserPermissionsByUser(other.getId()).isEmpty());
    }

    @Test
    public void deleteOfALinkedUserRemovesItsOnlineAccountsAndTokens() throws Exception {
        OAuthUser linked = new OAuthUser();
        linked.setAppKey("users6");
        // create returns the stored user, cast back to the OAuthUser subtype passed in.
        linked = (OAuthUser) users.create(linked);
        OnlineAccount account = new OnlineAccount();
        account.setAppKey("users6");
        account.setNetwork("facebook");
        account.setAccountId("fb-linked");
        account.setUser(linked);
        DaliCoreSocialBean social = Deployment.bean(DaliCoreSocialBean.class);
        social.createOnlineAccount(account);
        OAuthBean oauth = Deployment.bean(OAuthBean.class);
        // A request token with callback "oob" and no extra parameters, then an access token once
        // linked has authorized the consumer for it.
        DaliToken request = oauth.createRequestToken("dalicore-key", "oob", new HashMap<String, List<String>>());
        DaliToken access = oauth.createAccessToken(request.getToken(), oauth.authorizeServiceConsumer(linked.getId(), request.getToken(), true));

        // Deleting linked must remove its online account and both tokens.
        users.delete(linked.getId());
        assertNull(users.getById(linked.getId()));
        assertNull(social.findOnlineAccount("users6", "facebook", "fb-linked"));
        assertNull(oauth.findDaliToken(request.getToken(), DaliToken.Type.OAUTH_REQUEST_TOKEN));
        assertNull(oauth.findDaliToken(access.getToken(), DaliToken.Type.OAUTH_ACCESS_TOKEN));
    }

    @Test
    public void queriesAndSearch() throws Exception {
        List<User> created = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // u0 to u4: type 7 for u0 to u2 and 8 for u3 and u4; last name Even for u0, u2 and u4,
            // Odd otherwise; color red only on u4; creation dates 1000 to 1004.
            User u = user("users5", "u" + i, "Name" + i, i % 2 == 0 ? "Even" : "Odd", "u" + i + "@x.org", i < 3 ? 7 : 8);
            u.setCreationDate(1000L + i);
            u.getFields().add(new Field("color", i == 4 ? "red" : "blue"));
            created.add(users.create(u));
        }
        // The hidden user is type 7 with last name Even, so any count that included it would be
        // one higher.
        User hidden = user("users5", "hidden", "Hidden", "Even", null, 7);
        hidden.setStatus(Status.HIDDEN);
        users.create(hidden);
        Group group = fixtures.group("users5", "g", null, null);
        fixtures.member(created.get(1), group);
        fixtures.member(created.get(3), group);

        // 3, not 4: hidden users are left out.
        assertEquals(Long.valueOf(3), users.countByType("users5", 7));
        // There are three users of type 7; with 1 and 5 as the last arguments, 2 are returned.
        assertEquals(2, users.getByType("users5", 7, 1, 5).size());
        assertEquals(Long.valueOf(5), users.countAll("users5"));
        // u1* matches u1 and u2@* matches u2, so the count of 2 means either pattern suffices.
        assertEquals(Long.valueOf(2), users.countSearch("users5", SearchParamsBuilder.user().email("u1*").email("u2@*").create()));
        // With all, only u4 has both last name Even and first name Name4.
        assertEquals(Long.valueOf(1), users.countSearch("users5", SearchParamsBuilder.user().lastName("Even").firstName("Name4").all().create()));
        // With any, Even gives u0, u2 and u4 and Name1 gives u1, so 4; the hidden Even user is not
        // counted.
        assertEquals(Long.valueOf(4), users.countSearch("users5", SearchParamsBuilder.user().lastName("Even").firstName("Name1").any().create()));
        // Asking for HIDDEN status finds the one hidden user.
        assertEquals(Long.valueOf(1), users.countSearch("users5", SearchParamsBuilder.user().status(Status.HIDDEN).create()));
        // r* matches red on u4 only.
        assertEquals(Long.valueOf(1), users.countSearch("users5", SearchParamsBuilder.user().field("color", "r*").create()));
        // u1 and u3 are the members, whether the group is given as an entity or an id.
        assertEquals(Long.valueOf(2), users.countSearch("users5", SearchParamsBuilder.user().group(group).create()));
        assertEquals(Long.valueOf(2), users.countSearch("users5", SearchParamsBuilder.user().groupId(group.getId()).create()));
        // Dates 1000 to 1004 with bounds 1001 and 1004 give 2, so only 1002 and 1003 fall within:
        // both bounds exclude their own value.
        assertEquals(Long.valueOf(2), users.countSearch("users5", SearchParamsBuilder.user().dateFrom(1001L).dateTo(1004L).create()));
        // First names descending run Name4 to Name0; skipping one and taking two gives Name3 and
        // Name2.
        List<User> page = users.search("users5", SearchParamsBuilder.user().sort("firstName").desc().offset(1).max(2).create());
        assertEquals("Name3", page.get(0).getFirstName());
        assertEquals("Name2", page.get(1).getFirstName());
        assertFalse(users.search("users5", SearchParamsBuilder.user().screenName("name0").create()).isEmpty());
    }
}
