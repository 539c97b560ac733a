/*
 * Minimal ExternalNetwork for the tests that look a network up by its fully qualified class name
 * or through a locator: connect answers 200 with the callback URL it was given as the body, so a
 * test can read which callback the social handler built, while callback and createOnlineAccount
 * answer null and the stream and friends are empty lists.
 */
package com.elvabex.dali.core.social;

import com.elvabex.dali.core.social.entity.ExternalToken;
import com.elvabex.dali.core.social.entity.Friend;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.entity.Stream;

import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * A network of a deploying application, named by its class name: its connect answers the callback.
 */
public class ClassNamedNetwork extends ExternalNetwork {

    /**
     * Key and secret may be null; the locator test in NetworksTest passes null for both and only
     * the name is read back.
     */
    public ClassNamedNetwork(String consumerKey, String consumerSecret, String name) {
        super(consumerKey, consumerSecret, name);
    }

    @Override
    public Response connect(String callback) {
        return Response.ok(callback).build();
    }

    @Override
    public ExternalToken callback(String token, String verifier) {
        return null;
    }

    @Override
    public OnlineAccount createOnlineAccount(String appKey, ExternalToken accessToken) {
        return null;
    }

    @Override
    public List<Stream> getStream(OnlineAccount account) {
        return new LinkedList<>();
    }

    @Override
    public List<Friend> getFriends(OnlineAccount account) {
        return new LinkedList<>();
    }
}
