/*
 * Stateless bean the tests look up to build groups and memberships and to run JPQL counts and
 * native SQL inside the container's persistence context. Entities passed in are reloaded by id
 * with em.find before they are linked, so the new rows reference managed instances.
 */
package com.elvabex.dali.core;

import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.Member;
import com.elvabex.dali.core.entity.User;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Test helper: groups and memberships, which no bean of the project creates, and SQL behind the
 * persistence context's back.
 */
@Stateless
public class Fixtures {

    @PersistenceContext
    EntityManager em;

    public Group group(String appKey, String name, User author, Group parent) {
        Group group = new Group();
        group.setAppKey(appKey);
        group.setName(name);
        // A null author leaves the group without one.
        group.setAuthor(author == null ? null : em.find(User.class, author.getId()));
        if (parent != null) {
            group.setParent(em.find(Group.class, parent.getId()));
            // Parent path plus parent id: a root parent (path "") with id 5 gives "/5/", and a
            // parent at "/5/" with id 7 gives "/5/7/". Depth is one more than the parent's.
            group.setPath(parent.getPath() + (parent.getPath().isEmpty() ? "/" : "") + parent.getId() + "/");
            group.setDepth(parent.getDepth() + 1);
        }
        em.persist(group);
        return group;
    }

    public void member(User user, Group group) {
        Member member = new Member();
        member.setUser(em.find(User.class, user.getId()));
        member.setGroup(em.find(Group.class, group.getId()));
        em.persist(member);
    }

    public Group findGroup(int id) {
        return em.find(Group.class, id);
    }

    /**
     * Parameters bind positionally from ?1; the query must select a single COUNT, whose Long
     * result is returned.
     */
    public long count(String jpql, Object... params) {
        Query q = em.createQuery(jpql);
        for (int i = 0; i < params.length; i++) {
            q.setParameter(i + 1, params[i]);
        }
        return (Long) q.getSingleResult();
    }

    /**
     * Returns the number of rows the native statement changed.
     */
    public int sql(String sql, Object... params) {
        Query q = em.createNativeQuery(sql);
        for (int i = 0; i < params.length; i++) {
            q.setParameter(i + 1, params[i]);
        }
        return q.executeUpdate();
    }
}
