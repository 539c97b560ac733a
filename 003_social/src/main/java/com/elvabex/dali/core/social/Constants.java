/*
 * Holds the one shared logger that the social network classes write to.
 */
package com.elvabex.dali.core.social;

import java.util.logging.Logger;

public class Constants {

    public final static Logger LOGGER = Logger.getLogger("com.elvabex.dalicore.dalicore-externalnetwork");

}
