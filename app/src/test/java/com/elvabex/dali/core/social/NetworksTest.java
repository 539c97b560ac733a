/*
 * Runs every network's connect flow through the deployment's social REST handler against
 * NetworksStandIn, which answers on this machine under the networks' host names, and checks the
 * users, linked accounts, streams and friends that result. A test changes what a network answers
 * by loading JSON built with account and network; data() reloads networks.json before each test,
 * replacing the data of every network that file names. connect drives the redirects with a Browser
 * until one points at LOCAL, and query reads uid and verifier from that last Location. Two tests
 * skip HTTP and call DaliCoreSocialBean directly, one of them on an instance built outside the
 * container.
 */
package com.elvabex.dali.core.social;

import com.elvabex.dali.core.Deployment;
import com.elvabex.dali.core.ejb.UserBean;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.social.ejb.DaliCoreSocialBean;
import com.elvabex.dali.core.social.entity.Actor;
import com.elvabex.dali.core.social.entity.Company;
import com.elvabex.dali.core.social.entity.Job;
import com.elvabex.dali.stubs.NetworksStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.enterprise.inject.Instance;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The networks' jobs end to end, through the stand-in that serves the networks' names here.
 */
public class NetworksTest {

    private static final String KEY = "networks";
    private static final String LOCAL = "http://localhost/done";
    private final UserBean users = Deployment.bean(UserBean.class);

    /**
     * Read when the class is initialized, before standIn changes the default, so zone() can put
     * the JVM's original zone back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    /** The networks' date formats take the default zone when they are made, so it is set first. */
    @BeforeClass
    public static void standIn() {
        // Amsterdam is one or two hours ahead of UTC, so a post time read in this zone instead of
        // with its own offset would be off by that much and fail the exact millisecond checks in
        // postTimesAreReadWithTheirOffsetInAnyServerZone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        Deployment.start();
        // run loads networks.json and starts the HTTPS server on port 443; start returns at once
        // when a server already runs, so the call in data() only reloads the data.
        new NetworksStandIn().run();
    }

    @AfterClass
    public static void zone() {
        TimeZone.setDefault(ZONE);
    }

    @Before
    public void data() throws Exception {
        new NetworksStandIn().run();
    }

    private static String account(String id, String first, String last) {
        // Builds the JSON text by concatenation without escaping, so names must not contain quotes
        // or backslashes; the screen name is the lower-cased first name.
        return "{\"id\": \"" + id + "\", \"firstName\": \"" + first + "\", \"lastName\": \"" + last + "\", \"screenName\": \""
                + first.toLowerCase() + "\"}";
    }

    private static void network(String network, String account) throws Exception {
        // Replaces one network's data; NetworksStandIn refuses any request whose consumer key
        // differs from the consumerKey given here, so network("twitter", …) makes it expect
        // "twitter-key" and "twitter-secret".
        NetworksStandIn.load("{\"" + network + "\": {\"consumerKey\": \"" + network + "-key\", \"consumerSecret\": \""
                + network + "-secret\", \"account\": " + account + "}}");
    }

    /** Walks connect, sign-in and callback like a browser; the redirect to the local callback. */
    private static Browser connect(Browser browser, String network, String path) throws Exception {
        // A path that already holds a query, such as "/old-names?update=false", gets daliKey
        // joined with & instead of ?. follow stops at the first redirect whose Location starts
        // with LOCAL, so that address is never requested.
        browser.follow(SocialHandlerTest.SOCIAL + "connect/" + network + path + (path.contains("?") ? "&" : "?")
                + "daliKey=" + KEY + "&callback=" + LOCAL, LOCAL);
        return browser;
    }

