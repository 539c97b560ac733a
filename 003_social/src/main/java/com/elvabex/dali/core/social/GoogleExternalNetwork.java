/*
 * Links a user's Google account through three-legged OAuth 1.0 with HMAC-SHA1 signing, then reads
 * their OpenSocial profile. connect gets a request token, stores it through externalNetworkBean
 * and redirects the browser to Google's authorize page. Later, callback looks that token up,
 * trades it and the verifier for an access token, and stores the access token in its place.
 * createOnlineAccount signs a profile request with that access token. The calls must come in this
 * order, because each step uses what the one before it stored. The inherited client, consumer key,
 * consumer secret and bean are shared by the three OAuth methods; streams and friends are not
 * fetched.
 */
package com.elvabex.dali.core.social;

import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.social.entity.ExternalToken;
import com.elvabex.dali.core.social.entity.Friend;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.entity.Stream;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.oauth.client.OAuthClientFilter;
import com.sun.jersey.oauth.signature.OAuthParameters;
import com.sun.jersey.oauth.signature.OAuthSecrets;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GoogleExternalNetwork extends ExternalNetwork {

    /**
     * Uses "google" as the network name. getName() tags each token and account built in this
     * class, so instances built with other names keep separate records.
     */
    public GoogleExternalNetwork(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret, "google");
    }

    public GoogleExternalNetwork(String consumerKey, String consumerSecret, String name) {
        super(consumerKey, consumerSecret, name);
    }

    @Override
    public Response connect(String callback) {

        // The request-token call is signed with the consumer credentials only, because no token
        // exists yet; the callback URL travels inside the signed OAuth parameters.
        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1")
                .consumerKey(consumerKey)
                .version("1.0")
                .callback(callback);
        OAuthSecrets secrets = new OAuthSecrets().consumerSecret(consumerSecret);

        OAuthClientFilter filter = new OAuthClientFilter(
                client.getProviders(), params, secrets);

        WebResource wr = client.resource("https://www.google.com");
        // The filter signs every request made from wr, including the child resource that path()
        // builds below.
        wr.addFilter(filter);

        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        // The scope names the OpenSocial people API, which is the same host that
        // createOnlineAccount later calls with the resulting access token.
        queryParams.add("scope", "https://www-opensocial.googleusercontent.com/api/people/");

        ClientResponse clientResponse = wr.path("accounts/OAuthGetRequestToken").queryParams(queryParams).get(ClientResponse.class);

        // Any status other than 200 reaches the caller as 400, without the provider's body.
        if (clientResponse.getStatus() == 200) {
            Form responseParameters = clientResponse.getEntity(Form.class);
            String token = responseParameters.getFirst("oauth_token");
            String tokenSecret = responseParameters.getFirst("oauth_token_secret");

            ExternalToken externalToken = new ExternalToken();
            externalToken.setNetwork(getName());
            externalToken.setType(ExternalToken.Type.REQUEST_TOKEN);
            externalToken.setCreationDate(System.currentTimeMillis());
            externalToken.setToken(token);
            externalToken.setSecret(tokenSecret);
            // The request token and its secret are saved so that callback can find the token by
            // its value and sign the exchange with the secret.
            externalNetworkBean.createExternalToken(externalToken);

            try {
                // Token and callback are URL-encoded before they are joined, so reserved
                // characters stay inside their values; for example, a callback containing "a b&c"
                // is sent as "a+b%26c".
                URI location = new URI(new StringBuilder().append("https://www.google.com/accounts/OAuthAuthorizeToken?")
                        .append(OAuthParameters.TOKEN).append("=").append(URLEncoder.encode(token, "UTF-8"))
                        .append("&")
                        .append(OAuthParameters.CALLBACK).append("=").append(URLEncoder.encode(callback, "UTF-8")).toString());
                return Response.seeOther(location).build();
            } catch (UnsupportedEncodingException ex) {
                throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
            } catch (URISyntaxException ex) {
                throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
            }

        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    @Override
    public ExternalToken callback(String requestToken, String verifier) {
        // The lookup uses network name, type and token value. A null result means the token was
        // never issued here or was already exchanged, because a successful exchange deletes it
        // below.
        ExternalToken externalRequestToken = externalNetworkBean.findExternalToken(getName(), ExternalToken.Type.REQUEST_TOKEN, requestToken);
        if (externalRequestToken != null) {

            WebResource wr = client.resource("https://www.google.com");

            // This request is signed with the request token, its stored secret and the verifier,
            // which together show that the user approved access.
            OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1")
                    .consumerKey(consumerKey)
                    .version("1.0").token(externalRequestToken.getToken()).verifier(verifier);
            OAuthSecrets secrets = new OAuthSecrets().tokenSecret(externalRequestToken.getSecret())
                    .consumerSecret(consumerSecret);

            OAuthClientFilter filter = new OAuthClientFilter(
                    client.getProviders(), params, secrets);
            wr.addFilter(filter);

            // exchange request token for access token
            ClientResponse clientResponse = wr.path("accounts/OAuthGetAccessToken")
                    .get(ClientResponse.class);

            if (clientResponse.getStatus() == 200) {
                Form responseParameters = clientResponse.getEntity(Form.class);
                String accessToken = responseParameters.getFirst("oauth_token");
                String accessTokenSecret = responseParameters.getFirst("oauth_token_secret");

                // Deleting the request token makes it single-use: replaying the same callback then
                // fails the lookup above and answers 400.
                externalNetworkBean.removeExternalToken(externalRequestToken.getId());

                ExternalToken externalAccessToken = new ExternalToken();
                externalAccessToken.setNetwork(getName());
                externalAccessToken.setType(ExternalToken.Type.ACCESS_TOKEN);
                externalAccessToken.setCreationDate(System.currentTimeMillis());
                externalAccessToken.setToken(accessToken);
                externalAccessToken.setSecret(accessTokenSecret);
                
                // Returns the stored access token, whose token and secret createOnlineAccount
                // needs to sign profile requests.
                return externalNetworkBean.createExternalToken(externalAccessToken);
            } else {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }

        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    @Override
    public OnlineAccount createOnlineAccount(String appKey, ExternalToken accessToken) throws DaliCoreException {
        // Profile reads go to the OpenSocial host and are signed with the access token and its
        // secret rather than a request token.
        WebResource wr = client.resource("https://www-opensocial.googleusercontent.com");

        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1")
                .consumerKey(consumerKey).version("1.0").token(accessToken.getToken());
        OAuthSecrets secrets = new OAuthSecrets().tokenSecret(accessToken.getSecret())
                .consumerSecret(consumerSecret);

        OAuthClientFilter filter = new OAuthClientFilter(
                client.getProviders(), params, secrets);
        wr.addFilter(filter);

        ClientResponse clientResponse = wr.path("/api/people/@me/@self").accept(MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
        if (clientResponse.getStatus() == 200) {
            String json = clientResponse.getEntity(String.class);

            String id = "";
            String screenName = "";
            String firstName = "";
            String lastName = "";
            String pictureUrl = "";

            // A parse failure is logged. Fields read before the failure keep their values, and the
            // rest stay empty; without an id the call answers 400.
            try {
                // For example, if name has no familyName, then id, screenName and firstName keep
                // their values while lastName and pictureUrl stay empty.
                JSONObject jsonObject = new JSONObject(json);
                id = jsonObject.getJSONObject("entry").getString("id");
                screenName = jsonObject.getJSONObject("entry").getString("displayName");
                firstName = jsonObject.getJSONObject("entry").getJSONObject("name").getString("givenName");
                lastName = jsonObject.getJSONObject("entry").getJSONObject("name").getString("familyName");
                pictureUrl = jsonObject.getJSONObject("entry").getString("thumbnailUrl");
            } catch (JSONException ex) {
                Constants.LOGGER.log(Level.SEVERE, null, ex);
            }
            if (id.isEmpty()) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }

            // Accounts are matched on app key, network name and remote id, so the same remote user
            // under another app key gets a separate account.
            OnlineAccount onlineAccount = externalNetworkBean.findOnlineAccount(appKey, getName(), id);
            if (onlineAccount == null) {
                onlineAccount = new OnlineAccount();
                onlineAccount.setAppKey(appKey);
                onlineAccount.setCreationDate(System.currentTimeMillis());
                onlineAccount.setNetwork(getName());
                onlineAccount.setAccountId(id);
            }

            // A user is built only when none is linked, so profile changes on later logins do not
            // overwrite an existing user.
            if (onlineAccount.getUser() == null) {
                User user = new User();
                user.setScreenName(screenName);
                user.setFirstName(firstName);
                user.setLastName(lastName);
                user.setDepiction(pictureUrl);
                onlineAccount.setUser(user);
            }

            return onlineAccount;
        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }


    }

    /**
     * Streams are not read from this network; callers get a new, empty, modifiable list.
     */
    @Override
    public List<Stream> getStream(OnlineAccount account) {
        return new LinkedList<Stream>();
    }

    /**
     * Friends are not read either; the result is likewise a new empty list.
     */
    @Override
    public List<Friend> getFriends(OnlineAccount account) {
        return new LinkedList<Friend>();
    }


}
