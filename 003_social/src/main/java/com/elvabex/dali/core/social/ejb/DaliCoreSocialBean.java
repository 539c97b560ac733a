/*
 * Stateless EJB that stores and looks up external tokens and the online accounts linking users to
 * social networks, and sends social queries (stream, friends, people, companies, jobs) to each
 * network a user has linked. Every query resolves the user through UserBean by app key and uid,
 * loads that user's OnlineAccounts, builds an ExternalNetwork per account with getExternalNetwork,
 * and either merges the results or returns the first matching network's answer. getExternalNetwork
 * prefers one injected locator and otherwise builds the network from consumerKeys entries. A
 * static map shared by all bean instances holds one pending verifier per user uid; createVerifier
 * issues it and verifyVerifier consumes it.
 */
package com.elvabex.dali.core.social.ejb;

import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.search.ActionType;
import com.elvabex.dali.core.search.EntityAction;
import com.elvabex.dali.core.social.Constants;
import com.elvabex.dali.core.social.DaliCoreExternalNetwork;
import com.elvabex.dali.core.social.ExternalNetwork;
import com.elvabex.dali.core.social.ExternalNetworkLocator;
import com.elvabex.dali.core.social.FacebookExternalNetwork;
import com.elvabex.dali.core.social.GoogleExternalNetwork;
import com.elvabex.dali.core.social.GooglePlusExternalNetwork;
import com.elvabex.dali.core.social.LinkedinExternalNetwork;
import com.elvabex.dali.core.social.TwitterExternalNetwork;
import com.elvabex.dali.core.social.entity.Actor;
import com.elvabex.dali.core.social.entity.Company;
import com.elvabex.dali.core.social.entity.ExternalToken;
import com.elvabex.dali.core.social.entity.Friend;
import com.elvabex.dali.core.social.entity.Job;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.entity.Stream;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.ejb.Stateless;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

@Stateless
public class DaliCoreSocialBean {

    /**
     * Candidate locators; only when exactly one resolves does it take over network creation in
     * getExternalNetwork.
     */
    @Inject
    @Any
    private Instance<ExternalNetworkLocator> externalNetworkLocators;

    @PersistenceContext
    EntityManager em;
    @Inject
    UserBean userBean;
    /**
     * Static, so every pooled instance of this stateless bean sees the same map; the synchronized
     * wrapper covers concurrent calls. Keyed by user uid, so a newer verifier for the same user
     * replaces an unconsumed older one.
     */
    private static final Map<String, Long> verifiers = Collections.synchronizedMap(new HashMap<String, Long>());
    /**
     * Produces the verifier values handed out by createVerifier.
     */
    private static final SecureRandom random = new SecureRandom();

    public ExternalToken createExternalToken(ExternalToken externalToken) {
        em.persist(externalToken);
        return externalToken;
    }

    /**
     * Returns null when nothing matches; if several rows match, the first in the named query's
     * result order is returned.
     */
    public ExternalToken findExternalToken(String network, ExternalToken.Type type, String token) {
        Query q = em.createNamedQuery("ExternalToken.findByNetworkAndTypeAndToken");
        q.setParameter("network", network);
        q.setParameter("type", type);
        q.setParameter("token", token);
        List<ExternalToken> tokens = q.getResultList();
        if (tokens.isEmpty()) {
            return null;
        } else {
            return tokens.iterator().next();
        }
    }

    /**
     * An id with no matching row is ignored rather than reported.
     */
    public void removeExternalToken(Long externalTokenId) {
        ExternalToken externalToken = em.find(ExternalToken.class, externalTokenId);
        if (externalToken != null) {
            em.remove(externalToken);
        }
    }

    public OnlineAccount createOnlineAccount(OnlineAccount onlineAccount) {
        em.persist(onlineAccount);
        return onlineAccount;
    }

    /**
     * Per JPA, merge returns the managed instance, so callers should keep using the returned
     * object and not the argument.
     */
    public OnlineAccount updateOnlineAccount(OnlineAccount onlineAccount) {
        return em.merge(onlineAccount);
    }

    public OnlineAccount findOnlineAccount(Long onlineAccountId) {
        return em.find(OnlineAccount.class, onlineAccountId);
    }

