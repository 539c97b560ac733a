/*
 * Connects an application to a remote dali service through three-legged OAuth 1.0, with requests
 * signed by HMAC-SHA1. connect posts a signed request to requestToken, saves the returned request
 * token and secret through externalNetworkBean, and redirects the browser to the service's
 * authenticate page. The service then returns to the callback URL. callback finds that saved
 * request token by network name and token, exchanges it together with the verifier at accessToken,
 * deletes it and saves the access token. So callback only succeeds after connect has stored the
 * matching request token under the same network name.
 */
package com.elvabex.dali.core.social;

import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.social.entity.ExternalToken;
import com.elvabex.dali.core.social.entity.Friend;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.entity.Stream;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.oauth.client.OAuthClientFilter;
import com.sun.jersey.oauth.signature.OAuthParameters;
import com.sun.jersey.oauth.signature.OAuthSecrets;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class DaliCoreExternalNetwork extends ExternalNetwork {

    /**
     * Base URL of the service. requestToken and accessToken are appended to it as paths, and the
     * authenticate redirect is appended by plain string concatenation.
     */
    private String hostname;

    /**
     * Create a new dalicore external network instance.
     *
     * @param hostname dali service host URL.
     * @param consumerKey api consumer key.
     * @param consumerSecret api consumer secret.
     */
    public DaliCoreExternalNetwork(final String hostname, final String consumerKey, final String consumerSecret) {
        // The name dalicore keys the tokens this class stores and looks up.
        // ExternalNetwork.connect also puts it at the end of the callback path, as in
        // dalicoresocial/callback/dalicore.
        super(consumerKey, consumerSecret, "dalicore");
        this.hostname = hostname;
    }

    /**
     * Create a new dalicore external network instance.
     *
     * @param hostname dali service host URL.
     * @param consumerKey api consumer key.
     * @param consumerSecret api consumer secret.
     * @param name api name.
     */
    public DaliCoreExternalNetwork(final String hostname, final String consumerKey, final String consumerSecret,
            final String name) {
        // A null or blank name falls back to the full class name in the superclass constructor.
        super(consumerKey, consumerSecret, name);
        this.hostname = hostname;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Response connect(String callback) {
        // The callback travels as the oauth_callback parameter of the request token call, so the
        // service knows where to send the user back.
        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1")
                .consumerKey(consumerKey)
                .version("1.0")
                .callback(callback);
        OAuthSecrets secrets = new OAuthSecrets().consumerSecret(consumerSecret);
        // The filter signs each request made through the resource it is added to. It goes on a
        // resource created in this call rather than on the shared static client, so its parameters
        // stay with this request.
        OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(),
                params,
                secrets);
        WebResource wr = client.resource(hostname);
        wr.addFilter(filter);
        ClientResponse clientResponse = wr.path("requestToken")
                .post(ClientResponse.class);
        if (clientResponse.getStatus() == 200) {
            // The body is read as a form; for example, oauth_token=t&oauth_token_secret=s gives
            // token t and secret s.
            Form responseParameters = clientResponse.getEntity(Form.class);
            String token = responseParameters.getFirst("oauth_token");
            String tokenSecret = responseParameters.getFirst("oauth_token_secret");
            ExternalToken externalToken = new ExternalToken();
            externalToken.setNetwork(getName());
            externalToken.setType(ExternalToken.Type.REQUEST_TOKEN);
            externalToken.setCreationDate(System.currentTimeMillis());
            externalToken.setToken(token);
            externalToken.setSecret(tokenSecret);
            // The request token is saved before the redirect so that callback can later find its
            // secret by network name and token.
            externalNetworkBean.createExternalToken(externalToken);

            try {
                // For a token t, the browser gets a 303 to the hostname followed by
                // /oauth/authenticate?oauth_token=t. URLEncoder turns a space in the token into +.
                return Response.seeOther(new URI(hostname
                        + "/oauth/authenticate?"
                        + "oauth_token" + "=" + URLEncoder.encode(token, "UTF-8"))).build();
            } catch (UnsupportedEncodingException ex) {
                throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
            } catch (URISyntaxException ex) {
                throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
            }
        } else {
            // Any other status, such as a 401 from the service, is passed on as the status of the
            // thrown exception.
            throw new WebApplicationException(clientResponse.getStatus());
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public ExternalToken callback(String requestToken, String verifier) {
        // Only a request token stored by connect under this network's name is accepted; an unknown
        // token gives 400.
        ExternalToken externalRequestToken = externalNetworkBean.findExternalToken(getName(),
                ExternalToken.Type.REQUEST_TOKEN,
                requestToken);
        if (externalRequestToken != null) {
            WebResource wr = client.resource(hostname);
            OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1")
                    .consumerKey(consumerKey)
                    .version("1.0")
                    .token(externalRequestToken.getToken())
                    .verifier(verifier);
            // Both the request token secret and the consumer secret go into the signature key of
            // the access token request.
            OAuthSecrets secrets = new OAuthSecrets().tokenSecret(externalRequestToken.getSecret()).consumerSecret(consumerSecret);
            OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(),
                    params,
                    secrets);
            wr.addFilter(filter);
            ClientResponse clientResponse = wr.path("accessToken").post(ClientResponse.class);
            if (clientResponse.getStatus() == 200) {
                Form responseParameters = clientResponse.getEntity(Form.class);
                String accessToken = responseParameters.getFirst("oauth_token");
                String accessTokenSecret = responseParameters.getFirst("oauth_token_secret");
                // The request token is removed only after a 200 answer, so a failed exchange
                // leaves it stored.
                externalNetworkBean.removeExternalToken(externalRequestToken.getId());
                ExternalToken externalAccessToken = new ExternalToken();
                externalAccessToken.setNetwork(getName());
                externalAccessToken.setType(ExternalToken.Type.ACCESS_TOKEN);
                externalAccessToken.setCreationDate(System.currentTimeMillis());
                externalAccessToken.setToken(accessToken);
                externalAccessToken.setSecret(accessTokenSecret);
                // Callers get back the saved entity returned by the bean, not the local object.
                return externalNetworkBean.createExternalToken(externalAccessToken);
            } else {
                throw new WebApplicationException(clientResponse.getStatus());
            }
        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public OnlineAccount createOnlineAccount(String appKey, ExternalToken accessToken) throws DaliCoreException {
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Not yet implemented.").build());
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public List<Stream> getStream(OnlineAccount account) {
        return new LinkedList<Stream>();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public List<Friend> getFriends(OnlineAccount account) {
        return new LinkedList<Friend>();
    }
}