    private static String query(Browser browser, String name) {
        // Takes what follows the first '?' (the whole Location if there is none, as indexOf gives
        // -1), and returns the value still URL-encoded, or null when the name is absent.
        for (String pair : browser.location.substring(browser.location.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    @Test
    public void everyNetworkConnectsAVisitorAndVerifiesOnce() throws Exception {
        // Twitter's person carries one full name; the test expects it whole in firstName and no
        // last name.
        String[][] expected = {{"facebook", "Fiona", "Book"}, {"twitter", "Tessa Tweet", null}, {"google", "Greta", "Search"},
            {"googleplus", "Paul", "Plus"}, {"linkedin", "Lena", "Link"}};
        for (String[] network : expected) {
            Browser browser = connect(new Browser(), network[0], "");
            assertEquals(network[0] + ": " + browser.body, 303, browser.status);
            assertTrue(browser.location, browser.location.startsWith(LOCAL + "?uid="));
            String uid = query(browser, "uid");
            String verify = SocialHandlerTest.SOCIAL + "verify/" + uid + "/" + query(browser, "verifier");
            // The same verify URL twice: the first call confirms the verifier and the second is
            // expected to be refused, so a verifier works once only.
            assertTrue(browser.get(verify).body.contains("<verified>true</verified>"));
            assertTrue(browser.get(verify).body.contains("<verified>false</verified>"));
            User user = users.getByUid(KEY, uid);
            assertEquals(network[1], user.getFirstName());
            assertEquals(network[2], user.getLastName());
            browser.get(SocialHandlerTest.SOCIAL + "accounts/" + uid + "?daliKey=" + KEY);
            assertTrue(browser.body, browser.body.contains("<network>" + network[0] + "</network>"));
        }
    }

    @Test
    public void reconnectingFindsTheAccountAndUpdateDecidesOverTheNames() throws Exception {
        network("facebook", account("900001", "Again", "Same"));
        String uid = query(connect(new Browser(), "facebook", ""), "uid");
        // Connecting the same network account again, in a new Browser without the session, must
        // lead back to the same uid rather than a new user.
        assertEquals(uid, query(connect(new Browser(), "facebook", ""), "uid"));

        User existing = new User();
        existing.setAppKey(KEY);
        existing.setUid("old-names");
        existing.setFirstName("Old");
        users.create(existing);
        network("facebook", account("900002", "Kept", "Away"));
        // A uid in the path links the network to that existing user; update=false keeps its names,
        // while update=true on the next connect overwrites them with the network's, Twitter's full
        // name again landing in firstName.
        assertEquals("old-names", query(connect(new Browser(), "facebook", "/old-names?update=false"), "uid"));
        assertEquals("Old", users.getByUid(KEY, "old-names").getFirstName());
        network("twitter", account("900003", "New", "Names"));
        assertEquals("old-names", query(connect(new Browser(), "twitter", "/old-names?update=true"), "uid"));
        assertEquals("New Names", users.getByUid(KEY, "old-names").getFirstName());
    }

    @Test
    public void streamAndFriendsMergeTheLinkedNetworks() throws Exception {
        JSONArray friends = new JSONArray();
        // 150 friends is more than the 100 ids NetworksStandIn accepts in one users/lookup
        // request, which it refuses with 403, so passing shows the friends are looked up in
        // batches, for instance 100 and then 50.
        for (int i = 0; i < 150; i++) {
            friends.put(new JSONObject(account(String.valueOf(700000 + i), "Friend" + i, "T")));
        }
        JSONObject tweeter = new JSONObject(account("800001", "Many", "Friends"));
        tweeter.put("friends", friends);
        // The three post times 1400000000000, 1350000000000 and 1300000000000 are spread over
        // Twitter, Google+ and Facebook, so the merged stream should list Twitter's post first and
        // Facebook's last.
        tweeter.put("posts", new JSONArray("[{\"id\": \"800001001\", \"text\": \"newest\", \"time\": 1400000000000}]"));
        network("twitter", tweeter.toString());
        network("facebook", account("800002", "Face", "Stream")
                .replace("}", ", \"posts\": [{\"id\": \"fb-oldest\", \"text\": \"oldest\", \"time\": 1300000000000}]}"));
        network("googleplus", account("800003", "Plus", "Stream")
                .replace("}", ", \"posts\": [{\"id\": \"gp-middle\", \"title\": \"t\", \"text\": \"middle\", \"time\": 1350000000000}]}"));
        String uid = query(connect(new Browser(), "facebook", ""), "uid");
        // The uid in the path links Twitter and Google+ to the user made by the Facebook connect
        // instead of creating new users.
        connect(new Browser(), "twitter", "/" + uid);
        connect(new Browser(), "googleplus", "/" + uid);

        Browser browser = new Browser().get(SocialHandlerTest.SOCIAL + "stream/" + uid + "?daliKey=" + KEY);
        int newest = browser.body.indexOf("<remoteId>800001001</remoteId>");
        int middle = browser.body.indexOf("<remoteId>gp-middle</remoteId>");
        int oldest = browser.body.indexOf("<remoteId>fb-oldest</remoteId>");
        // newest > 0 also proves the post was found, as indexOf gives -1 otherwise; the order of
        // the three offsets is the order of the stream.
        assertTrue(browser.body, newest > 0 && newest < middle && middle < oldest);
        assertTrue(browser.body, browser.body.contains("<screenName>Many Friends</screenName>"));
        browser.get(SocialHandlerTest.SOCIAL + "friends/" + uid + "?daliKey=" + KEY);
        // Limit -1 keeps trailing empty strings, so the number of pieces minus one is exactly the
        // number of occurrences, here 150.
        assertEquals(150, browser.body.split("<network>twitter</network>", -1).length - 1);
        // Friend149 lies beyond the first 100 ids, so it appears only if the later batch was
        // fetched too.
        assertTrue(browser.body.contains("<firstName>Friend149 T</firstName>"));
    }

    @Test
    public void postTimesAreReadWithTheirOffsetInAnyServerZone() throws Exception {
        network("twitter", account("810001", "Zone", "Tweet")
                .replace("}", ", \"posts\": [{\"id\": \"tw-zone\", \"text\": \"t\", \"time\": 1400000000000}]}"));
        network("facebook", account("810002", "Zone", "Face")
                .replace("}", ", \"posts\": [{\"id\": \"fb-zone\", \"text\": \"f\", \"time\": 1300000000000}]}"));
        String uid = query(connect(new Browser(), "facebook", ""), "uid");
        connect(new Browser(), "twitter", "/" + uid);
        String body = new Browser().get(SocialHandlerTest.SOCIAL + "stream/" + uid + "?daliKey=" + KEY).body;
        // NetworksStandIn writes both times as UTC text with a +0000 offset, so equal milliseconds
        // show the offset was applied rather than the Amsterdam default.
        assertTrue(body, body.contains("<creationDate>1400000000000</creationDate>"));
        assertTrue(body, body.contains("<creationDate>1300000000000</creationDate>"));
    }

    @Test
    public void aFacebookProfileWithoutEmailKeepsItsPicture() throws Exception {
        // No email key in the account means the Facebook profile has none; the picture must still
        // end up as the depiction.
        network("facebook", account("820001", "No", "Mail").replace("}", ", \"picture\": \"https://graph.facebook.com/820001/p\"}"));
        User user = users.getByUid(KEY, query(connect(new Browser(), "facebook", ""), "uid"));
        assertNull(user.getEmail());
        assertEquals("https://graph.facebook.com/820001/p", user.getDepiction());
    }

    @Test
    public void linkedinCompaniesJobsAndPeople() throws Exception {
        // No network() call here, so the LinkedIn account, companies, jobs and people come from
        // networks.json as reloaded by data().
        String uid = query(connect(new Browser(), "linkedin", ""), "uid");
        Map<String, String> keys = new HashMap<>();
        // These property names carry LinkedIn's consumer key and secret into each bean call below.
        keys.put("dalicore.externalnetwork.linkedin.consumerkey", "linkedin-key");
        keys.put("dalicore.externalnetwork.linkedin.consumersecret", "linkedin-secret");
        DaliCoreSocialBean social = Deployment.bean(DaliCoreSocialBean.class);
        Collection<Company> companies = social.searchCompanies(KEY, uid, "example", keys);
        assertEquals("Example Corp", companies.iterator().next().getName());
        assertEquals("https://example.com", social.getCompany(KEY, uid, "1337", "linkedin", keys).getWebsiteUrl());
        Job job = social.searchJobs(KEY, uid, "Example Corp", "linkedin", keys).iterator().next();
        assertEquals("Java Developer", job.getPosition().getTitle());
        assertEquals("Java", job.getDescriptionSnippet());
        Collection<Actor> people = social.searchPeople(KEY, uid, "pete", keys);
        assertEquals("Example", people.iterator().next().getLastName());
        // A keyword matching no person gives an empty collection, not an error.
        assertTrue(social.searchPeople(KEY, uid, "nobody", keys).isEmpty());
    }

    @Test
    public void aNetworkNamedByItsClassName() throws Exception {
        String name = ClassNamedNetwork.class.getName();
        // An empty property map is enough when the name is the class name itself; the returned
        // network must report that name.
        ExternalNetwork network = Deployment.bean(DaliCoreSocialBean.class).getExternalNetwork(KEY, name, new HashMap<String, String>());
        assertEquals(name, network.getName());
        Browser browser = new Browser().get(SocialHandlerTest.SOCIAL + "connect/" + name + "?callback=" + LOCAL);
        // ClassNamedNetwork.connect answers with the callback it was handed, so the body shows the
        // handler passing its own callback for this network, not LOCAL.
        assertEquals(Deployment.BASE + "dalicoresocial/callback/" + name, browser.body);
    }

    @Test
    public void aDeployedLocatorIsAskedForTheNetworkByItsName() throws Exception {
        final ExternalNetworkLocator locator = new ExternalNetworkLocator() {
            @Override
            public ExternalNetwork create(String networkName, String uid) {
                return new ClassNamedNetwork(null, null, networkName);
            }
        };
        // One locator, as CDI hands it in when the deploying application has one.
        Field locators = DaliCoreSocialBean.class.getDeclaredField("externalNetworkLocators");
        // The bean is made with new, outside the container, so its private locator field is filled
        // by reflection.
        locators.setAccessible(true);
        DaliCoreSocialBean social = new DaliCoreSocialBean();
        // The proxy acts as CDI's Instance: iterator yields the one locator and every other call
        // answers false, which is what a boolean query such as isUnsatisfied receives.
        locators.set(social, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Instance.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return "iterator".equals(method.getName()) ? Collections.singleton(locator).iterator() : false;
            }
        }));
        // The locator builds a ClassNamedNetwork under whatever name it is asked for, so "twitter"
        // is expected to come from it and not from the built-in networks.
        assertEquals("twitter", social.getExternalNetwork(KEY, "twitter", null).getName());
    }

