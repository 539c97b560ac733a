package com.elvabex.dali.core.social;

import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.social.ejb.DaliCoreSocialBean;
import com.elvabex.dali.core.social.entity.Actor;
import com.elvabex.dali.core.social.entity.Company;
import com.elvabex.dali.core.social.entity.ExternalToken;
import com.elvabex.dali.core.social.entity.Friend;
import com.elvabex.dali.core.social.entity.Job;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.entity.Stream;
import com.sun.jersey.api.client.Client;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Superclass of all the external social networks.
 *
 */
public abstract class ExternalNetwork {

    public static final String DALICORESOCIAL_LOCALCALLBACK = "dalicoresocial_localcallback";
    public static final String DALICORESOCIAL_USER = "dalicoresocial_user";
    public static final String DALICORESOCIAL_UPDATEUSER = "dalicoresocial_updateuser";
    public static final String daliKey = "daliKey";
    /**
     * One client is shared by every network instance, so a filter added to it would apply to all
     * of them.
     */
    protected static final Client client = Client.create();
    private String name;
    protected String consumerKey;
    protected String consumerSecret;
    /**
     * Both beans are resolved through JNDI while the fields initialize, before any constructor
     * body runs. A failed lookup makes construction throw.
     */
    protected DaliCoreSocialBean externalNetworkBean = this.lookup(DaliCoreSocialBean.class);
    protected UserBean userBean = this.lookup(UserBean.class);

    /**
     * Creates a new external network with the given consumer credentials,
     * named after the class.
     */
    public ExternalNetwork(String consumerKey, String consumerSecret) {
        // A null name makes the three-argument constructor fall back to the class name.
        this(consumerKey, consumerSecret, null);
    }

