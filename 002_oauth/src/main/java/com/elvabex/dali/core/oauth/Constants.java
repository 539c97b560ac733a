/*
 * Holds the one logger shared by the OAuth classes.
 */
package com.elvabex.dali.core.oauth;

import java.util.logging.Logger;

public class Constants {
  public static final Logger LOGGER = Logger.getLogger("com.elvabex.dalicore.dalicore-oauth");
}
