/*
 * Registers the ResponseFormatFilter when the web application starts, reusing any registration
 * already made under that name, and maps it to every URL for direct requests and forwards.
 */
package com.elvabex.dali.core.social.filter;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

/**
 * ServletContextListener interface implementation used to programatically 
 * register servlet filters.
 */
@WebListener
public class FilterConfiguration implements ServletContextListener
{

	@Override
	public void contextInitialized( ServletContextEvent sce )
	{
		ServletContext sc = sce.getServletContext();
		FilterRegistration fr;

		fr = sc.getFilterRegistration( "ResponseFormatFilter" );


		if ( fr == null )
		{
			fr = sc.addFilter( "ResponseFormatFilter", ResponseFormatFilter.class );
		}

		// addFilter returns null if a complete registration under that name already exists, so
		// mapping is skipped then.
		if ( fr != null )
		{
			// Passing true places this mapping after any declared in the deployment descriptor.
			fr.addMappingForUrlPatterns( EnumSet.of( DispatcherType.REQUEST, DispatcherType.FORWARD ), true, "/*" );
		}                
	}

	@Override
	public void contextDestroyed( ServletContextEvent sce )
	{
	}
}
