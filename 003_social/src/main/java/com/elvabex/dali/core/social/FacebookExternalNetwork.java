/*
 * Links an account to Facebook through its OAuth 2 flow and reads the profile, news feed and
 * friends from the Graph API. connect sends the browser to the login dialog with the consumer key,
 * a fixed scope and the callback as redirect URI. callback swaps the returned code for an access
 * token and saves it through externalNetworkBean. createOnlineAccount uses that token to read /me
 * and returns a found or new OnlineAccount with an unsaved User, which registerOnlineAccount in
 * ExternalNetwork then persists. getStream and getFriends read me/home and me/friends with the
 * account's stored token and map each JSON entry to a Stream or a Friend.
 */
package com.elvabex.dali.core.social;

import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.social.entity.Actor;
import com.elvabex.dali.core.social.entity.ExternalToken;
import com.elvabex.dali.core.social.entity.Friend;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.entity.Stream;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Dali Link Facebook functionality.
 */
public class FacebookExternalNetwork extends ExternalNetwork {

    /**
     * Parses created_time values such as 2012-05-01T10:00:00+0000, the offset read as the zone
     * offset. SimpleDateFormat is not thread-safe, so each network instance has its own.
     */
    private DateFormat dfStatus = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Creates a new FacebookExternalNetwork using the consumer key and
     * consumer secret defined by the parameters.
     *
     * @param consumerKey the facebook application key
     * @param consumerSecret the facebook application secret
     */
    public FacebookExternalNetwork(String consumerKey, String consumerSecret) {
        // facebook is the network name stored on tokens, accounts, streams and friends. It is also
        // the last segment of the callback path built by ExternalNetwork.connect.
        super(consumerKey, consumerSecret, "facebook");
    }

