package com.elvabex.dali.core.social.resources;

import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.social.Constants;
import com.elvabex.dali.core.social.ExternalNetwork;
import com.elvabex.dali.core.social.ejb.DaliCoreSocialBean;
import com.elvabex.dali.core.social.entity.ExternalToken;
import com.elvabex.dali.core.social.entity.Friend;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.entity.Stream;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.ManagedBean;
import javax.inject.Inject;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@ManagedBean
@Path( "/dalicoresocial" )
public class DaliCoreSocialHandler
{
	@Inject
	DaliCoreSocialBean dcsBean;

	@Inject
	UserBean userBean;

	@Context
	ServletContext servletContext;

	@Context
	HttpServletRequest request;

	@Context
	UriInfo ui;

	/**
	 * Starts the connection process to an external network initiated by an anonymous user.
	 * @param network The network identifier
	 * @param appKey The application key
	 * @param callback The client callback, passed on to the external network's connection step.
	 * @return the response of the external network's connection step, or 400 if the network or application is invalid.
	 */
	@GET
	@Path( "/connect/{network}" )
	public Response connect(
		@PathParam( "network" ) String network,
		@QueryParam( "daliKey" ) @DefaultValue( "" ) String appKey,
		@QueryParam( "callback" ) String callback )
	{
		Constants.LOGGER.log( Level.FINE,  "ExternalNetworkhandler: Connecting anonymous user to network {0}, with callback {1} for appkey {2}",  new Object[]{ network, callback, appKey } );

        request.getSession().removeAttribute( ExternalNetwork.DALICORESOCIAL_USER );
		request.getSession().removeAttribute( ExternalNetwork.DALICORESOCIAL_UPDATEUSER );
        request.getSession().setAttribute( ExternalNetwork.daliKey, appKey );

		Map<String, String> initParameters = new HashMap<String, String>();
		Enumeration<String> initParameterNames = servletContext.getInitParameterNames();
		while ( initParameterNames.hasMoreElements() )
		{
			String initParameterName = initParameterNames.nextElement();
			initParameters.put( initParameterName, servletContext.getInitParameter( initParameterName ) );
		}

        ExternalNetwork externalNetwork = dcsBean.getExternalNetwork( appKey, network, initParameters );
        if ( externalNetwork != null )
			return externalNetwork.connect( request, ui, callback );

		return Response.ok( "The specified network or application are invalid or configuration was missing from the application settings." ).status( Response.Status.BAD_REQUEST ).build();
	}    

	/**
	 * Starts the connection process to an external network initiated by an user on the application.
	 * @param network The network identifier
	 * @param uid The uid of the user
	 * @param appKey The application key
	 * @param callback The client callback, passed on to the external network's connection step.
	 * @param update True to update the user when the online account is registered.
	 * @return the response of the external network's connection step, or 400 if the network or application is invalid.
	 */
	@GET
	@Path( "/connect/{network}/{uid}" )
	public Response connect(
		@PathParam( "network" ) String network, 
		@PathParam( "uid" ) String uid,
		@QueryParam( "daliKey" ) @DefaultValue( "" ) String appKey,
		@QueryParam( "callback" ) String callback,
		@DefaultValue( "false" ) @QueryParam( "update" ) Boolean update ) 
		throws DaliCoreException
	{
		User user = userBean.getByUid( appKey, uid );

        Constants.LOGGER.log( Level.FINE,  "external Connecting user {0} to network {1}, with callback {2} for appkey {3}",  new Object[]{ user, network, callback, appKey } );

        request.getSession().setAttribute( ExternalNetwork.DALICORESOCIAL_USER, user );
		request.getSession().setAttribute( ExternalNetwork.DALICORESOCIAL_UPDATEUSER, update );
        request.getSession().setAttribute( ExternalNetwork.daliKey, appKey );

		Map<String, String> initParameters = new HashMap<String, String>();
		Enumeration<String> initParameterNames = servletContext.getInitParameterNames();
		while ( initParameterNames.hasMoreElements() )
		{
			String initParameterName = initParameterNames.nextElement();
			initParameters.put( initParameterName, servletContext.getInitParameter( initParameterName ) );
		}

        ExternalNetwork externalNetwork = dcsBean.getExternalNetwork( appKey, network, initParameters );
        if ( externalNetwork != null )
			return externalNetwork.connect( request, ui, callback );

		return Response.ok( "The specified network or application are invalid or configuration was missing from the application settings." ).status( Response.Status.BAD_REQUEST ).build();
	}

