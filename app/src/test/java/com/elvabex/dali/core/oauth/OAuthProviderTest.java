/*
 * Exercises the deployed OAuth 1 provider in two ways at once: consumers, approvals, revocation
 * and cleanup go straight through OAuthBean, while the request-token and access-token legs go over
 * HTTP as signed Jersey client POSTs. post is the only method that sends; requestToken and
 * accessToken only assemble the OAuth parameters and secrets for their leg, and accessToken takes
 * both the token and the token secret from the form that requestToken returned. Approval sits
 * between the two legs: authorizeServiceConsumer turns an approved request token into the verifier
 * that the access leg must carry. Each test works with its own consumer key and user uid, so rows
 * from the other tests in the same deployment don't collide with its own.
 */
package com.elvabex.dali.core.oauth;

import com.elvabex.dali.core.Deployment;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.oauth.ejb.OAuthBean;
import com.elvabex.dali.core.oauth.entity.DaliServiceConsumer;
import com.elvabex.dali.core.oauth.entity.DaliToken;
import com.elvabex.dali.core.oauth.entity.OAuthUser;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.oauth.client.OAuthClientFilter;
import com.sun.jersey.oauth.signature.OAuthParameters;
import com.sun.jersey.oauth.signature.OAuthSecrets;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OAuthProviderTest {

    private final OAuthBean oauth = Deployment.bean(OAuthBean.class);
    /**
     * JUnit builds a fresh instance for every test method, so each test gets its own Client; post
     * adds its signing filter to the WebResource, not to this client, so one request's parameters
     * never sign another.
     */
    private final Client client = Client.create();

    /**
     * Returns what the bean hands back rather than the object built here, since the tests read its
     * id afterwards for revoking, updating and deleting.
     */
    static DaliServiceConsumer consumer(OAuthBean oauth, String key, String secret) {
        DaliServiceConsumer consumer = new DaliServiceConsumer();
        consumer.setConsumerKey(key);
        consumer.setConsumerSecret(secret);
        return oauth.createDaliServiceConsumer(consumer);
    }

    private OAuthUser user(String uid) throws Exception {
        OAuthUser user = new OAuthUser();
        user.setAppKey("oauth");
        user.setUid(uid);
        return (OAuthUser) Deployment.bean(UserBean.class).create(user);
    }

    /** A signed POST to one of the provider's endpoints; its form, or null when it is refused. */
    private Form post(String path, OAuthParameters params, OAuthSecrets secrets) {
        WebResource resource = client.resource(Deployment.BASE + path);
        // The POST carries no entity, so the HMAC-SHA1 signature covers only the method, URL and
        // oauth parameters, keyed by the consumer secret and, on the access leg, by the token
        // secret as well.
        resource.addFilter(new OAuthClientFilter(client.getProviders(), params.signatureMethod("HMAC-SHA1").version("1.0"), secrets));
        ClientResponse response = resource.post(ClientResponse.class);
        // Any status other than 200 collapses to null, so the refusal tests can tell only refused
        // from accepted, not which status the provider chose.
        return response.getStatus() == 200 ? response.getEntity(Form.class) : null;
    }

    private Form requestToken(String key, String secret) {
        // With the out-of-band callback "oob" no redirect carries the verifier back; the tests
        // take it from authorizeServiceConsumer instead.
        return post("requestToken", new OAuthParameters().consumerKey(key).callback("oob"), new OAuthSecrets().consumerSecret(secret));
    }

    private Form accessToken(String key, String secret, Form requestToken, String verifier) {
        // Both values come from the request-token form: the token names the request being
        // exchanged, and its secret joins the consumer secret in the signing key.
        return post("accessToken", new OAuthParameters().consumerKey(key).token(requestToken.getFirst("oauth_token")).verifier(verifier),
                new OAuthSecrets().consumerSecret(secret).tokenSecret(requestToken.getFirst("oauth_token_secret")));
    }

    @Test
    public void requestApproveAndExchangeOverHttp() throws Exception {
        DaliServiceConsumer consumer = consumer(oauth, "flow-key", "flow-secret");
        OAuthUser user = user("oauth-flow");
        Form request = requestToken("flow-key", "flow-secret");
        assertNotNull(request.getFirst("oauth_token"));
        String verifier = oauth.authorizeServiceConsumer(user.getId(), request.getFirst("oauth_token"), true);
        Form access = accessToken("flow-key", "flow-secret", request, verifier);
        assertNotNull(access.getFirst("oauth_token_secret"));

        // A second approval round for the same consumer and user; the assertion below expects the
        // provider to hand back the access token it issued the first time rather than a new one,
        // which is also why exactly one authorization is listed afterwards.
        Form again = requestToken("flow-key", "flow-secret");
        verifier = oauth.authorizeServiceConsumer(user.getId(), again.getFirst("oauth_token"), true);
        assertEquals(access.getFirst("oauth_token"), accessToken("flow-key", "flow-secret", again, verifier).getFirst("oauth_token"));

        List<DaliToken> authorized = oauth.findAuthorizedConsumers(user.getId());
        assertEquals(1, authorized.size());
        assertEquals("flow-key", authorized.get(0).getConsumer().getKey());
        // revokeAuthorization takes the consumer id and the user id, not a token; after it the
        // user's list of authorized consumers is expected to be empty.
        oauth.revokeAuthorization(consumer.getId(), user.getId());
        assertTrue(oauth.findAuthorizedConsumers(user.getId()).isEmpty());
    }

    @Test
    public void wrongVerifiersUnapprovedTokensDenialsAndUnknownConsumersAreRefused() throws Exception {
        consumer(oauth, "refuse-key", "refuse-secret");
        OAuthUser user = user("oauth-refused");
        // Both an unknown key and a known key signed with the wrong secret must be refused already
        // at the request-token leg.
        assertNull(requestToken("unknown-key", "refuse-secret"));
        assertNull(requestToken("refuse-key", "wrong-secret"));

        Form request = requestToken("refuse-key", "refuse-secret");
        // Before approval no verifier exists, so any value must be refused; after approval,
        // appending a character guarantees a verifier that differs from the issued one.
        assertNull(accessToken("refuse-key", "refuse-secret", request, "no-verifier"));
        String verifier = oauth.authorizeServiceConsumer(user.getId(), request.getFirst("oauth_token"), true);
        assertNull(accessToken("refuse-key", "refuse-secret", request, verifier + "x"));

        Form denied = requestToken("refuse-key", "refuse-secret");
        // Denying returns no verifier, and the request token is expected to be gone afterwards
        // rather than kept unapproved.
        assertNull(oauth.authorizeServiceConsumer(user.getId(), denied.getFirst("oauth_token"), false));
        assertNull(oauth.findDaliToken(denied.getFirst("oauth_token"), DaliToken.Type.OAUTH_REQUEST_TOKEN));
    }

    @Test
    public void cleanUpRemovesOnlyUnapprovedTokens() throws Exception {
        consumer(oauth, "clean-key", "clean-secret");
        Form unused = requestToken("clean-key", "clean-secret");
        Form approved = requestToken("clean-key", "clean-secret");
        oauth.authorizeServiceConsumer(user("oauth-clean").getId(), approved.getFirst("oauth_token"), true);
        // The cut-off lies one second in the future, so both tokens just issued count as older
        // than it; with a clock of 1000000 the limit is 1001000. Since age can't tell them apart,
        // the two assertions below show that only the unapproved token is removed.
        oauth.removeUnusedDaliTokensOlderThan(DaliToken.Type.OAUTH_REQUEST_TOKEN, System.currentTimeMillis() + 1000);
        assertNull(oauth.findDaliToken(unused.getFirst("oauth_token"), DaliToken.Type.OAUTH_REQUEST_TOKEN));
        assertNotNull(oauth.findDaliToken(approved.getFirst("oauth_token"), DaliToken.Type.OAUTH_REQUEST_TOKEN));
    }

    @Test
    public void consumers() {
        // Counts are taken relative to before because the other tests in this deployment also
        // create consumers, in no fixed order.
        long before = oauth.countDaliServiceConsumers();
        DaliServiceConsumer consumer = consumer(oauth, "crud-key", "crud-secret");
        consumer(oauth, "crud-key-2", "secret");
        assertEquals(before + 2, (long) oauth.countDaliServiceConsumers());
        consumer.setConsumerSecret("renewed");
        oauth.updateDaliServiceConsumer(consumer);
        assertEquals("renewed", oauth.findDaliServiceConsumer(consumer.getId()).getSecret());
        assertEquals(consumer.getId(), oauth.findDaliServiceConsumerByConsumerKey("crud-key").getId());
        // With before + 2 rows in total, offset before + 1 leaves exactly one row: with before = 3
        // there are 5 rows, offset 4 keeps the last, and a page size of 1 returns it alone.
        assertEquals(1, oauth.findAllDaliServiceConsumers((int) before + 1, 1).size());
        assertEquals(before + 2, oauth.findAllDaliServiceConsumers().size());
        // Pages 0 and 1 of size 1 must hold different consumers, which shows the offset is
        // applied.
        assertNotEquals(oauth.findAllDaliServiceConsumers(0, 1).get(0).getId(), oauth.findAllDaliServiceConsumers(1, 1).get(0).getId());
        oauth.deleteDaliServiceConsumer(consumer.getId());
        // Once deleted by id, the consumer is expected to be found no more, with find answering
        // null.
        assertNull(oauth.findDaliServiceConsumer(consumer.getId()));
    }
}