    @Test
    public void failingNetworksAnswer400AndDisconnectRemovesTheLink() throws Exception {
        // fail makes every Twitter endpoint answer 503, which the handler is expected to turn into
        // 400.
        NetworksStandIn.load("{\"twitter\": {\"fail\": true}}");
        assertEquals(400, connect(new Browser(), "twitter", "").status);
        // Stops at the redirect to the handler's own callback, so Facebook has issued a code that
        // is not yet exchanged; failing Facebook before that callback makes the token exchange
        // answer 503.
        Browser browser = new Browser().follow(SocialHandlerTest.SOCIAL + "connect/facebook?daliKey=" + KEY + "&callback=" + LOCAL,
                SocialHandlerTest.SOCIAL + "callback");
        NetworksStandIn.load("{\"facebook\": {\"fail\": true}}");
        assertEquals(400, browser.get(browser.location).status);

        String uid = query(connect(new Browser(), "googleplus", ""), "uid");
        // Disconnecting googleplus answers 200 and removes it from the user's accounts.
        assertEquals(200, browser.get(SocialHandlerTest.SOCIAL + "disconnect/googleplus/" + uid + "?daliKey=" + KEY).status);
        assertFalse(browser.get(SocialHandlerTest.SOCIAL + "accounts/" + uid + "?daliKey=" + KEY).body.contains("googleplus"));
        for (String network : new String[] {"facebook", "google", "googleplus", "linkedin"}) {
            // An empty account id must make each of these networks' connects fail with 400;
            // loading facebook here also replaces its fail data from above.
            network(network, account("", "No", "Id"));
            assertEquals(network, 400, connect(new Browser(), network, "").status);
        }
    }
}
