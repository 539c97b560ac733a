/*
 * Wraps only the request, not the response, so downstream content negotiation sees just the forced
 * media type. A new wrapper is built for each request, and it captures the chosen type in a final
 * local, so no state is shared between requests.
 */
package com.elvabex.dali.core.social.filter;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Lets a client choose the response's media type with the request parameter format=xml or
 * format=json: the resources see the matching Accept header. Other requests pass unchanged.
 */
public class ResponseFormatFilter implements Filter
{
	private static final String ACCEPT = "Accept";

	/**
	 * The filter reads no configuration and holds no state, so init and destroy do nothing.
	 */
	@Override
	public void init( FilterConfig filterConfig )
	{
	}

	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
	{
		String format = request.getParameter( "format" );
		// The comparison is case-sensitive, so format=XML or format=Json leaves the request
		// unchanged.
		final String accept = "xml".equals( format ) ? "application/xml" : ( "json".equals( format ) ? "application/json" : null );
		if ( accept == null || !( request instanceof HttpServletRequest ) )
		{
			chain.doFilter( request, response );
			return;
		}
		chain.doFilter( new HttpServletRequestWrapper( (HttpServletRequest) request )
		{
			@Override
			public String getHeader( String name )
			{
				// Header names match ignoring case, as in HTTP, so asking for accept or ACCEPT
				// also yields the forced value.
				return ACCEPT.equalsIgnoreCase( name ) ? accept : super.getHeader( name );
			}

			@Override
			public Enumeration<String> getHeaders( String name )
			{
				// Yields only the forced value and drops any Accept values the client sent, so a
				// client listing several types cannot override the parameter.
				return ACCEPT.equalsIgnoreCase( name ) ? Collections.enumeration( Collections.singleton( accept ) ) : super.getHeaders( name );
			}

			@Override
			public Enumeration<String> getHeaderNames()
			{
				// Copies the original names into an insertion-ordered set and adds Accept, so it
				// is listed even when the client sent none. A client header spelled accept stays
				// listed next to it, because the set compares names case-sensitively.
				Set<String> names = new LinkedHashSet<>( Collections.list( super.getHeaderNames() ) );
				names.add( ACCEPT );
				return Collections.enumeration( names );
			}
		}, response );
	}

	@Override
	public void destroy()
	{
	}
}