    /**
     * Creates a new external network with the given consumer credentials and
     * name.
     */
    public ExternalNetwork(String consumerKey, String consumerSecret, String name) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        // Blank names count as missing. For example, "  " on a FacebookExternalNetwork gives
        // com.elvabex.dali.core.social.FacebookExternalNetwork.
        if (name == null || name.trim().isEmpty()) {
            this.name = this.getClass().getName();
        } else {
            this.name = name;
        }
    }

    /**
     * The human readable identifier of this external network. If no one is set,
     * then it will use the full class name.
     *
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     * Looks up a bean by its simple class name in the module's JNDI namespace.
     */
    protected <T> T lookup(Class<T> clazz) {
        // The JNDI name is java:module/ plus the simple class name, e.g. java:module/UserBean. A
        // NamingException is logged and rethrown unchecked.
        try {
            Context c = new InitialContext();
            return (T) c.lookup("java:module/" + clazz.getSimpleName());
        } catch (NamingException ne) {
            Constants.LOGGER.log(Level.SEVERE, "exception caught", ne);
            throw new RuntimeException(ne);
        }
    }

    /**
     * Do the initial steps required in order to connect to the social network.
     *
     * @param request servlet request wrapped in Jersey.
     * @param ui jersey ui.
     * @param localCallback local callback URL to be redirected back after the
     * account linking has been successfully completed.
     * @return jersey Response.
     */
    public Response connect(HttpServletRequest request, UriInfo ui, String localCallback) {
        // The local callback is kept in the HTTP session so it is still there when the network
        // redirects back. getSession() creates a session if none exists.
        request.getSession().setAttribute(ExternalNetwork.DALICORESOCIAL_LOCALCALLBACK, localCallback);
        String oauthCallback = ui.getBaseUri().getScheme() + "://"
                + ui.getBaseUri().getAuthority()
                + ui.getBaseUri().getPath()
                + "dalicoresocial/callback/" + this.getName();
        return this.connect(oauthCallback);
    }

    /**
     * Do the initial steps required in order to connect to the social network.
     *
     * @param callback the callback so the external network can notify the
     * progress and provide a verifier.
     * @return jersey Response.
     */
    public abstract Response connect(String callback);

    /**
     * The callback method of the second response in the authorization process
     * of order to connect to the social network.
     *
     * @param token the token provided by the external network.
     * @param verifier an external network verifier.
     * @return external network's access token.
     */
    public abstract ExternalToken callback(String token, String verifier);

    /**
     * Register a new user if no one is provided by the method call or if the
     * external network's accounts cannot be found in the application's
     * database.
     * <p>
     * This method will find if the user's external account already exists in
     * the application's database. If so, it will return its account.
     *
     * @param appKey application key.
     * @param user the user to create.
     * @param externalToken external token.
     * @param updateUser update flag.
     * @return the (new) online account.
     */
    public OnlineAccount registerOnlineAccount(final String appKey, User user, final ExternalToken externalToken, final Boolean updateUser) throws DaliCoreException {
        // The app key is copied to the account's user whether or not the account already exists.
        OnlineAccount onlineAccount = this.createOnlineAccount(appKey, externalToken);
        onlineAccount.getUser().setAppKey(appKey);
        // An account without id is new. It is linked to the given user, or else to the network's
        // user, which is created only when it has no id yet.
        if (onlineAccount.getId() == null) {
            if (user == null) {
                user = onlineAccount.getUser();
                if (user.getId() == null) { // if this is a new user
                    user = userBean.create(user);
                }
            } else {
                // A given user's profile is overwritten from the network only when updateUser is
                // true. Null counts as false.
                if (updateUser != null && updateUser) {
                    user.setScreenName(onlineAccount.getUser().getScreenName());
                    user.setFirstName(onlineAccount.getUser().getFirstName());
                    user.setLastName(onlineAccount.getUser().getLastName());
                    user.setDepiction(onlineAccount.getUser().getDepiction());
                    user = userBean.update(user);
                }
            }
            onlineAccount.setUser(user);
            onlineAccount.setAccessToken(externalToken);
            // The access token is attached before the account is persisted.
            onlineAccount = externalNetworkBean.createOnlineAccount(onlineAccount);
        } else {
            // An existing account changes only when its user has no id. Otherwise it is returned
            // as found, and the new token is not attached.
            if (onlineAccount.getUser().getId() == null) { // new user associated with existing online account
                user = userBean.create(onlineAccount.getUser());
                onlineAccount.setUser(user);
                if (onlineAccount.getAccessToken() != null && onlineAccount.getAccessToken().getId() != externalToken.getId()) {
                    externalNetworkBean.removeExternalToken(onlineAccount.getAccessToken().getId()); // remove old access token
                }
                onlineAccount.setAccessToken(externalToken);
                onlineAccount = externalNetworkBean.updateOnlineAccount(onlineAccount);
            }
        }
        return onlineAccount;
    }

    /**
     * Create a new online account for this external network.
     *
     * @param appKey current app key.
     * @param accessToken external access token.
     * @return a valid online account for this external network.
     */
    public abstract OnlineAccount createOnlineAccount(String appKey, ExternalToken accessToken) throws DaliCoreException;

    /**
     * Get the most recent news from the external network.
     *
     * @param account current online account.
     * @return list of stream items.
     */
    public abstract List<Stream> getStream(OnlineAccount account);

    /**
     * Get the (sub)list of friends from the external network.
     *
     * @param account the current online account.
     * @return a list of the user's friends associated with the current online
     * account.
     */
    public abstract List<Friend> getFriends(OnlineAccount account);

    /**
     * Search Companies from the external network.
     *
     * @param account the current online account.
     * @param searchKey the keyword used to search the companies.
     * @return a list of companies based on the search key.
     */
    public Collection<Company> searchCompanies(OnlineAccount account, String searchKey) {
        // Default for networks without company search: an empty set, never null.
        return new HashSet<Company>();
    }

    /**
     * Get the company details from the external network.
     *
     * @param account the current online account.
     * @param id the company id.
     * @return a Company object.
     */
    public Company getCompany(OnlineAccount account, String id) {
        // Default returns null, unlike the search methods, which return empty collections. Callers
        // must handle null.
        return null;
    }

    /**
     * Search the external network's jobs by a specific company name.
     *
     * @param account the current online account.
     * @param companyName the company name.
     * @return a list of the external network's job offers available by a
     * specific company name.
     */
    public Collection<Job> searchJobsByCompany(OnlineAccount account, String companyName) {
        // Empty by default; subclasses that support job search override this.
        return new HashSet<Job>();
    }

    /**
     * Search people by a specific string.
     *
     * @param account the current online account.
     * @param keyword the keyword used to search people.
     * @return returns a list of actors matching your search.
     */
    public Collection<Actor> searchPeople(OnlineAccount account, String keyword) {
        // Empty by default; subclasses that support people search override this.
        return new HashSet<Actor>();
    }
}
