/*
 * Checks GroupBean queries and delete, with groups and memberships made through Fixtures. The
 * first test links a group to a child group, a member, a content and three permissions, then
 * checks that delete clears each of those links. The second checks that delete turns children into
 * roots and renumbers the paths and depths below them. Each test uses its own app key.
 */
package com.elvabex.dali.core;

import com.elvabex.dali.core.ejb.AuthorizationBean;
import com.elvabex.dali.core.ejb.ContentBean;
import com.elvabex.dali.core.ejb.GroupBean;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GroupBeanTest {

    private final GroupBean groups = Deployment.bean(GroupBean.class);
    private final Fixtures fixtures = Deployment.bean(Fixtures.class);

    @Test
    public void byAuthorByMemberAndDelete() throws Exception {
        UserBean users = Deployment.bean(UserBean.class);
        User author = users.create(UserBeanTest.user("groups1", null, "A", null, null, 1));
        User member = users.create(UserBeanTest.user("groups1", null, "M", null, null, 1));
        Group group = fixtures.group("groups1", "g", author, null);
        Group child = fixtures.group("groups1", "child", author, group);
        fixtures.member(member, group);
        // The author owns both g and child, so 2; the same author under another app key finds
        // none.
        assertEquals(2, groups.getByAuthor("groups1", author, null).size());
        assertEquals(0, groups.getByAuthor("other", author, null).size());
        assertEquals("g", groups.getByMember("groups1", member, null).get(0).getName());

        Content content = ContentBeanTest.content("groups1", "c", 1, null);
        content.setGroup(group);
        content = Deployment.bean(ContentBean.class).create(content);
        AuthorizationBean authorization = Deployment.bean(AuthorizationBean.class);
        // Permissions run both ways between group and member and onto the content, so delete has
        // all three to clear.
        authorization.grantContentPermissionToGroup(group.getId(), content.getId(), 1);
        authorization.grantGroupPermissionToUser(member.getId(), group.getId(), 1);
        authorization.grantUserPermissionToGroup(group.getId(), member.getId(), 1);

        // Deleting g removes the group and its membership, clears the content's group and the
        // child's parent, and leaves the member with no group permissions.
        groups.delete(group);
        assertNull(fixtures.findGroup(group.getId()));
        assertEquals(0, groups.getByMember("groups1", member, null).size());
        assertNull(Deployment.bean(ContentBean.class).getById(content.getId()).getGroup());
        assertNull(fixtures.findGroup(child.getId()).getParent());
        assertEquals(0, authorization.getGroupPermissionsByUser(member.getId()).size());
    }

    @Test
    public void deleteMakesChildrenRootsAndRenumbersTheirSubtrees() {
        Group top = fixtures.group("groups2", "top", null, null);
        Group middle = fixtures.group("groups2", "middle", null, top);
        Group bottom = fixtures.group("groups2", "bottom", null, middle);
        // With top gone, middle becomes a root with path "" and depth 0, and bottom's path drops
        // from "/top/middle/" to "/middle/" with depth 1.
        groups.delete(top);
        assertEquals("", fixtures.findGroup(middle.getId()).getPath());
        assertEquals(0, fixtures.findGroup(middle.getId()).getDepth());
        assertEquals("/" + middle.getId() + "/", fixtures.findGroup(bottom.getId()).getPath());
        assertEquals(1, fixtures.findGroup(bottom.getId()).getDepth());
    }
}
