/*
 * Links a Twitter account through the OAuth 1.0a three-step flow, then reads that account's
 * profile, home timeline and friends over signed REST calls. connect gets a request token, stores
 * it through externalNetworkBean and redirects the browser to Twitter's authenticate page.
 * callback finds that stored token by its value and trades it, together with the verifier, for an
 * access token; it then deletes the request token and stores the access token.
 * createOnlineAccount, getStream, getFriends and friendsById each sign their request with the
 * consumer secret and the access token's secret. getFriends passes friend ids to friendsById in
 * batches, and refusals from Twitter surface as WebApplicationException with status 400.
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
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.oauth.client.OAuthClientFilter;
import com.sun.jersey.oauth.signature.OAuthParameters;
import com.sun.jersey.oauth.signature.OAuthSecrets;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Uses the inherited client, consumerKey, consumerSecret and externalNetworkBean, and stamps every
 * token, account, stream and friend it creates with getName().
 */
public class TwitterExternalNetwork extends ExternalNetwork 
{
	/**
	 * One per network instance, as SimpleDateFormat is not thread-safe. The +0000 of created_at
	 * is read as the zone offset, so the time does not depend on the server's zone. Locale.US
	 * keeps English day and month names parseable on any JVM locale.
	 */
	private DateFormat dfStatus =
			new SimpleDateFormat("EE MMM dd HH:mm:ss Z yyyy", Locale.US);
	
	/**
	 * The name given here labels the tokens and accounts this network creates and is the key for
	 * looking them up again; the second constructor lets a caller choose a name other than
	 * "twitter".
	 */
	public TwitterExternalNetwork(String consumerKey, String consumerSecret) 
	{
		super(consumerKey, consumerSecret, "twitter");
	}

	public TwitterExternalNetwork(String consumerKey, String consumerSecret, String name) 
	{
		super(consumerKey, consumerSecret, name);
	}	
	
