package com.elvabex.dali.core.social;

/**
 * This ExternalNetworkLocator can be used to inject an ExternalNetwork through
 * CDI.
 *
 * @see ExternalNetwork
 */
public interface ExternalNetworkLocator {

    /**
     * Implementations build an ExternalNetwork for the given network name and uid.
     */
    ExternalNetwork create(String networkName, String uid);
}