    /**
     * Creates a new FacebookExternalNetwork using the consumer key and
     * consumer secret defined by the parameters.
     *
     * @param consumerKey
     * @param consumerSecret
     * @param name network name.
     */
    public FacebookExternalNetwork(String consumerKey, String consumerSecret, String name) {
        // A null or blank name falls back to the full class name in ExternalNetwork.
        super(consumerKey, consumerSecret, name);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public Response connect(String callback) {
        try {
            // Both the consumer key and the callback are URL-encoded, so a callback containing ?
            // or & reaches the dialog as a single redirect_uri value. The scope list is fixed.
            return Response.seeOther(new URI("https://www.facebook.com/dialog/oauth?"
                    + "client_id" + "=" + URLEncoder.encode(consumerKey, "UTF-8")
                    + "&scope=publish_stream,email,read_stream"
                    + "&redirect_uri" + "=" + URLEncoder.encode(callback, "UTF-8"))).build();
        } catch (UnsupportedEncodingException ex) {
            // Encoding and URI errors become 500, since they arise on this side rather than from
            // the user's answer.
            throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
        } catch (URISyntaxException ex) {
            throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public ExternalToken callback(String token, String verifier) {
        // token is the code sent back to the callback, and verifier is sent as redirect_uri.
        WebResource wr = client.resource("https://graph.facebook.com");
        String encodedVerifier = verifier;
        try {
            // If encoding fails, the raw verifier is kept, because encodedVerifier starts out as
            // it.
            encodedVerifier = URLEncoder.encode(verifier, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Constants.LOGGER.log(Level.SEVERE, null, ex);
        }
        ClientResponse clientResponse = wr.path("oauth/access_token")
                .queryParam("client_id", consumerKey)
                .queryParam("client_secret", consumerSecret)
                .queryParam("code", token)
                .queryParam("redirect_uri", encodedVerifier)
                .get(ClientResponse.class);
        // Every non-200 answer becomes 400, whatever status came back.
        if (clientResponse.getStatus() == 200) {
            String response = clientResponse.getEntity(String.class);
            String accessToken;
            // The body is form-encoded, and 13 is the length of "access_token=". For example,
            // access_token=abc&expires=5183999 gives abc. Without expires, everything after the
            // prefix is taken; a body without the prefix gives no token and so 400.
            if (!response.contains("access_token=")) {
                accessToken = null;
            } else if (response.indexOf("expires") > 0) {
                accessToken = response.substring(response.indexOf("access_token=") + 13, response.indexOf("&expires="));
            } else {
                accessToken = response.substring(response.indexOf("access_token=") + 13);
            }
            if (accessToken != null) {
                // Only the token is set; this exchange returns no token secret, so the secret is
                // left unset.
                ExternalToken externalAccessToken = new ExternalToken();
                externalAccessToken.setNetwork(getName());
                externalAccessToken.setType(ExternalToken.Type.ACCESS_TOKEN);
                externalAccessToken.setCreationDate(System.currentTimeMillis());
                externalAccessToken.setToken(accessToken);
                return externalNetworkBean.createExternalToken(externalAccessToken);
            } else {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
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
        WebResource wr = client.resource("https://graph.facebook.com");
        // The fields parameter limits /me to the values read below.
        ClientResponse clientResponse = wr.path("me").queryParam("access_token", accessToken.getToken()).queryParam("fields", "id,first_name,last_name,picture,email").get(ClientResponse.class);
        if (clientResponse.getStatus() == 200) {
            String me = clientResponse.getEntity(String.class);
            // These start as null, so a body that fails to parse leaves every one null and ends in
            // the id check.
            String id = null;
            String firstName = null;
            String lastName = null;
            String pictureUrl = null;
            String email = null;
            // getString throws on a missing field and the remaining fields are skipped; the e-mail
            // is optional and stays null when missing. Without an id the call answers 400.
            try {
                JSONObject jsonObject = new JSONObject(me);
                id = jsonObject.getString("id");
                firstName = jsonObject.getString("first_name");
                lastName = jsonObject.getString("last_name");
                email = jsonObject.optString("email", null);
                // The picture comes either as an object, where {"picture":{"data":{"url":"u"}}}
                // gives u, or as a plain string, where {"picture":"u"} gives u. With no picture at
                // all, optString gives an empty string. An object without data leaves the URL
                // null.
                JSONObject jsonPicture = jsonObject.optJSONObject("picture");
                if (jsonPicture != null) {
                    JSONObject jsonPictureData = jsonPicture.optJSONObject("data");
                    if (jsonPictureData != null) {
                        pictureUrl = jsonPictureData.optString("url");
                    }
                } else {
                    pictureUrl = jsonObject.optString("picture");
                }
            } catch (JSONException ex) {
                Constants.LOGGER.log(Level.SEVERE, null, ex);
            }
            if (id == null || id.isEmpty()) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
            // An account already linked under this app key, network name and Facebook id is
            // reused, keeping its user and access token.
            OnlineAccount onlineAccount = externalNetworkBean.findOnlineAccount(appKey, this.getName(), id);
            if (onlineAccount == null) {
                onlineAccount = new OnlineAccount();
                onlineAccount.setAppKey(appKey);
                onlineAccount.setCreationDate(System.currentTimeMillis());
                onlineAccount.setNetwork(this.getName());
                onlineAccount.setAccountId(id);
            }
            // A User is built only when the account has none. Its names are set before
            // getDisplayName is read for the screen name.
            if (onlineAccount.getUser() == null) {
                User user = new User();
                user.setEmail(email);
                user.setFirstName(firstName);
                user.setLastName(lastName);
                user.setScreenName(user.getDisplayName());
                user.setDepiction(pictureUrl);
                onlineAccount.setUser(user);
            }
            // Nothing is saved here; registerOnlineAccount creates the user if needed and saves
            // the account.
            return onlineAccount;
        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public List<Stream> getStream(OnlineAccount account) {
        WebResource wr = client.resource("https://graph.facebook.com");
        // The account must carry an access token; a null token throws NullPointerException before
        // any request is sent.
        ClientResponse clientResponse = wr.path("me/home").queryParam("access_token", account.getAccessToken().getToken()).get(ClientResponse.class);
        if (clientResponse.getStatus() == 200) {
            String home = clientResponse.getEntity(String.class);
            Constants.LOGGER.log(Level.FINER, "Facebook News: {0}", home);
            List<Stream> streams = new LinkedList<Stream>();
            try {
                JSONObject jsonHome = new JSONObject(home);
                // A body without data throws here, so an empty list is returned.
                JSONArray jsonData = jsonHome.getJSONArray("data");
                for (int i = 0; i < jsonData.length(); i++) {
                    JSONObject jsonStream = jsonData.getJSONObject(i);
                    // Only entries whose type is status become streams. A missing type or id
                    // throws JSONException, which is caught outside the loop, so the items
                    // gathered up to that entry are returned and the rest are dropped.
                    if ("status".equals(jsonStream.getString("type"))) {
                        Stream stream = new Stream();
                        stream.setNetwork(getName());
                        // A fresh UUID is made on every call, so the same post gets a new uid each
                        // time; remoteId holds the Facebook id.
                        stream.setUid(UUID.randomUUID().toString());
                        stream.setRemoteId(jsonStream.getString("id"));
                        stream.setContent(jsonStream.optString("message"));
                        try {
                            String createdTime = jsonStream.getString("created_time");
                            // An unparseable date falls back to the current time. A missing
                            // created_time instead throws JSONException and ends the loop, as a
                            // missing id does.
                            stream.setCreationDate(dfStatus.parse(createdTime).getTime());
                        } catch (ParseException ex) {
                            Constants.LOGGER.log(Level.SEVERE, null, ex);
                            stream.setCreationDate(System.currentTimeMillis());
                        }
                        // Entries without a from object get no author.
                        JSONObject from = jsonStream.optJSONObject("from");
                        if (from != null) {
                            Actor actor = new Actor();
                            actor.setUid(UUID.randomUUID().toString());
                            actor.setRemoteId(from.optString("id"));
                            actor.setScreenName(from.optString("name"));
                            // The depiction is built from the author's id instead of being read
                            // from the entry.
                            actor.setDepiction("https://graph.facebook.com/" + from.optString("id") + "/picture");
                            stream.setAuthor(actor);
                        }
                        streams.add(stream);
                    }
                }
            } catch (JSONException ex) {
                Constants.LOGGER.log(Level.SEVERE, null, ex);
            }
            return streams;
        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public List<Friend> getFriends(OnlineAccount account) {
        WebResource wr = client.resource("https://graph.facebook.com");
        // The account must carry an access token, and fields limits each friend to the values
        // mapped below.
        ClientResponse clientResponse = wr.path("me/friends").queryParam("access_token", account.getAccessToken().getToken()).queryParam("fields", "id,first_name,last_name,picture,username").get(ClientResponse.class);
        if (clientResponse.getStatus() == 200) {
            String meFriends = clientResponse.getEntity(String.class);
            Constants.LOGGER.log(Level.FINER, "Facebook Friends: {0}", meFriends);
            List<Friend> friends = new LinkedList<Friend>();
            try {
                JSONObject jsonMeFriends = new JSONObject(meFriends);
                JSONArray jsonData = jsonMeFriends.getJSONArray("data");
                for (int i = 0; i < jsonData.length(); i++) {
                    JSONObject jsonUser = jsonData.getJSONObject(i);
                    // Every field is read with optString, so a missing one becomes an empty string
                    // rather than ending the loop. An entry that is not an object ends the loop,
                    // returning the friends gathered so far, and a body without data gives an
                    // empty list.
                    Friend friend = new Friend();
                    friend.setNetwork(getName());
                    friend.setUid(UUID.randomUUID().toString());
                    friend.setRemoteId(jsonUser.optString("id"));
                    friend.setScreenName(jsonUser.optString("username"));
                    friend.setFirstName(jsonUser.optString("first_name"));
                    friend.setLastName(jsonUser.optString("last_name"));
                    // Picture handling matches createOnlineAccount: either an object with data.url
                    // or a plain string. An object without data leaves the depiction unset.
                    JSONObject jsonPicture = jsonUser.optJSONObject("picture");
                    if (jsonPicture != null) {
                        JSONObject jsonPictureData = jsonPicture.optJSONObject("data");
                        if (jsonPictureData != null) {
                            friend.setDepiction(jsonPictureData.optString("url"));
                        }
                    } else {
                        friend.setDepiction(jsonUser.optString("picture"));
                    }
                    friends.add(friend);
                }
            } catch (JSONException ex) {
                Constants.LOGGER.log(Level.SEVERE, null, ex);
            }
            return friends;
        } else {
            // The body is logged at INFO before the 400, so the remote reason can be seen.
            Constants.LOGGER.log(Level.INFO, "Facebook response not 200: {0}", clientResponse.getEntity(String.class));
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }
}