	@Override
	public Response connect(String callback)
	{
		// This step is signed with the consumer key and secret only. No token exists before the
		// request token is issued. The callback goes along as a signed OAuth parameter.
		OAuthParameters params = new OAuthParameters()
				.signatureMethod("HMAC-SHA1")
				.consumerKey(consumerKey)
				.version("1.0")
				.callback(callback);
		OAuthSecrets secrets = new OAuthSecrets().consumerSecret(consumerSecret);

		OAuthClientFilter filter = new OAuthClientFilter(
				client.getProviders(), params, secrets);

		// The OAuth filter is attached only to this WebResource, so only requests made through wr
		// are signed. Each method builds its own resource, so filters never pile up across calls.
		WebResource wr = client.resource("https://api.twitter.com");
		wr.addFilter(filter);

		ClientResponse clientResponse = wr.path("oauth/request_token")
				.post(ClientResponse.class);

		if (clientResponse.getStatus() == 200)
		{
			//In a follow-up step the application will retrieve a temporary
			//credential from the Twitter server. This identifies the client
			//and the callback that the Twitter server uses to pass control
			//back to it once the resource owner (Twitter user) has
			//authenticated the client.
			Form responseParameters = clientResponse.getEntity(Form.class);

			// The body is form-encoded, carrying oauth_token and oauth_token_secret; getFirst
			// yields null when a key is absent.
			String token = responseParameters.getFirst(
					"oauth_token");
			String tokenSecret = responseParameters.getFirst(
					"oauth_token_secret");

			ExternalToken externalToken = new ExternalToken();
			externalToken.setNetwork(getName());
			externalToken.setType(ExternalToken.Type.REQUEST_TOKEN);
			externalToken.setCreationDate(System.currentTimeMillis());
			externalToken.setToken(token);
			externalToken.setSecret(tokenSecret);

			// Storing the request token lets callback find it again by value and recover its
			// secret, which it needs to sign the access-token request; without this record
			// callback answers 400.
			externalNetworkBean.createExternalToken(externalToken);

			try 
			{
				// Both values are URL-encoded because a callback URL carries characters such as ?,
				// & and =, which would otherwise split the query. The response is 303 See Other,
				// so the browser follows it with a GET.
				return Response.seeOther(new URI(
					  "https://api.twitter.com/oauth/authenticate?"
					+ "oauth_token" + "=" + URLEncoder.encode(token, "UTF-8") + "&"
					+ "oauth_callback" + "=" 
					+ URLEncoder.encode(callback, "UTF-8"))).build();
			}
			catch (UnsupportedEncodingException ex) 
			{
				throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
			} 
			catch (URISyntaxException ex) 
			{
				throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
			}
		}
		else
		{
			Constants.LOGGER.log(Level.INFO, 
					"Twitter did not allow us to connect, statuscode = {0}", 
					clientResponse.getStatus());
			// The caller only ever sees 400; Twitter's actual status is kept in the INFO log.
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
	}
	
	@Override
	public ExternalToken callback(String requestToken, String verifier)
	{
		// requestToken is the oauth_token value Twitter passes back to the callback URL. A token
		// that connect never stored, or that an earlier successful callback already removed,
		// yields null and therefore 400.
		ExternalToken externalRequestToken = externalNetworkBean.findExternalToken(
				getName(), ExternalToken.Type.REQUEST_TOKEN, requestToken);
		if (externalRequestToken != null)
		{
			WebResource wr = client.resource("https://api.twitter.com");

			// This exchange is signed with the request token and its secret, and the verifier
			// shows that the user approved the application.
			OAuthParameters params = new OAuthParameters()
					.signatureMethod("HMAC-SHA1")
					.consumerKey(consumerKey)
					.version("1.0")
					.token(externalRequestToken.getToken())
					.verifier(verifier);

			OAuthSecrets secrets = new OAuthSecrets()
					.tokenSecret(externalRequestToken.getSecret())
					.consumerSecret(consumerSecret);

			OAuthClientFilter filter = new OAuthClientFilter(
					client.getProviders(), params, secrets);
			wr.addFilter(filter);

			ClientResponse clientResponse = wr.path("oauth/access_token")
					.get(ClientResponse.class);

			if (clientResponse.getStatus() == 200)
			{
				//At this stage the application has an access token from
				//the Twitter server which it can use to access protected
				//resources of the resource owner.
				Form responseParameters = clientResponse.getEntity(Form.class);

				String accessToken = responseParameters.getFirst(
						"oauth_token");
				String accessTokenSecret = responseParameters.getFirst(
						"oauth_token_secret");

				// The request token is removed only after a 200, so a failed exchange leaves it
				// stored. After a successful one, a second callback with the same token gets 400.
				externalNetworkBean.removeExternalToken(externalRequestToken.getId());

				ExternalToken externalAccessToken = new ExternalToken();
				externalAccessToken.setNetwork(getName());
				externalAccessToken.setType(ExternalToken.Type.ACCESS_TOKEN);
				externalAccessToken.setCreationDate(System.currentTimeMillis());
				externalAccessToken.setToken(accessToken);
				externalAccessToken.setSecret(accessTokenSecret);

				// The stored access token is returned; createOnlineAccount takes it in this form.
				return externalNetworkBean.createExternalToken(externalAccessToken);
			}
			else
			{
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
		}
		else
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
	}

	@Override
	public OnlineAccount createOnlineAccount(String appKey,
			ExternalToken accessToken) throws DaliCoreException {
		WebResource wr = client.resource("https://api.twitter.com");

		OAuthParameters params = new OAuthParameters()
				.signatureMethod("HMAC-SHA1")
				.consumerKey(consumerKey)
				.version("1.0")
				.token(accessToken.getToken());

		OAuthSecrets secrets = new OAuthSecrets()
				.tokenSecret(accessToken.getSecret())
				.consumerSecret(consumerSecret);

		OAuthClientFilter filter = new OAuthClientFilter(
				client.getProviders(), params, secrets);
		wr.addFilter(filter);

		// verify_credentials answers with the profile of the user who owns the access token.
		ClientResponse clientResponse = wr.path(
				"1/account/verify_credentials.json")
				.get(ClientResponse.class);

		if (clientResponse.getStatus() == 200)
		{
			String credentials = clientResponse.getEntity(String.class);
			
			String id = "";
			String screenName = "";
			String userName = "";
			String pictureUrl = "";
			
			try 
			{
				// If any field is missing or the body is not JSON, the values parsed so far stay
				// and the rest keep their empty defaults. Without an id the call answers 400.
				JSONObject jsonCredentials = new JSONObject(credentials); 
				// getString returns a numeric id in text form, so 12345 becomes "12345".
				id = jsonCredentials.getString("id");  
				screenName = jsonCredentials.getString("screen_name"); 
				userName = jsonCredentials.getString("name");
				pictureUrl = jsonCredentials.getString("profile_image_url");
			} 
			catch (JSONException ex) 
			{
				Constants.LOGGER.log(Level.SEVERE, null, ex);
			}
			if (id.isEmpty())
			{
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}
			 
			// The lookup key is appKey, network name and remote id, so linking the same Twitter
			// user again under the same appKey reuses the existing account instead of building a
			// second one.
			OnlineAccount onlineAccount = externalNetworkBean.findOnlineAccount(
					appKey, getName(), id);
			
			if (onlineAccount == null)
			{
				onlineAccount = new OnlineAccount();
				onlineAccount.setAppKey(appKey);
				onlineAccount.setCreationDate(System.currentTimeMillis());
				onlineAccount.setNetwork(getName());
				onlineAccount.setAccountId(id);		
			}
			
			// A User is built only when the account has none. An existing user's names and picture
			// therefore stay as they were even if the Twitter profile has changed.
			if (onlineAccount.getUser() == null)
			{
				User user = new User();
				user.setScreenName(screenName);
				user.setFirstName(userName);
				user.setDepiction(pictureUrl);
				
				onlineAccount.setUser(user);				
			}

			// Neither a new account nor a new User is saved in this method; the object is only
			// returned.
			return onlineAccount;
		}
		else
		{
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
	}

	@Override
	public List<Stream> getStream(OnlineAccount account) 
	{
		WebResource wr = client.resource("https://api.twitter.com");

		OAuthParameters params = new OAuthParameters()
				.signatureMethod("HMAC-SHA1")
				.consumerKey(consumerKey)
				.version("1.0")
				.token(account.getAccessToken().getToken());

		OAuthSecrets secrets = new OAuthSecrets()
				.tokenSecret(account.getAccessToken().getSecret())
				.consumerSecret(consumerSecret);

		OAuthClientFilter filter = new OAuthClientFilter(
				client.getProviders(), params, secrets);

		wr.addFilter(new LoggingFilter());
		wr.addFilter(filter);

		ClientResponse clientResponse = wr.path(
				"1/statuses/home_timeline.json")
				.queryParam("include_rts", "false")
				.get(ClientResponse.class);
		
		if (clientResponse.getStatus() == 200)
		{
			String statuses = clientResponse.getEntity(String.class);
			Constants.LOGGER.log(Level.FINER, "Twitter statuses: {0}", statuses);
			List<Stream> streams = new LinkedList<Stream>();
			// A JSONException on any status ends the loop, but streams built before it are still
			// returned. If the third status lacks "text", the first two come back.
			try 
			{
				JSONArray jsonStatuses = new JSONArray(statuses);
				for (int i=0; i < jsonStatuses.length(); i++)
				{
					JSONObject jsonStatus = jsonStatuses.getJSONObject(i); 
					Stream stream = new Stream();
					stream.setNetwork(getName());
					// Each stream gets a fresh random uid while Twitter's id goes into remoteId.
					// Fetching the same timeline twice therefore gives new uids with the same
					// remoteIds.
					stream.setUid(UUID.randomUUID().toString());
					stream.setRemoteId(jsonStatus.getString("id"));
					stream.setContent(jsonStatus.getString("text"));
					try
					{
						String createdAt = jsonStatus.getString("created_at");
						// created_at reads as weekday, month, day, time, numeric offset and year,
						// which is the layout dfStatus is built for.
						stream.setCreationDate(dfStatus.parse(createdAt).getTime());
					}
					catch (ParseException ex)
					{
						Constants.LOGGER.log(Level.WARNING, null, ex);
						// An unparseable date falls back to the fetch time rather than dropping
						// the status.
						stream.setCreationDate(System.currentTimeMillis());
					}
					// When "user" is absent the stream has no author; optLong turns a missing user
					// id into remoteId "0".
					JSONObject user = jsonStatus.optJSONObject("user");
					if (user != null)
					{
						Actor actor = new Actor();
						actor.setUid(UUID.randomUUID().toString());
						// The author's screenName comes from "name", whereas friendsById takes
						// screenName from "screen_name" and puts "name" into firstName.
						actor.setRemoteId(String.valueOf(user.optLong("id")));
						actor.setScreenName(user.optString("name"));
						actor.setDepiction(user.optString("profile_image_url"));
						stream.setAuthor(actor);
					}
					streams.add(stream);
				}				
			} 
			catch (JSONException ex) 
			{
				Constants.LOGGER.log(Level.SEVERE, null, ex);
			}
			
			return streams;
		}
		else
		{
			Constants.LOGGER.log(Level.FINER, "Twitter response not 200: {0}", 
					clientResponse.getEntity(String.class));
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
	}

	@Override
	public List<Friend> getFriends(OnlineAccount account) 
	{
		WebResource wr = client.resource("https://api.twitter.com");

		OAuthParameters params = new OAuthParameters()
				.signatureMethod("HMAC-SHA1")
				.consumerKey(consumerKey)
				.version("1.0")
				.token(account.getAccessToken().getToken());

		OAuthSecrets secrets = new OAuthSecrets()
				.tokenSecret(account.getAccessToken().getSecret())
				.consumerSecret(consumerSecret);

		OAuthClientFilter filter = new OAuthClientFilter(
				client.getProviders(), params, secrets);

		wr.addFilter(new LoggingFilter());
		wr.addFilter(filter);

		ClientResponse clientResponse = wr.path(
				"1/friends/ids.json")
				.queryParam("cursor", "-1")
				.queryParam("user_id", account.getAccountId())
				.get(ClientResponse.class);
		
		if (clientResponse.getStatus() == 200)
		{
			String twitterFriends = clientResponse.getEntity(String.class);
			Constants.LOGGER.log(Level.FINER, "Twitter friendIds: {0}", twitterFriends);
			List<Friend> friends = new LinkedList<Friend>();
			try 
			{
				JSONObject jsonFriends = new JSONObject(twitterFriends);
				JSONArray jsonFriendIds = jsonFriends.optJSONArray("ids");
				List<Long> friendIds = new LinkedList<Long>();
				// users are looked up in batches of 100 ids
				for (int i = 0; i < jsonFriendIds.length(); i++) 
				{
					friendIds.add(jsonFriendIds.getLong(i));
					if (friendIds.size() == 100)
					{
						// A non-200 from friendsById throws out of this method, and friends
						// gathered from earlier batches are lost with it.
						friends.addAll(friendsById(friendIds, account));
						// The list can be cleared and reused because friendsById has already
						// turned it into a string before it returns.
						friendIds.clear();
					}
				}	
				// Sends whatever is left after the full batches. With 250 ids the loop sends two
				// batches of 100 and this sends 50; with exactly 200 the list is empty and no
				// lookup is made.
				if (friendIds.size() > 0)
				{
					friends.addAll(friendsById(friendIds, account));
				}
			} 
			catch (JSONException ex) 
			{
				Constants.LOGGER.log(Level.SEVERE, null, ex);
			}
			
			return friends;
		}
		else
		{
			Constants.LOGGER.log(Level.FINER, "Twitter response not 200: {0}", 
					clientResponse.getEntity(String.class));
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
	}
	
	/**
	 * Turns at most 100 ids per call into profiles through users/lookup, posting them as one
	 * comma-separated user_id field.
	 */
	private List<Friend> friendsById(List<Long> friendIds,
			OnlineAccount account)
	{
		WebResource wr = client.resource("https://api.twitter.com");

		OAuthParameters params = new OAuthParameters()
				.signatureMethod("HMAC-SHA1")
				.consumerKey(consumerKey)
				.version("1.0")
				.token(account.getAccessToken().getToken());

		OAuthSecrets secrets = new OAuthSecrets()
				.tokenSecret(account.getAccessToken().getSecret())
				.consumerSecret(consumerSecret);

		OAuthClientFilter filter = new OAuthClientFilter(
				client.getProviders(), params, secrets);
		
		// Joins the ids with commas and no spaces, so [12, 34, 56] becomes "12,34,56".
		StringBuilder sbFriendIds = new StringBuilder();
		for (Long friendId : friendIds)
		{
			if (sbFriendIds.length() > 0)
				sbFriendIds.append(",");
			sbFriendIds.append(friendId);
		}

		MultivaluedMap<String, String> postParams = new MultivaluedMapImpl();
		postParams.add("user_id", sbFriendIds.toString());
		
		wr.addFilter(new LoggingFilter());
		wr.addFilter(filter);

		// Setting the form-urlencoded type makes the map go out as a form body rather than as JSON
		// or query parameters.
		ClientResponse clientResponse = wr.path(
				"1/users/lookup.json")
				.type(MediaType.APPLICATION_FORM_URLENCODED_TYPE)
				.post(ClientResponse.class, postParams);
		
		if (clientResponse.getStatus() == 200)
		{
			String twitterFriends = clientResponse.getEntity(String.class);
			Constants.LOGGER.log(Level.FINER, "Twitter friends: {0}", twitterFriends);
			List<Friend> friends = new LinkedList<Friend>();
			try 
			{
				JSONArray jsonFriends = new JSONArray(twitterFriends);
				for (int i=0; i < jsonFriends.length(); i++)
				{
					JSONObject jsonFriend = jsonFriends.getJSONObject(i); 
					Friend friend = new Friend();
					friend.setNetwork(getName());
					friend.setUid(UUID.randomUUID().toString());
					// optLong and optString return 0 and "" for missing fields instead of
					// throwing. Only an array entry that is not an object, or a body that is not a
					// JSON array, raises JSONException; that stops the loop, and the friends built
					// so far are returned.
					friend.setRemoteId(String.valueOf(jsonFriend.optLong("id")));
					friend.setScreenName(jsonFriend.optString("screen_name"));
					friend.setFirstName(jsonFriend.optString("name"));
					friend.setDepiction(jsonFriend.optString("profile_image_url"));
					friends.add(friend);
				}				
			} 
			catch (JSONException ex) 
			{
				Constants.LOGGER.log(Level.SEVERE, null, ex);
			}
			return friends;			
		}
		else
		{
			Constants.LOGGER.log(Level.FINER, "Twitter response not 200: {0}", 
					clientResponse.getEntity(String.class));
			// A non-200 here throws straight through getFriends and fails the whole friends
			// request.
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
	}
}
