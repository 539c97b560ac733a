/*
 * Checks the dalicoresocial REST handler in the deployed application: connecting and calling back
 * against the deployment's own OAuth provider, unknown networks, verifiers and disconnects, the
 * format parameter of the accounts listing, and DateParser. SOCIAL is the base URL NetworksTest
 * builds its requests on as well.
 */
package com.elvabex.dali.core.social;

import com.elvabex.dali.core.Deployment;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.oauth.ejb.OAuthBean;
import com.elvabex.dali.core.oauth.entity.OAuthUser;
import com.elvabex.dali.core.social.ejb.DaliCoreSocialBean;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.util.DateParser;

import java.net.URLDecoder;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SocialHandlerTest {

    static final String SOCIAL = Deployment.BASE + "dalicoresocial/";

    @BeforeClass
    public static void deploy() {
        Deployment.start();
    }

    @Test
    public void dalicoreConnectAndCallbackAgainstTheOwnProvider() throws Exception {
        OAuthBean oauth = Deployment.bean(OAuthBean.class);
        OAuthUser approver = new OAuthUser();
        approver.setAppKey("social");
        approver = (OAuthUser) Deployment.bean(UserBean.class).create(approver);

        Browser browser = new Browser().get(SOCIAL + "connect/dalicore?daliKey=social&callback=http://localhost/done");
        assertEquals(303, browser.status);
        // The handler redirects to the provider's authenticate page on port 8080, with the request
        // token as the only query parameter.
        assertTrue(browser.location, browser.location.startsWith("http://localhost:8080/oauth/authenticate?oauth_token="));
        // Everything after the first '=' is the token, decoded because it arrives URL-encoded in
        // the Location.
        String token = URLDecoder.decode(browser.location.substring(browser.location.indexOf('=') + 1), "UTF-8");
        // Approval is done on the bean, as the authenticate page would do for the user, and yields
        // the verifier for the callback.
        String verifier = oauth.authorizeServiceConsumer(approver.getId(), token, true);

        browser.get(SOCIAL + "callback/dalicore?oauth_token=" + token + "&oauth_verifier=" + verifier);
        // The callback for dalicore is expected to answer 400 with this text, and again 400 when
        // repeated with the same token and verifier.
        assertEquals(400, browser.status);
        assertEquals("Not yet implemented.", browser.body);
        browser.get(SOCIAL + "callback/dalicore?oauth_token=" + token + "&oauth_verifier=" + verifier);
        assertEquals(400, browser.status);
    }

    @Test
    public void unknownNetworksVerifiersAndDisconnects() throws Exception {
        Browser browser = new Browser();
        // An unknown network is refused with 400, while verifying an unknown uid still answers 200
        // with verified false.
        assertEquals(400, browser.get(SOCIAL + "connect/nosuchnetwork?callback=oob").status);
        browser.get(SOCIAL + "verify/nobody/12345");
        assertEquals(200, browser.status);
        assertTrue(browser.body, browser.body.contains("<verified>false</verified>"));
        User user = new User();
        user.setUid("social-lonely");
        // A user with no appKey and no linked account: disconnecting Facebook from it is still
        // expected to answer 200.
        Deployment.bean(UserBean.class).create(user);
        assertEquals(200, browser.get(SOCIAL + "disconnect/facebook/social-lonely").status);
    }

    @Test
    public void theFormatParameterChoosesXmlOrJson() throws Exception {
        User user = new User();
        user.setUid("social-format");
        user.setAppKey("social");
        user = Deployment.bean(UserBean.class).create(user);
        OnlineAccount account = new OnlineAccount();
        account.setAppKey("social");
        account.setNetwork("facebook");
        account.setAccountId("fb-format");
        account.setUser(user);
        Deployment.bean(DaliCoreSocialBean.class).createOnlineAccount(account);
        Browser browser = new Browser();
        // format=json gives a JSON object, format=xml an XML document with its declaration, and no
        // format falls back to XML.
        browser.get(SOCIAL + "accounts/social-format?daliKey=social&format=json");
        assertTrue(browser.body, browser.body.startsWith("{") && browser.body.contains("\"accountId\":\"fb-format\""));
        browser.get(SOCIAL + "accounts/social-format?daliKey=social&format=xml");
        assertTrue(browser.body, browser.body.startsWith("<?xml") && browser.body.contains("<accountId>fb-format</accountId>"));
        browser.get(SOCIAL + "accounts/social-format?daliKey=social");
        assertTrue(browser.body, browser.body.startsWith("<?xml"));
    }

    @Test
    public void dateParserReadsTheNetworksTimestamps() {
        // 2012-05-01T00:00Z is 1335830400 seconds (121 days after 1325376000, the start of 2012),
        // and ten hours more give 1335866400, the 1335866400000 ms expected here.
        assertEquals(1335866400000L, DateParser.parseDate("2012-05-01T10:00:00Z").getTime());
        // Fractional seconds count as milliseconds, adding 123.
        assertEquals(1335866400123L, DateParser.parseDate("2012-05-01T10:00:00.123Z").getTime());
        // 12:00 at +02:00 is the same instant as 10:00Z, so the offset must be applied.
        assertEquals(1335866400000L, DateParser.parseDate("2012-05-01T12:00:00+02:00").getTime());
        // Lower-case t and z separators are accepted as well.
        assertEquals(1335866400000L, DateParser.parseDate("2012-05-01t10:00:00z").getTime());
    }
}