	/**
	 * Disconnects a user from the specified external social network.
	 * @param network To disconnect from.
	 * @param uid The uid of the user on the application
	 * @param appKey The application key
	 * @return 200 OK response if successfull
	 */
	@GET
	@Path( "/disconnect/{network}/{uid}" )
	public Response disconnect( 
		@PathParam( "network" ) String network, 
		@PathParam( "uid" ) String uid,
		@QueryParam( "daliKey" ) @DefaultValue( "" ) String appKey ) 
	 throws DaliCoreException
	{
		dcsBean.disconnect( appKey, network, uid );
		return Response.ok().build();
	}

	/**
	 * Handles a completed connection process of a user for an external social network.
	 * @param network The network identifier
	 * @return 200 OK response with the user id, or a 303 redirect to the application callback
	 * @throws URISyntaxException if the callback to the application is invalid
	 */
	@GET
	@Produces( "text/plain" )
	@Path( "/callback/{network}" )
	public Response callback( 
		@PathParam( "network" ) String network ) 
		throws URISyntaxException
	{
		String appKey = (String) request.getSession().getAttribute( ExternalNetwork.daliKey );
        User user = (User) request.getSession().getAttribute( ExternalNetwork.DALICORESOCIAL_USER );
		Boolean updateUser = (Boolean) request.getSession().getAttribute( ExternalNetwork.DALICORESOCIAL_UPDATEUSER );

		Map<String, String> initParameters = new HashMap<String, String>();
		Enumeration<String> initParameterNames = servletContext.getInitParameterNames();
		while ( initParameterNames.hasMoreElements() )
		{
			String initParameterName = initParameterNames.nextElement();
			initParameters.put( initParameterName, servletContext.getInitParameter( initParameterName ) );
		}

        ExternalNetwork externalNetwork = dcsBean.getExternalNetwork( appKey, network, initParameters );
        if ( externalNetwork != null )
		{
			MultivaluedMap<String, String> params = ui.getQueryParameters();

			String oauthRequestToken = params.getFirst( "oauth_token" );
			String oauthVerifier = params.getFirst( "oauth_verifier" );

			if ( params.containsKey( "code" ) )
			{
				oauthRequestToken = params.getFirst( "code" );
				oauthVerifier = ui.getBaseUri().getScheme() + "://" + ui.getBaseUri().getAuthority() + ui.getBaseUri().getPath() + "dalicoresocial/callback/" + network;
			}

			ExternalToken accessToken = externalNetwork.callback( oauthRequestToken, oauthVerifier );
			try
			{    
				OnlineAccount onlineAccount = externalNetwork.registerOnlineAccount( appKey, user, accessToken, updateUser );

				String verifier = dcsBean.createVerifier( onlineAccount );

				String localCallback = (String) request.getSession().getAttribute( ExternalNetwork.DALICORESOCIAL_LOCALCALLBACK );

				//if there's no application localCallback we just return the user id...
				if ( localCallback == null || localCallback.trim().isEmpty() || "oob".equals( localCallback.trim() ) )
					return Response.ok( onlineAccount.getUser().getUid() ).build();
				else
				{
					if ( localCallback.indexOf( "?" ) == -1 )
						localCallback += "?";
					else
						localCallback += "&";

					localCallback += "uid=" + onlineAccount.getUser().getUid();
					localCallback += "&verifier=" + verifier;

					return Response.seeOther( new URI( localCallback ) ).build();
				}
			}
			catch ( DaliCoreException ex )
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter( sw );
				ex.printStackTrace( pw );
				pw.close();

				throw new WebApplicationException( ex, Response.ok( sw.getBuffer().toString() ).status( Response.Status.BAD_REQUEST ).build() );
			}
		}

