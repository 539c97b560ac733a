/*
 * Unlike the networks, NetworksStandIn keeps every token, code and request token it issues in one
 * in-memory map for the life of the JVM: nothing expires, whatever expires or expires_in an answer
 * reports, and load replaces only network data, never these grants.
 */
package com.elvabex.dali.stubs;

import com.sun.jersey.oauth.signature.OAuthParameters;
import com.sun.jersey.oauth.signature.OAuthRequest;
import com.sun.jersey.oauth.signature.OAuthSecrets;
import com.sun.jersey.oauth.signature.OAuthSignature;
import com.sun.jersey.oauth.signature.OAuthSignatureException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.tomee.embedded.LifecycleTask;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A plain stand-in for the social networks' sign-in and APIs (Facebook, Twitter, Google, Google+
 * and LinkedIn), not the networks themselves: it serves over HTTPS on this machine the endpoints
 * that 003_social's network classes call, under the networks' own host names (a hosts file points
 * them here, see prepare.sh). It issues tokens, secrets, codes and verifiers, accepts in an
 * exchange only what it issued, and checks the OAuth 1 signatures with the consumer's secret. Its
 * sign-in pages act as an approving user: they redirect to the callback at once. What it answers
 * is computed from the data it is given per network: consumerKey, consumerSecret, the signed-in
 * account (id, firstName, lastName, screenName, email, picture, posts, friends), LinkedIn's
 * companies, jobs and people, and "fail", which makes every endpoint of the network answer 503.
 * Before TomEE's launcher starts the container (a LifecycleTask registered as a service), it
 * loads networks.json and serves on port 443.
 */
public class NetworksStandIn implements LifecycleTask {

    private static final Map<String, String> NETWORKS = new HashMap<>();
    private static final Map<String, JSONObject> DATA = new ConcurrentHashMap<>();
    private static final Map<String, Grant> GRANTS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;

    static {
        NETWORKS.put("www.facebook.com", "facebook");
        NETWORKS.put("graph.facebook.com", "facebook");
        NETWORKS.put("api.twitter.com", "twitter");
        NETWORKS.put("www.google.com", "google");
        NETWORKS.put("www-opensocial.googleusercontent.com", "google");
        NETWORKS.put("accounts.google.com", "googleplus");
        NETWORKS.put("www.googleapis.com", "googleplus");
        NETWORKS.put("api.linkedin.com", "linkedin");
    }

    /** A token, code or request token the stand-in issued, with what it grants. */
    private static class Grant {
        String network;
        String kind;
        String token;
        String secret;
        String callback;
        String verifier;
        JSONObject account;
    }

