/*
 * Links a user's Google account through the OAuth 2.0 authorization-code flow, then reads their
 * Google+ profile and public activities. connect only builds the redirect to the consent page.
 * callback posts the returned code with the client credentials to the token endpoint and stores
 * the access token. createOnlineAccount and getStream then pass that token as an access_token
 * query parameter instead of signing requests. The inherited client, consumer key, consumer secret
 * and externalNetworkBean are shared across these steps, and the redirect URI given to callback
 * must match the one connect sent. Friends are not fetched.
 */
package com.elvabex.dali.core.social;

import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.social.entity.Actor;
import com.elvabex.dali.core.social.entity.ExternalToken;
import com.elvabex.dali.core.social.entity.Friend;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.entity.Stream;
import com.elvabex.dali.core.social.util.DateParser;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GooglePlusExternalNetwork extends ExternalNetwork {

	public GooglePlusExternalNetwork(String consumerKey, String consumerSecret) {
		super(consumerKey, consumerSecret, "googleplus");
	}

	public GooglePlusExternalNetwork(String consumerKey, String consumerSecret, String name) {
		super(consumerKey, consumerSecret, name);
	}

	@Override
	public Response connect(String callback) {
		try {
			// The two scopes are joined by a space and encoded as one value, so the space becomes
			// "+"; the consumer key serves as client_id.
			String url = "https://accounts.google.com/o/oauth2/auth?client_id=" + URLEncoder.encode(consumerKey, "UTF-8")
					+ "&scope=" + URLEncoder.encode("https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email", "UTF-8") + "&response_type=code"
					+ "&redirect_uri=" + URLEncoder.encode(callback, "UTF-8");
			URI location = new URI(url);
			return Response.seeOther(location).build();
		} catch (UnsupportedEncodingException ex) {
			throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
		} catch (URISyntaxException ex) {
			throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
		}
	}

	@Override
	public ExternalToken callback(String code, String verifier) {
		WebResource wr = client.resource("https://accounts.google.com");

		// The client secret goes in the form body, because this flow signs no requests.
		Form form = new Form();
		form.add("client_id", consumerKey);
		form.add("client_secret", consumerSecret);
		form.add("code", code);
		// The verifier argument is sent as redirect_uri, so the caller passes the same callback
		// URL it gave to connect.
		form.add("redirect_uri", verifier);
		form.add("grant_type", "authorization_code");

		ClientResponse clientResponse = wr.path("o/oauth2/token").type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).post(ClientResponse.class, form);
		if (clientResponse.getStatus() == 200) {
			String response = clientResponse.getEntity(String.class);
			// Only the arrival of the response is logged, not its body, which holds the access
			// token.
			Constants.LOGGER.log(Level.FINER, "OAuth2 Access Token response received");

			try {
				JSONObject jsonResponse = new JSONObject(response);
				// Only access_token is kept: no token secret is stored, and any refresh token or
				// expiry in the response is dropped.
				String accessToken = jsonResponse.optString("access_token");
				if (accessToken == null)
					throw new WebApplicationException(Response.Status.BAD_REQUEST);

				ExternalToken externalAccessToken = new ExternalToken();
				externalAccessToken.setNetwork(getName());
				externalAccessToken.setType(ExternalToken.Type.ACCESS_TOKEN);
				externalAccessToken.setCreationDate(System.currentTimeMillis());
				externalAccessToken.setToken(accessToken);

				return externalNetworkBean.createExternalToken(externalAccessToken);
			} catch (JSONException ex) {
				Constants.LOGGER.log(Level.SEVERE, null, ex);
				throw new WebApplicationException(ex, Response.Status.BAD_REQUEST);
			}

		} else {
			// Unlike the other failures, the provider's own status and body are passed through;
			// for example, a 401 with an error body reaches the caller as that same 401.
			throw new WebApplicationException(
					Response.ok(clientResponse.getEntity(String.class)).status(clientResponse.getStatus()).build());
		}
	}

	@Override
	public OnlineAccount createOnlineAccount(String appKey, ExternalToken accessToken) throws DaliCoreException {
		WebResource wr = client.resource("https://www.googleapis.com");

		// The access token is sent as a query parameter, and that alone authorizes this request.
		ClientResponse clientResponse = wr.path("/plus/v1/people/me").queryParam("access_token", accessToken.getToken())
				.get(ClientResponse.class);

		if (clientResponse.getStatus() == 200) {
			String json = clientResponse.getEntity(String.class);

			String id = "";
			String screenName = "";
			String firstName = "";
			String lastName = "";
			String pictureUrl = "";

			// Unlike the OpenSocial response, these fields sit at the top level, and the picture
			// is under image.url. A parse failure is logged, and fields not yet read stay empty;
			// without an id the call answers 400.
			try {
				JSONObject jsonObject = new JSONObject(json);
				id = jsonObject.getString("id");
				screenName = jsonObject.getString("displayName");
				firstName = jsonObject.getJSONObject("name").getString("givenName");
				lastName = jsonObject.getJSONObject("name").getString("familyName");
				pictureUrl = jsonObject.getJSONObject("image").getString("url");
			} catch (JSONException ex) {
				Constants.LOGGER.log(Level.SEVERE, null, ex);
			}
			if (id.isEmpty()) {
				throw new WebApplicationException(Response.Status.BAD_REQUEST);
			}

			// Matching and user creation follow the same rules as the OpenSocial flow: the lookup
			// is keyed on app key, network name and remote id, and an existing linked user is left
			// unchanged.
			OnlineAccount onlineAccount = externalNetworkBean.findOnlineAccount(appKey, getName(), id);
			if (onlineAccount == null) {
				onlineAccount = new OnlineAccount();
				onlineAccount.setAppKey(appKey);
				onlineAccount.setCreationDate(System.currentTimeMillis());
				onlineAccount.setNetwork(getName());
				onlineAccount.setAccountId(id);
			}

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

	@Override
	public List<Stream> getStream(OnlineAccount account) {
		WebResource wr = client.resource("https://www.googleapis.com");

		// Only the public activities of the token's owner are requested, and the account must
		// already carry an access token.
		ClientResponse clientResponse = wr.path("/plus/v1/people/me/activities/public").queryParam("access_token", account.getAccessToken().getToken())
				.get(ClientResponse.class);

		if (clientResponse.getStatus() == 200) {
			String activities = clientResponse.getEntity(String.class);
			Constants.LOGGER.log(Level.FINER, "Google+ Activities: {0}", activities);

			List<Stream> streams = new LinkedList<>();

			try {
				JSONObject jsonActivities = new JSONObject(activities);
				JSONArray jsonItems = jsonActivities.getJSONArray("items");
				for (int i = 0; i < jsonItems.length(); i++) {
					JSONObject jsonActivity = jsonItems.getJSONObject(i);

					Stream stream = new Stream();
					stream.setNetwork(getName());
					// The uid is random on every call, so repeated fetches give the same activity
					// new uids; remoteId is the stable key.
					stream.setUid(UUID.randomUUID().toString());
					stream.setRemoteId(jsonActivity.getString("id"));
					stream.setUri(jsonActivity.getString("url"));
					stream.setTitle(jsonActivity.getString("title"));
					// id, url, title, object.originalContent and published are required, so a
					// missing one throws and ends the loop.
					stream.setContent(jsonActivity.getJSONObject("object").getString("originalContent"));

					String published = jsonActivity.getString("published");
					stream.setCreationDate(DateParser.parseDate(published).getTime());

					// Actor fields are read with the opt methods, so a missing actor or image
					// leaves the author or depiction unset instead of failing.
					JSONObject jsonActor = jsonActivity.optJSONObject("actor");
					if (jsonActor != null) {
						Actor actor = new Actor();
						actor.setUid(UUID.randomUUID().toString());
						actor.setRemoteId(jsonActor.optString("id"));
						actor.setScreenName(jsonActor.optString("displayName"));
						JSONObject jsonImage = jsonActor.optJSONObject("image");
						if (jsonImage != null) {
							actor.setDepiction(jsonImage.optString("url"));
						}
						stream.setAuthor(actor);
					}

					streams.add(stream);
				}

			} catch (JSONException ex) {
				// Items added before the failure are still returned; for example, if the third
				// item lacks a title, the list holds the first two.
				Constants.LOGGER.log(Level.SEVERE, null, ex);
			}

			return streams;
		} else {
			throw new WebApplicationException(
					Response.ok(clientResponse.getEntity(String.class)).status(clientResponse.getStatus()).build());

		}
	}

	@Override
	public List<Friend> getFriends(OnlineAccount account) {
		// Friends are not read from this network; the result is a new empty list.
		return new LinkedList<>();
	}
}
