/*
 * A stateless EJB that stores, looks up and removes Application entities through the injected JPA
 * entity manager, and checks an application's secret key. Deleting by key removes the Application
 * and then passes each Content, Group and User found by the appKey named queries to the matching
 * injected bean. The flush method discards both the persistence context and EclipseLink's identity
 * maps so that later reads go back to the database.
 */
package com.elvabex.dali.core.ejb;

import com.elvabex.dali.core.entity.Application;
import com.elvabex.dali.core.entity.Content;
import com.elvabex.dali.core.entity.Group;
import com.elvabex.dali.core.entity.User;

import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.eclipse.persistence.jpa.JpaEntityManager;
import org.eclipse.persistence.jpa.JpaHelper;

@Stateless
public class ApplicationBean {

    @EJB
    ContentBean contentBean;

    @EJB
    UserBean userBean;

    @EJB
    GroupBean groupBean;

    @PersistenceContext
    EntityManager em;

    public Application create(Application application) {
        em.persist(application);
        return application;
    }

    public Application update(Application application) {
        // merge returns a managed copy, so callers must keep working with the returned object
        // rather than the argument.
        return em.merge(application);
    }

    /**
     * Deletes the application and all the contents, Users and Groups.
     * If a null or empty String is passed as appKey parameter then ALL data in the
     * database will be deleted.<br/>
     * <b>ONLY Use with great care!!</b>
     * @param appKey the key of the application
     */
    public void delete(String appKey) {
        if (appKey == null || "".equals(appKey)) {
            deleteContents("");
            deleteGroups("");
            deleteUsers("");
        } else {
            Application a = em.find(Application.class, appKey);
            // An unknown key is ignored: nothing is removed and no error is raised.
            if (a != null) {
                em.remove(a);
                deleteContents(appKey);
                deleteGroups(appKey);
                deleteUsers(appKey);
            }
        }
    }

    private void deleteContents(String appKey) {
        Query q = em.createNamedQuery("Content.findByAppKey");
        q.setParameter("appKey", appKey);
        List<Content> contents = q.getResultList();
        // Each entity goes to its own bean's delete instead of being removed here, so that bean's
        // delete logic runs for every item.
        for (Content content : contents) {
            contentBean.delete(content);
        }
    }

    private void deleteGroups(String appKey) {
        Query q = em.createNamedQuery("Group.findByAppKey");
        q.setParameter("appKey", appKey);
        List<Group> groups = q.getResultList();
        for (Group group : groups) {
            groupBean.delete(group);
        }
    }

    private void deleteUsers(String appKey) {
        Query q = em.createNamedQuery("User.findByAppKey");
        q.setParameter("appKey", appKey);
        List<User> users = q.getResultList();
        for (User user : users) {
            userBean.delete(user);
        }
    }

    public Application get(String appKey) {
        return em.find(Application.class, appKey);
    }

    public List<Application> findAll() {
        Query q = em.createNamedQuery("Application.findAll");
        return q.getResultList();
    }

    public boolean validateApplicationKey(String appKey, String secretKey) {
        Application app = em.find(Application.class, appKey);
        if (app != null) {
            // The comparison uses equals, so the key must match exactly and is case-sensitive; a
            // missing application falls through to false below.
            return app.getSecretKey().equals(secretKey);
        }
        return false;
    }

    public void flush() {
        // Clearing first detaches all managed entities. The identity-map reset then empties
        // EclipseLink's session cache, so a later find reads rows from the database again.
        em.clear();
        JpaEntityManager jpaEm = JpaHelper.getEntityManager(em);
        jpaEm.getActiveSession().getIdentityMapAccessor().initializeAllIdentityMaps();
    }
}
