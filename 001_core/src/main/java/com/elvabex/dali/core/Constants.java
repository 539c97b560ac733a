/*
 * Provides one shared static java.util.logging Logger for use across the module.
 */
package com.elvabex.dali.core;

import java.util.logging.Logger;

public class Constants {

    public static final Logger LOGGER = Logger.getLogger("com.elvabex.dalicore.dalicore-ejb");

}