    /**
     * Same first-or-null rule as findExternalToken, here keyed on app key, network and account id.
     */
    public OnlineAccount findOnlineAccount(String appKey, String network, String accountId) {
        Query q = em.createNamedQuery("OnlineAccount.findByAppKeyAndNetworkAndAccountId");
        q.setParameter("appKey", appKey);
        q.setParameter("network", network);
        q.setParameter("accountId", accountId);
        List<OnlineAccount> accounts = q.getResultList();
        if (accounts.isEmpty()) {
            return null;
        } else {
            return accounts.iterator().next();
        }
    }

    public List<OnlineAccount> findOnlineAccountsByUser(String appKey, Integer userId) {
        Query q = em.createNamedQuery("OnlineAccount.findByAppKeyAndUser");
        q.setParameter("appKey", appKey);
        // The named query compares against a User entity, so the id is first turned into that
        // entity with em.find.
        q.setParameter("user", em.find(User.class, userId));
        return q.getResultList();
    }

    public Collection<Stream> getStream(String appKey, String uid, Map<String, String> consumerKeys)
            throws DaliCoreException {
        // Orders streams newest first, with ties broken by uid descending: dates 200 and 100 put
        // 200 first; two with date 100 and uids "a" and "b" put "b" first. A TreeSet drops
        // elements that compare as 0, so two streams with the same date and uid from different
        // accounts keep only the first added.
        Set<Stream> streams = new TreeSet<>(new Comparator<Stream>() {
            @Override
            public int compare(Stream s1, Stream s2) {
                //date desc and uid desc
                return s1.getCreationDate() == s2.getCreationDate()
                        ? s1.getUid().compareTo(s2.getUid()) * -1
                        : (s1.getCreationDate() < s2.getCreationDate() ? 1 : -1);
            }
        });
        // The user must resolve first, because its id selects the online accounts below.
        User user = userBean.getByUid(appKey, uid);
        List<OnlineAccount> accounts = findOnlineAccountsByUser(appKey, user.getId());
        Constants.LOGGER.log(Level.FINE, "User with uid {0} has the following online accounts: {1}", new Object[]{user.getUid(), accounts});
        for (OnlineAccount account : accounts) {
            String network = account.getNetwork();
            // Network creation sits outside the try, so an unsupported network throws
            // WebApplicationException and ends the whole call, while errors from the network's own
            // request are caught.
            ExternalNetwork externalNetwork = getExternalNetwork(appKey, network, consumerKeys);
            try {
                streams.addAll(externalNetwork.getStream(account));
            } catch (Exception ex) {
                Constants.LOGGER.log(Level.SEVERE, "Something went wrong while requesting stream from " + externalNetwork.getName(), ex);
            }
        }
        Constants.LOGGER.log(Level.FINER, "returning stream: {0}", streams);
        return streams;
    }

    public Collection<Company> searchCompanies(String appKey, String uid, String searchKey, Map<String, String> consumerKeys)
            throws DaliCoreException {
        // Duplicates across networks are merged according to Company's equals and hashCode.
        Set<Company> answer = new HashSet<>();
        User user = userBean.getByUid(appKey, uid);
        List<OnlineAccount> accounts = findOnlineAccountsByUser(appKey, user.getId());
        Constants.LOGGER.log(Level.FINE, "User with uid {0} has the following online accounts: {1}", new Object[]{user.getUid(), accounts});
        for (OnlineAccount account : accounts) {
            String network = account.getNetwork();
            ExternalNetwork externalNetwork = getExternalNetwork(appKey, network, consumerKeys);
            try {
                answer.addAll(externalNetwork.searchCompanies(account, searchKey));
            } catch (Exception ex) {
                Constants.LOGGER.log(Level.SEVERE, "Something went wrong while requesting companies from " + externalNetwork.getName(), ex);
            }
        }
        return answer;
    }
    
    
    /**
     * Uses only the first of the user's accounts whose network equals the given name; returns null
     * when none matches. Exceptions from the network are not caught here, unlike the aggregating
     * methods.
     */
    public Company getCompany(String appKey, String uid, String companyId, String network, Map<String, String>consumerKeys)
            throws DaliCoreException {
        User user = userBean.getByUid(appKey, uid);
        List<OnlineAccount> accounts = findOnlineAccountsByUser(appKey, user.getId()); 
        for (OnlineAccount account : accounts) {
            String candidate = account.getNetwork();
            if (candidate.equals(network)) {
                ExternalNetwork externalNetwork = getExternalNetwork(appKey, network, consumerKeys);
                return externalNetwork.getCompany(account, companyId);
            }
        }
        
       Constants.LOGGER.log(Level.SEVERE, "Can't find a company with id {0} on network {1}", new Object[]{companyId, network});
       return null;
    }
     
    
    /**
     * Same first-match rule as getCompany: the jobs come from the first account on the named
     * network, or null when the user has no account there.
     */
    public Collection<Job> searchJobs(String appKey, String uid, String companyName, String network, Map<String, String> consumerKeys)
            throws DaliCoreException {
        User user = userBean.getByUid(appKey, uid);
        List<OnlineAccount> accounts = findOnlineAccountsByUser(appKey, user.getId());
        for (OnlineAccount account : accounts) {
            String candidate = account.getNetwork();
            if (candidate.equals(network)) {
                ExternalNetwork externalNetwork = getExternalNetwork(appKey, network, consumerKeys);
                return externalNetwork.searchJobsByCompany(account, companyName);
            }
        }
        Constants.LOGGER.log(Level.SEVERE, "Can't find jobs on network {0} since it is not in the onlineAccounts", network);
        return null;
    }