    /** A refused request: the status and the reason. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    @Override
    public Closeable beforeContainerStartup() {
        run();
        return null;
    }

    /** Loads networks.json and serves on port 443 with the JVM's trust store as key store. */
    public void run() {
        try (InputStream in = NetworksStandIn.class.getResourceAsStream("/networks.json")) {
            load(new String(read(in), StandardCharsets.UTF_8));
            start(443, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Replaces the data of the networks named in the JSON object. */
    public static void load(String json) throws JSONException {
        JSONObject networks = new JSONObject(json);
        for (String network : names(networks)) {
            DATA.put(network, networks.getJSONObject(network));
        }
    }

    public static synchronized void start(int port, String keyStore, String password) throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String network = NETWORKS.get(host);
        JSONObject data = network == null ? null : DATA.get(network);
        try {
            if (data == null || data.optBoolean("fail")) {
                throw new Refused(503, "unavailable");
            }
            Map<String, List<String>> params = parameters(exchange);
            Object[] answer = answer(exchange, host, network, data, exchange.getRequestURI().getRawPath(), params);
            if (answer[0] == null) {
                exchange.getResponseHeaders().set("Location", (String) answer[1]);
                exchange.sendResponseHeaders(302, -1);
            } else {
                send(exchange, 200, (String) answer[0], answer[1].toString());
            }
        } catch (Refused refused) {
            send(exchange, refused.status, "text/plain", refused.getMessage());
        } catch (JSONException ex) {
            send(exchange, 500, "text/plain", ex.toString());
        } finally {
            exchange.close();
        }
    }

    /** The answer as {media type, body}, or {null, location} for a redirect. */
    private static Object[] answer(HttpExchange exchange, String host, String network, JSONObject data, String path,
            Map<String, List<String>> params) throws Refused, JSONException {
        String key = data.getString("consumerKey");
        String secret = data.getString("consumerSecret");
        switch (host + path) {
            // Facebook and Google+: OAuth 2
            case "www.facebook.com/dialog/oauth":
            case "accounts.google.com/o/oauth2/auth": {
                require(key.equals(first(params, "client_id")), "unknown client_id");
                Grant code = issue(network, "code", data.getJSONObject("account"));
                code.callback = first(params, "redirect_uri");
                // Only code is appended to the redirect: a state parameter sent to the dialog is
                // not passed back, and redirect_uri is not checked against a registered address,
                // whereas Facebook and Google return state unchanged and refuse unregistered
                // redirect URIs.
                return redirect(code.callback, "code=" + code.token);
            }
            case "graph.facebook.com/oauth/access_token":
            case "accounts.google.com/o/oauth2/token": {
                require(key.equals(first(params, "client_id")) && secret.equals(first(params, "client_secret")), "bad client");
                Grant code = take(network, "code", first(params, "code"));
                String redirect = first(params, "redirect_uri");
                require(code.callback.equals(redirect) || code.callback.equals(decode(redirect)), "redirect_uri mismatch");
                Grant bearer = issue(network, "bearer", code.account);
                if (network.equals("facebook")) {
                    return new Object[] {"text/plain", "access_token=" + bearer.token + "&expires=5183999"};
                }
                return json(new JSONObject().put("access_token", bearer.token).put("token_type", "Bearer").put("expires_in", 3600));
            }
            case "graph.facebook.com/me": {
                JSONObject me = bearer(network, params);
                return json(facebookPerson(me).putOpt("email", me.opt("email")));
            }
            case "graph.facebook.com/me/home": {
                JSONArray items = new JSONArray();
                for (JSONObject[] post : posts(bearer(network, params), true)) {
                    items.put(new JSONObject().put("id", post[0].getString("id")).put("type", "status")
                            .put("message", post[0].optString("text")).put("created_time", date("yyyy-MM-dd'T'HH:mm:ss'+0000'", post[0]))
                            .put("from", new JSONObject().put("id", post[1].getString("id")).put("name", name(post[1]))));
                }
                // All posts go out in one answer with no paging object, unlike the Graph API,
                // whose lists come in pages with paging links.
                return json(new JSONObject().put("data", items));
            }
            case "graph.facebook.com/me/friends": {
                JSONArray friends = new JSONArray();
                for (JSONObject friend : list(bearer(network, params), "friends")) {
                    friends.put(facebookPerson(friend).put("username", friend.optString("screenName")));
                }
                return json(new JSONObject().put("data", friends));
            }
            case "www.googleapis.com/plus/v1/people/me": {
                return json(googlePerson(bearer(network, params)));
            }
            case "www.googleapis.com/plus/v1/people/me/activities/public": {
                JSONArray items = new JSONArray();
                for (JSONObject[] post : posts(bearer(network, params), false)) {
                    items.put(new JSONObject().put("id", post[0].getString("id")).put("url", post[0].optString("url"))
                            .put("title", post[0].optString("title")).put("object", new JSONObject().put("originalContent", post[0].optString("text")))
                            .put("published", date("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", post[0])).put("actor", googlePerson(post[1])));
                }
                return json(new JSONObject().put("items", items));
            }
            // Twitter, Google and LinkedIn: OAuth 1.0a
            case "api.twitter.com/oauth/request_token":
            case "www.google.com/accounts/OAuthGetRequestToken":
            case "api.linkedin.com/uas/oauth/requestToken": {
                OAuthParameters oauth = verify(exchange, host, params, key, secret, null);
                Grant request = issue(network, "request", null);
                request.callback = oauth.getCallback();
                String form = "oauth_token=" + encode(request.token) + "&oauth_token_secret=" + encode(request.secret) + "&oauth_callback_confirmed=true";
                if (network.equals("linkedin")) {
                    form += "&xoauth_request_auth_url=" + encode("https://api.linkedin.com/uas/oauth/authorize");
                }
                return new Object[] {"application/x-www-form-urlencoded", form};
            }
            case "api.twitter.com/oauth/authenticate":
            case "www.google.com/accounts/OAuthAuthorizeToken":
            case "api.linkedin.com/uas/oauth/authorize": {
                String token = first(params, "oauth_token");
                Grant request = GRANTS.get(String.valueOf(token));
                require(request != null && request.network.equals(network) && request.kind.equals("request"), "unknown oauth_token");
                request.account = data.getJSONObject("account");
                request.verifier = random();
                // OAuth 1.0a: the callback is the one sent with the request token, not one on this page.
                return redirect(request.callback, "oauth_token=" + encode(token) + "&oauth_verifier=" + encode(request.verifier));
            }
            case "api.twitter.com/oauth/access_token":
            case "www.google.com/accounts/OAuthGetAccessToken":
            case "api.linkedin.com/uas/oauth/accessToken": {
                OAuthParameters oauth = verify(exchange, host, params, key, secret, "request");
                Grant request = GRANTS.get(oauth.getToken());
                require(request.verifier != null && request.verifier.equals(oauth.getVerifier()), "token not approved or wrong verifier");
                GRANTS.remove(oauth.getToken());
                Grant access = issue(network, "access", request.account);
                return new Object[] {"application/x-www-form-urlencoded",
                    "oauth_token=" + encode(access.token) + "&oauth_token_secret=" + encode(access.secret)};
            }
            case "api.twitter.com/1/account/verify_credentials.json": {
                return json(twitterPerson(signed(exchange, host, params, key, secret)));
            }
            case "api.twitter.com/1/statuses/home_timeline.json": {
                JSONArray statuses = new JSONArray();
                for (JSONObject[] post : posts(signed(exchange, host, params, key, secret), true)) {
                    statuses.put(new JSONObject().put("id", post[0].getString("id")).put("text", post[0].optString("text"))
                            .put("created_at", date("EEE MMM dd HH:mm:ss '+0000' yyyy", post[0])).put("user", twitterPerson(post[1])));
                }
                return json(statuses);
            }
            case "api.twitter.com/1/friends/ids.json": {
                JSONObject me = signed(exchange, host, params, key, secret);
                require(me.getString("id").equals(first(params, "user_id")), "user_id is not the signed-in user");
                JSONArray ids = new JSONArray();
                for (JSONObject friend : list(me, "friends")) {
                    ids.put(Long.parseLong(friend.getString("id")));
                }
                // Every friend id goes out at once with next_cursor 0, whereas Twitter pages
                // friends/ids, at most 5000 ids per page, and gives a nonzero cursor while more
                // follow.
                return json(new JSONObject().put("ids", ids).put("next_cursor", 0));
            }
            case "api.twitter.com/1/users/lookup.json": {
                JSONObject me = signed(exchange, host, params, key, secret);
                List<String> ids = Arrays.asList(String.valueOf(first(params, "user_id")).split(","));
                if (ids.size() > 100) {
                    throw new Refused(403, "Too many terms specified in query.");
                }
                JSONArray users = new JSONArray();
                for (JSONObject friend : list(me, "friends")) {
                    if (ids.contains(friend.getString("id"))) {
                        users.put(twitterPerson(friend));
                    }
                }
                return json(users);
            }
            case "www-opensocial.googleusercontent.com/api/people/@me/@self": {
                JSONObject me = signed(exchange, host, params, key, secret);
                String accept = exchange.getRequestHeaders().getFirst("Accept");
                if (accept != null && !accept.contains("json") && !accept.contains("*/*")) {
                    throw new Refused(406, "served as JSON only");
                }
                return json(new JSONObject().put("entry", new JSONObject().put("id", me.getString("id")).put("displayName", me.optString("screenName"))
                        .put("name", new JSONObject().put("givenName", me.optString("firstName")).put("familyName", me.optString("lastName")))
                        .put("thumbnailUrl", me.optString("picture"))));
            }
            case "api.linkedin.com/v1/company-search": {
                signed(exchange, host, params, key, secret);
                StringBuilder companies = new StringBuilder();
                for (JSONObject company : list(data, "companies")) {
                    if (contains(company.optString("name"), first(params, "keywords"))) {
                        companies.append(company(company));
                    }
                }
                return xml("<company-search><companies>" + companies + "</companies></company-search>");
            }
            case "api.linkedin.com/v1/job-search": {
                signed(exchange, host, params, key, secret);
                StringBuilder jobs = new StringBuilder();
                for (JSONObject job : list(data, "jobs")) {
                    if (job.optString("company").equalsIgnoreCase(first(params, "company-name"))) {
                        jobs.append("<job>").append(element("id", job.getString("id"))).append("</job>");
                    }
                }
                return xml("<job-search><jobs>" + jobs + "</jobs></job-search>");
            }
            case "api.linkedin.com/v1/people-search": {
                signed(exchange, host, params, key, secret);
                StringBuilder people = new StringBuilder();
                for (JSONObject person : list(data, "people")) {
                    if (contains(name(person), first(params, "keywords"))) {
                        people.append(linkedinPerson(person, false));
                    }
                }
                return xml("<people-search><people>" + people + "</people></people-search>");
            }
            default:
                return linkedinItem(exchange, host, path, params, data, key, secret);
        }
    }

    /** LinkedIn's profile, company and job, whose paths carry the id and a field selector. */
    private static Object[] linkedinItem(HttpExchange exchange, String host, String path, Map<String, List<String>> params,
            JSONObject data, String key, String secret) throws Refused, JSONException {
        // The field selector after ':' is dropped and the fields sent are fixed, whereas LinkedIn
        // returns only the fields the selector names.
        String item = decode(path).replaceFirst(":\\(.*$", "");
        if (host.equals("api.linkedin.com") && item.equals("/v1/people/~")) {
            return xml(linkedinPerson(signed(exchange, host, params, key, secret), true));
        }
        if (host.equals("api.linkedin.com") && item.matches("/v1/(companies|jobs)/[^/]+")) {
            signed(exchange, host, params, key, secret);
            String[] parts = item.split("/");
            for (JSONObject found : list(data, parts[2])) {
                if (found.getString("id").equals(parts[3])) {
                    return xml(parts[2].equals("companies") ? company(found) : "<job>" + element("id", found.getString("id"))
                            + "<position>" + element("title", found.optString("title")) + "</position>"
                            + element("description", found.optString("description"))
                            + element("description-snippet", found.optString("snippet")) + "</job>");
                }
            }
            throw new Refused(404, "no such " + parts[2]);
        }
        throw new Refused(404, "not served: " + host + path);
    }

    private static String company(JSONObject company) throws JSONException {
        return "<company>" + element("id", company.getString("id")) + element("name", company.optString("name"))
                + element("website-url", company.optString("website")) + element("logo-url", company.optString("logo"))
                + element("description", company.optString("description")) + "</company>";
    }

    private static String linkedinPerson(JSONObject person, boolean profile) throws JSONException {
        return "<person>" + element("id", person.getString("id")) + element("first-name", person.optString("firstName"))
                + element("last-name", person.optString("lastName"))
                + (profile ? element("email-address", person.optString("email")) + element("picture-url", person.optString("picture")) : "")
                + "</person>";
    }

    private static JSONObject facebookPerson(JSONObject person) throws JSONException {
        return new JSONObject().put("id", person.getString("id")).put("first_name", person.optString("firstName"))
                .put("last_name", person.optString("lastName"))
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", person.optString("picture"))));
    }

    private static JSONObject twitterPerson(JSONObject person) throws JSONException {
        return new JSONObject().put("id", Long.parseLong(person.getString("id"))).put("screen_name", person.optString("screenName"))
                .put("name", name(person)).put("profile_image_url", person.optString("picture"));
    }

    private static JSONObject googlePerson(JSONObject person) throws JSONException {
        return new JSONObject().put("id", person.getString("id")).put("displayName", person.optString("screenName"))
                .put("name", new JSONObject().put("givenName", person.optString("firstName")).put("familyName", person.optString("lastName")))
                .put("image", new JSONObject().put("url", person.optString("picture")));
    }

    /** The posts of an account, and of its friends for a home stream, each with its author. */
    private static List<JSONObject[]> posts(JSONObject account, boolean withFriends) throws JSONException {
        List<JSONObject> authors = new LinkedList<>();
        authors.add(account);
        if (withFriends) {
            authors.addAll(list(account, "friends"));
        }
        List<JSONObject[]> posts = new LinkedList<>();
        for (JSONObject author : authors) {
            for (JSONObject post : list(author, "posts")) {
                posts.add(new JSONObject[] {post, author});
            }
        }
        return posts;
    }

    /** The account of an OAuth 2 bearer token given as access_token. */
    private static JSONObject bearer(String network, Map<String, List<String>> params) throws Refused {
        Grant bearer = GRANTS.get(String.valueOf(first(params, "access_token")));
        require(bearer != null && bearer.network.equals(network) && bearer.kind.equals("bearer"), "invalid access_token");
        return bearer.account;
    }

    /** The account of an OAuth 1 access token that signed the request. */
    private static JSONObject signed(HttpExchange exchange, String host, Map<String, List<String>> params, String key, String secret)
            throws Refused {
        return GRANTS.get(verify(exchange, host, params, key, secret, "access").getToken()).account;
    }

    /** Checks the consumer key, the token (of the given kind, if any) and the HMAC-SHA1 signature. */
    private static OAuthParameters verify(final HttpExchange exchange, final String host, final Map<String, List<String>> params,
            String key, String secret, String tokenKind) throws Refused {
        OAuthRequest request = new OAuthRequest() {
            @Override
            public String getRequestMethod() {
                return exchange.getRequestMethod();
            }

            @Override
            public URL getRequestURL() {
                try {
                    return new URL("https://" + host + exchange.getRequestURI().getRawPath());
                } catch (MalformedURLException ex) {
                    throw new IllegalArgumentException(ex);
                }
            }

            @Override
            public Set<String> getParameterNames() {
                return params.keySet();
            }

            @Override
            public List<String> getParameterValues(String name) {
                return params.get(name);
            }

            @Override
            public List<String> getHeaderValues(String name) {
                return exchange.getRequestHeaders().get(name);
            }

            @Override
            public void addHeaderValue(String name, String value) {
                throw new IllegalStateException("read only");
            }
        };
        OAuthParameters oauth = new OAuthParameters().readRequest(request);
        require(key.equals(oauth.getConsumerKey()), "unknown consumer key");
        Grant token = null;
        if (tokenKind != null) {
            token = GRANTS.get(String.valueOf(oauth.getToken()));
            require(token != null && token.kind.equals(tokenKind) && token.network.equals(NETWORKS.get(host)), "unknown token");
        }
        try {
            require(OAuthSignature.verify(request, oauth, new OAuthSecrets().consumerSecret(secret)
                    .tokenSecret(token == null ? null : token.secret)), "invalid signature");
        } catch (OAuthSignatureException ex) {
            throw new Refused(401, ex.toString());
        }
        return oauth;
    }

    private static Grant issue(String network, String kind, JSONObject account) {
        Grant grant = new Grant();
        grant.network = network;
        grant.kind = kind;
        grant.secret = random();
        grant.account = account;
        grant.token = random();
        GRANTS.put(grant.token, grant);
        return grant;
    }

    private static Grant take(String network, String kind, String key) throws Refused {
        Grant grant = GRANTS.remove(String.valueOf(key));
        require(grant != null && grant.network.equals(network) && grant.kind.equals(kind), "unknown " + kind);
        return grant;
    }

    private static void require(boolean condition, String reason) throws Refused {
        if (!condition) {
            // Every failed check answers 401 with the reason as plain text, whereas Facebook's and
            // Google's APIs report their errors as JSON bodies.
            throw new Refused(401, reason);
        }
    }

    private static Map<String, List<String>> parameters(HttpExchange exchange) throws IOException {
        Map<String, List<String>> params = new LinkedHashMap<>();
        addForm(params, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addForm(params, new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addForm(Map<String, List<String>> params, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String name = decode(nameValue[0]);
            if (!params.containsKey(name)) {
                params.put(name, new LinkedList<String>());
            }
            params.get(name).add(nameValue.length > 1 ? decode(nameValue[1]) : "");
        }
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<JSONObject> list(JSONObject object, String name) throws JSONException {
        List<JSONObject> list = new LinkedList<>();
        JSONArray array = object.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new LinkedList<>();
        for (Iterator<?> keys = object.keys(); keys.hasNext();) {
            names.add((String) keys.next());
        }
        return names;
    }

    private static String name(JSONObject person) {
        return (person.optString("firstName") + " " + person.optString("lastName")).trim();
    }

    private static boolean contains(String text, String keywords) {
        return keywords != null && text.toLowerCase(Locale.US).contains(keywords.toLowerCase(Locale.US));
    }

    private static String date(String pattern, JSONObject post) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(post.getLong("time")));
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static Object[] json(Object json) {
        return new Object[] {"application/json", json};
    }

    private static Object[] xml(String xml) {
        return new Object[] {"application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml};
    }

    private static Object[] redirect(String callback, String query) throws Refused {
        require(callback != null, "no callback");
        return new Object[] {null, callback + (callback.contains("?") ? "&" : "?") + query};
    }

    private static String random() {
        return new BigInteger(130, RANDOM).toString(32);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