		return Response.ok( "The specified network or application are invalid or configuration was missing from the application settings." ).status( Response.Status.BAD_REQUEST ).build();
    }

    /**
     * Verifies the connection of an application user with an external network.
     * @param uid The user id 
     * @param verifier The validation key issued by the DaliCoreSocial component
     * @param appKey The application key
     * @return Verification response
     * @throws DaliCoreException if the verification fails
     */
    @GET
    @Path( "/verify/{uid}/{verifier}" )
    @Produces( "application/xml" )
    public VerificationResponse verify( 
		@PathParam( "uid" ) String uid, 
		@PathParam( "verifier" ) String verifier,
        @QueryParam( "daliKey" ) @DefaultValue( "" ) String appKey )
		throws DaliCoreException
    {
		VerificationResponse response = new VerificationResponse();
		response.verified = dcsBean.verifyVerifier( uid, verifier );
		
		return response;
    }

	@XmlRootElement
	@XmlAccessorType( XmlAccessType.FIELD )
	public static final class VerificationResponse
	{
		private boolean verified;
	}

	/**
	 * Returns a list of all the linked accounts connected to an application user
	 * @param uid The user id 
	 * @param appKey The application key
	 * @return the list of linked / connected accounts of the application user
	 * @throws DaliCoreException if the accounts cannot be looked up
	 */
	@GET
	@Path( "/accounts/{uid}" )
	@Produces( { "application/xml", "application/json" } )
	public List<OnlineAccount> getAccounts(
		@PathParam( "uid" ) String uid,
		@QueryParam( "daliKey" ) @DefaultValue( "" ) String appKey )
		throws DaliCoreException
	{
		User user = userBean.getByUid( appKey, uid );

		if ( user != null )
			return dcsBean.findOnlineAccountsByUser( appKey, user.getId() );
		
		return new LinkedList<OnlineAccount>();
	}

	/**
	 * Returns the activity stream of the linked accounts of an application user
	 * @param uid The user id 
	 * @param appKey The application key
	 * @return the activity stream of the linked accounts of the application user
	 * @throws DaliCoreException if the stream cannot be retrieved
	 */
	@GET
	@Path( "/stream/{uid}" )
	@Produces( { "application/xml", "application/json" } )
	public List<Stream> getStream(
		@PathParam( "uid" ) String uid,
		@QueryParam( "daliKey" ) @DefaultValue( "" ) String appKey )
		throws DaliCoreException
	{
		Map<String, String> initParameters = new HashMap<String, String>();
		Enumeration<String> initParameterNames = servletContext.getInitParameterNames();
		while ( initParameterNames.hasMoreElements() )
		{
			String initParameterName = initParameterNames.nextElement();
			initParameters.put( initParameterName, servletContext.getInitParameter( initParameterName ) );
		}

		List<Stream> stream = new LinkedList<Stream>();

		Collection<Stream> newStream = dcsBean.getStream( appKey, uid, initParameters );
		stream.addAll( newStream );
		
		return stream;
	}

	/**
	 * Returns the friends of all the linked accounts of an application user
	 * @param uid The user id 
	 * @param appKey The application key
	 * @return the friends of the linked accounts of the application user
	 * @throws DaliCoreException if the friends cannot be retrieved
	 */
	@GET
	@Path( "/friends/{uid}" )
	@Produces( { "application/xml", "application/json" } )
	public List<Friend> getFriends(
		@PathParam( "uid" ) String uid,
		@QueryParam( "daliKey" ) @DefaultValue( "" ) String appKey )
		throws DaliCoreException
	{
		Map<String, String> initParameters = new HashMap<String, String>();
		Enumeration<String> initParameterNames = servletContext.getInitParameterNames();
		while ( initParameterNames.hasMoreElements() )
		{
			String initParameterName = initParameterNames.nextElement();
			initParameters.put( initParameterName, servletContext.getInitParameter( initParameterName ) );
		}

		List<Friend> friends = new LinkedList<Friend>();

		Collection<Friend> newFriends = dcsBean.getFriends( appKey, uid, initParameters );
		friends.addAll( newFriends );
		
		return friends;
	}

}