    /**
     * Results from all networks are merged into a HashSet, so equal actors according to Actor's
     * equals and hashCode appear once.
     */
    public Collection<Actor> searchPeople(String appKey, String uid, String keyword, Map<String, String> consumerKeys)
            throws DaliCoreException {
        Collection<Actor> answer = new HashSet<>();
        User user = userBean.getByUid(appKey, uid);
        List<OnlineAccount> accounts = findOnlineAccountsByUser(appKey, user.getId());
        Constants.LOGGER.log(Level.FINE, "User with uid {0} has the following online accounts: {1}", new Object[]{user.getUid(), accounts});
        for (OnlineAccount account : accounts) {
            String network = account.getNetwork();
            ExternalNetwork externalNetwork = getExternalNetwork(appKey, network, consumerKeys);
            try {
                answer.addAll(externalNetwork.searchPeople(account, keyword));
            } catch (Exception ex) {
                Constants.LOGGER.log(Level.SEVERE, "Something went wrong while searching people from " + externalNetwork.getName(), ex);
            }
        }
        Constants.LOGGER.log(Level.FINER, "returning people: {0}", answer);
        return answer;
    }

    public Collection<Friend> getFriends(String appKey, String uid, Map<String, String> consumerKeys)
            throws DaliCoreException {
        // Same ordering and duplicate rule as in getStream: newest creation date first, equal
        // dates sorted by uid descending, and equal date plus uid counted as one friend.
        Set<Friend> friends = new TreeSet<>(new Comparator<Friend>() {
            @Override
            public int compare(Friend f1, Friend f2) {
                //date desc and uid desc
                return (f1.getCreationDate() == f2.getCreationDate()
                        ? f1.getUid().compareTo(f2.getUid()) * -1
                        : (f1.getCreationDate() < f2.getCreationDate() ? 1 : -1));
            }
        });
        User user = userBean.getByUid(appKey, uid);
        List<OnlineAccount> accounts = findOnlineAccountsByUser(appKey, user.getId());
        Constants.LOGGER.log(Level.FINE, "User with uid {0} has the following online accounts: {1}", new Object[]{user.getUid(), accounts});
        for (OnlineAccount account : accounts) {
            String network = account.getNetwork();
            ExternalNetwork externalNetwork = getExternalNetwork(appKey, network, consumerKeys);
            try {
                friends.addAll(externalNetwork.getFriends(account));
            } catch (Exception ex) {
                Constants.LOGGER.log(Level.SEVERE, "Something went wrong while requesting friends from " + externalNetwork.getName(), ex);
            }
        }
        Constants.LOGGER.log(Level.FINER, "returning friends: {0}", friends);
        return friends;
    }

    /**
     * The app key only affects how the user is resolved; the query then matches on user and
     * network, and every matching account is removed.
     */
    public void disconnect(String appKey, String network, String uid)
            throws DaliCoreException {
        Constants.LOGGER.log(Level.FINE, "Disconnect user {0} from network {1} with appkey {2}", new Object[]{uid, network, appKey});
        User user = userBean.getByUid(appKey, uid);
        Query q = em.createNamedQuery("OnlineAccount.findByUserAndNetwork");
        q.setParameter("user", user);
        q.setParameter("network", network);
        List<OnlineAccount> resultList = q.getResultList();
        Constants.LOGGER.log(Level.FINE, "results for user = {0}: {1}", new Object[]{user, resultList});
        if (resultList.size() > 0) {
            for (OnlineAccount act : resultList) {
                em.remove(act);
            }

        }
    }

    /**
     * A user's online accounts go before the user itself, when UserBean deletes it.
     */
    public void removeOnlineAccounts(@Observes @EntityAction(ActionType.DELETE) User user) {
        // Runs as a CDI observer whenever a User DELETE EntityAction event is fired, using that
        // user's own app key and id to find the accounts.
        for (OnlineAccount account : findOnlineAccountsByUser(user.getAppKey(), user.getId())) {
            em.remove(account);
        }
    }

    /**
     * Resolution order: a single unambiguous locator, then the built-in network names, then the
     * network string taken as a class name.
     */
    public ExternalNetwork getExternalNetwork(String appKey, String network, Map<String, String> consumerKeys)
            throws WebApplicationException {
        Constants.LOGGER.log(Level.FINE, "Get External network, appkey = {0}, network = {1}", new Object[]{appKey, network});
        // check for a satisfied instance -> unique solution
        if (!externalNetworkLocators.isUnsatisfied() && !externalNetworkLocators.isAmbiguous()) {
            // use it
            ExternalNetworkLocator locator = externalNetworkLocators.iterator().next();
            Constants.LOGGER.log(Level.FINE, "unique external network locator = {0}", locator);
            // In this branch consumerKeys is not used; the locator builds the network from its
            // name and the app key alone.
            return locator.create(network, appKey);
        }
        Constants.LOGGER.fine("unsatisfied or ambiguous external network");
        // build the network ourselves
        String consumerKey = consumerKeys.get("dalicore.externalnetwork." + network + ".consumerkey");
        // Keys follow the pattern dalicore.externalnetwork.<network>.<field>; for "twitter" these
        // are dalicore.externalnetwork.twitter.consumerkey and
        // dalicore.externalnetwork.twitter.consumersecret. A missing entry yields null, which is
        // passed to the constructor as is.
        String consumerSecret = consumerKeys.get("dalicore.externalnetwork." + network + ".consumersecret");
        // Only the "dalicore" network also reads a hostname entry under the same prefix.
        if ("dalicore".equals(network)) {
            String hostname = consumerKeys.get("dalicore.externalnetwork." + network + ".hostname");
            return new DaliCoreExternalNetwork(hostname, consumerKey, consumerSecret, network);
        }
        if ("facebook".equals(network)) {
            return new FacebookExternalNetwork(consumerKey, consumerSecret, network);
        }
        if ("google".equals(network)) {
            return new GoogleExternalNetwork(consumerKey, consumerSecret, network);
        }
        if ("googleplus".equals(network)) {
            return new GooglePlusExternalNetwork(consumerKey, consumerSecret, network);
        }
        if ("linkedin".equals(network)) {
            return new LinkedinExternalNetwork(consumerKey, consumerSecret, network);
        }
        if ("twitter".equals(network)) {
            return new TwitterExternalNetwork(consumerKey, consumerSecret, network);
        }
        // fall back to loading the network implementation by its class name
        try {
            // The network string is loaded as a fully qualified class name without running its
            // static initialisation yet; asSubclass throws ClassCastException when the class does
            // not implement ExternalNetwork.
            Class<? extends ExternalNetwork> externalNetworkClass = Class.forName(network, false, DaliCoreSocialBean.class.getClassLoader())
                    .asSubclass(ExternalNetwork.class);
            // The class needs a public constructor taking consumer key, consumer secret and
            // network name, in that order.
            return externalNetworkClass.getConstructor(String.class, String.class, String.class).newInstance(consumerKey, consumerSecret, network);
        } catch (Exception ex) {
            Constants.LOGGER.log(Level.SEVERE, "Could not create external network " + network, ex);
            // Any failure in the class-name path becomes a 400 response whose entity is the text
            // "Unsupported external network"; status() overrides the 200 set by ok().
            throw new WebApplicationException(ex, Response.ok("Unsupported external network").status(Response.Status.BAD_REQUEST).build());
        }
    }

    /**
     * The verifier is a random long written in decimal, so it may be negative; it is stored under
     * the account owner's uid and replaces any earlier one.
     */
    public String createVerifier(OnlineAccount account) {
        long verifier = random.nextLong();
        verifiers.put(account.getUser().getUid(), verifier);
        return String.valueOf(verifier);
    }

    public boolean verifyVerifier(String uid, String verifier) {
        // Removing before comparing makes each verifier single-use: a wrong value also discards
        // the stored one, and a later call for the same uid returns false until a new verifier is
        // created.
        Long check = verifiers.remove(uid);
        return check != null && String.valueOf(check).equals(verifier);
    }


}
