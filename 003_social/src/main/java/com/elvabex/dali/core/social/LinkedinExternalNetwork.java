/*
 * Connects users to LinkedIn over OAuth 1.0a and reads profile, people, company and job data
 * through its XML API. The three-legged sign-in must run in order. connect obtains a request
 * token, stores it and redirects the user to LinkedIn. callback exchanges the stored token plus
 * the verifier for an access token and persists it. createOnlineAccount uses that access token to
 * read the member profile and map it to an OnlineAccount. The search and lookup methods sign each
 * request with the access token held by the OnlineAccount, and JAXB holder classes bind the
 * wrapped result lists.
 */
package com.elvabex.dali.core.social;

import com.elvabex.dali.core.ejb.DaliCoreException;
import com.elvabex.dali.core.entity.User;
import com.elvabex.dali.core.social.entity.Actor;
import com.elvabex.dali.core.social.entity.Company;
import com.elvabex.dali.core.social.entity.ExternalToken;
import com.elvabex.dali.core.social.entity.Friend;
import com.elvabex.dali.core.social.entity.Job;
import com.elvabex.dali.core.social.entity.OnlineAccount;
import com.elvabex.dali.core.social.entity.Stream;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.oauth.client.OAuthClientFilter;
import com.sun.jersey.oauth.signature.OAuthParameters;
import com.sun.jersey.oauth.signature.OAuthSecrets;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LinkedinExternalNetwork extends ExternalNetwork {

    /**
     * Uses the fixed network name "linkedin". That name, returned by getName, is the key under
     * which tokens and online accounts are stored and looked up, so it must match between connect,
     * callback and createOnlineAccount.
     */
    public LinkedinExternalNetwork(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret, "linkedin");
    }

    /**
     * Lets the caller choose the network name, for example to keep two registrations with
     * different consumer keys apart in storage.
     */
    public LinkedinExternalNetwork(String consumerKey, String consumerSecret, String name) {
        super(consumerKey, consumerSecret, name);
    }

    /**
     * First leg of the OAuth handshake: posts a request-token call signed only with the consumer
     * key and secret and carrying the callback URL, then answers with a 303 See Other to
     * LinkedIn's authorisation page.
     */
    @Override
    public Response connect(String callback) {
        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1").consumerKey(consumerKey).version("1.0").callback(callback);
        OAuthSecrets secrets = new OAuthSecrets().consumerSecret(consumerSecret);
        OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(), params, secrets);

        WebResource wr = client.resource("https://api.linkedin.com");
        wr.addFilter(filter);

        Form form = new Form();
        // Requests basic profile and e-mail permission; createOnlineAccount later reads
        // email-address, which needs the e-mail scope.
        form.add("scope", "r_basicprofile r_emailaddress");

        ClientResponse clientResponse = wr.path("/uas/oauth/requestToken").type("application/x-www-form-urlencoded").post(ClientResponse.class, form);
        if (clientResponse.getStatus() == 200) {
            Form responseParameters = clientResponse.getEntity(Form.class);
            String url = responseParameters.getFirst("xoauth_request_auth_url");
            String token = responseParameters.getFirst("oauth_token");
            String tokenSecret = responseParameters.getFirst("oauth_token_secret");

            // The request token and its secret are persisted because callback runs in a later
            // request and must rebuild the signing secrets from them.
            ExternalToken externalToken = new ExternalToken();
            externalToken.setNetwork(getName());
            externalToken.setType(ExternalToken.Type.REQUEST_TOKEN);
            externalToken.setCreationDate(System.currentTimeMillis());
            externalToken.setToken(token);
            externalToken.setSecret(tokenSecret);

            externalNetworkBean.createExternalToken(externalToken);

            try {
                // The token is URL-encoded before being appended, so a token "a b" would be sent
                // as "a+b". The redirect URL is built by plain string joining, so the auth URL is
                // assumed to carry no query of its own.
                return Response.seeOther(new URI(url + "?" + "oauth_token" + "=" + URLEncoder.encode(token, "UTF-8"))).build();
            } catch (UnsupportedEncodingException ex) {
                throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
            } catch (URISyntaxException ex) {
                throw new WebApplicationException(ex, Response.Status.INTERNAL_SERVER_ERROR);
            }
        } else {
            Constants.LOGGER.log(Level.INFO, "Twitter did not allow us to connect, statuscode = {0}", clientResponse.getStatus());
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Second leg: finds the stored request token by network name, type and token value. An unknown
     * token, or any non-200 answer from LinkedIn, ends in a 400.
     */
    @Override
    public ExternalToken callback(String requestToken, String verifier) {
        ExternalToken externalRequestToken = externalNetworkBean.findExternalToken(getName(), ExternalToken.Type.REQUEST_TOKEN, requestToken);
        if (externalRequestToken != null) {
            WebResource wr = client.resource("https://api.linkedin.com");

            // The access-token call must be signed with the request token, its secret and the
            // verifier that LinkedIn passed back to the callback.
            OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1").consumerKey(consumerKey).version("1.0").token(externalRequestToken.getToken())
                    .verifier(verifier);
            OAuthSecrets secrets = new OAuthSecrets().tokenSecret(externalRequestToken.getSecret()).consumerSecret(consumerSecret);
            OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(), params, secrets);

            wr.addFilter(filter);

            ClientResponse clientResponse = wr.path("/uas/oauth/accessToken").get(ClientResponse.class);
            if (clientResponse.getStatus() == 200) {
                Form responseParameters = clientResponse.getEntity(Form.class);
                String accessToken = responseParameters.getFirst("oauth_token");
                String accessTokenSecret = responseParameters.getFirst("oauth_token_secret");

                // The request token is deleted only after a 200 answer, so it cannot be exchanged
                // twice, while a failed exchange leaves it stored.
                externalNetworkBean.removeExternalToken(externalRequestToken.getId());

                ExternalToken externalAccessToken = new ExternalToken();
                externalAccessToken.setNetwork(getName());
                externalAccessToken.setType(ExternalToken.Type.ACCESS_TOKEN);
                externalAccessToken.setCreationDate(System.currentTimeMillis());
                externalAccessToken.setToken(accessToken);
                externalAccessToken.setSecret(accessTokenSecret);

                // Returns the access token as handed back by the bean after creation, not the
                // local object, so callers get whatever the bean's persisted form is.
                return externalNetworkBean.createExternalToken(externalAccessToken);
            } else {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Reads the member behind the access token and maps it to an OnlineAccount for the given app
     * key. An existing account for the same app key, network and LinkedIn id is reused. A User is
     * built only when the account has none, and nothing is saved here.
     */
    @Override
    public OnlineAccount createOnlineAccount(String appKey, ExternalToken accessToken) throws DaliCoreException {
        WebResource wr = client.resource("https://api.linkedin.com");

        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1").consumerKey(consumerKey).version("1.0").token(accessToken.getToken());
        OAuthSecrets secrets = new OAuthSecrets().tokenSecret(accessToken.getSecret()).consumerSecret(consumerSecret);
        OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(), params, secrets);

        wr.addFilter(filter);

        // The ~ selects the member who owns the token, and the bracketed list limits the reply to
        // the five fields read below.
        ClientResponse clientResponse = wr.path("/v1/people/~:(id,first-name,last-name,email-address,picture-url)").get(ClientResponse.class);

        if (clientResponse.getStatus() == 200) {
            // the profile comes back as XML; the fields are read with XPath
            String xml = clientResponse.getEntity(String.class);

            // Each field starts empty so that any parse or XPath failure below leaves a defined
            // value instead of null.
            String id = "";
            String firstName = "";
            String lastName = "";
            String pictureUrl = "";
            String email = "";

            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();

            try {
                InputSource source = new InputSource(new StringReader(xml));
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Any response carrying a DOCTYPE is rejected by the parser, so no entity
                // declarations are expanded; such input ends in the SAXException branch, the
                // fields keep their defaults, and without an id the call answers 400.
                documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = documentBuilderFactory.newDocumentBuilder().parse(source);

                // XPathExpression.evaluate to a string yields the text content, or an empty string
                // when the element is absent. So a profile without an id element takes the same
                // 400 path as a parse failure.
                XPathExpression idExpression = xpath.compile("/person/id");
                XPathExpression firstNameExpression = xpath.compile("/person/first-name");
                XPathExpression lastNameExpression = xpath.compile("/person/last-name");
                XPathExpression emailExpression = xpath.compile("/person/email-address");
                XPathExpression pictureUrlExpression = xpath.compile("/person/picture-url");
                id = idExpression.evaluate(document);
                firstName = firstNameExpression.evaluate(document);
                lastName = lastNameExpression.evaluate(document);
                pictureUrl = pictureUrlExpression.evaluate(document);
                email = emailExpression.evaluate(document);
            } catch (ParserConfigurationException ex) {
                Constants.LOGGER.log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Constants.LOGGER.log(Level.SEVERE, null, ex);
            } catch (SAXException ex) {
                Constants.LOGGER.log(Level.SEVERE, null, ex);
            } catch (XPathExpressionException ex) {
                Constants.LOGGER.log(Level.SEVERE, null, ex);
            }
            // An empty id is the only check; missing names, e-mail or picture are accepted as
            // empty strings.
            if (id.isEmpty()) {
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }

            OnlineAccount onlineAccount = externalNetworkBean.findOnlineAccount(appKey, getName(), id);
            if (onlineAccount == null) {
                onlineAccount = new OnlineAccount();
                onlineAccount.setAppKey(appKey);
                onlineAccount.setCreationDate(System.currentTimeMillis());
                onlineAccount.setNetwork(getName());
                onlineAccount.setAccountId(id);
            }

            // A user already linked to the account is left unchanged, so later logins do not
            // overwrite profile data with LinkedIn's current values.
            if (onlineAccount.getUser() == null) {
                User user = new User();

                user.setEmail(email);
                user.setFirstName(firstName);
                user.setLastName(lastName);
                // Set after the name fields, so the display name is taken from the user as filled
                // so far.
                user.setScreenName(user.getDisplayName());
                user.setDepiction(pictureUrl);

                onlineAccount.setUser(user);
            }
            return onlineAccount;

        } else {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
    }

    @Override
    public List<Stream> getStream(OnlineAccount account) {
        return new LinkedList<Stream>();
    }

    @Override
    public List<Friend> getFriends(OnlineAccount account) {
        return new LinkedList<Friend>();
    }

    /**
     * Signs a company-search call with the account's access token and returns the companies list
     * bound by SearchCompanyResults. The HTTP status is not checked before binding.
     */
    @Override
    public Collection<Company> searchCompanies(OnlineAccount account, String searchKey) {
        WebResource wr = client.resource("https://api.linkedin.com");
        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1").consumerKey(consumerKey).version("1.0").token(account.getAccessToken().getToken());
        OAuthSecrets secrets = new OAuthSecrets().tokenSecret(account.getAccessToken().getSecret()).consumerSecret(consumerSecret);
        OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(), params, secrets);

        // Adds a logging filter alongside the OAuth filter, so request and response traffic for
        // this call is written to the log.
        wr.addFilter(new LoggingFilter());
        wr.addFilter(filter);

        ClientResponse clientResponse = wr.path("v1/company-search").queryParam("keywords", searchKey).get(ClientResponse.class);

        SearchCompanyResults res = clientResponse.getEntity(SearchCompanyResults.class);

        return res.getCompany();
    }

    /**
     * Fetches one company by id with a field selector limited to id, name, website, logo and
     * description, and binds the reply straight to Company.
     */
    @Override
    public Company getCompany(OnlineAccount account, String cid) {
        WebResource wr = client.resource("https://api.linkedin.com");
        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1").consumerKey(consumerKey).version("1.0").token(account.getAccessToken().getToken());
        OAuthSecrets secrets = new OAuthSecrets().tokenSecret(account.getAccessToken().getSecret()).consumerSecret(consumerSecret);
        OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(), params, secrets);

        wr.addFilter(new LoggingFilter());
        wr.addFilter(filter);

        ClientResponse clientResponse = wr.path("v1/companies").path(cid + ":(id,name,website-url,logo-url,description)").get(ClientResponse.class);

        return clientResponse.getEntity(Company.class);
    }

    /**
     * The job search only yields job ids worth using. Each hit is therefore fetched again through
     * getDetailedJob, one extra signed request per job in search order, so a result of n jobs
     * costs n + 1 calls.
     */
    @Override
    public Collection<Job> searchJobsByCompany(OnlineAccount account, String companyName) {
        WebResource wr = client.resource("https://api.linkedin.com");
        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1").consumerKey(consumerKey).version("1.0").token(account.getAccessToken().getToken());
        OAuthSecrets secrets = new OAuthSecrets().tokenSecret(account.getAccessToken().getSecret()).consumerSecret(consumerSecret);
        OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(), params, secrets);

        wr.addFilter(new LoggingFilter());
        wr.addFilter(filter);

        ClientResponse clientResponse = wr.path("v1/job-search").queryParam("company-name", companyName).get(ClientResponse.class);

        SearchJobResults raw = clientResponse.getEntity(SearchJobResults.class);

        List<Job> rawJobs = raw.getJob();
        List<Job> answer = new LinkedList<Job>();
        for (Job candidate : rawJobs) {
            answer.add(getDetailedJob(account, candidate.getId()));
        }
        return answer;
    }

    /**
     * Reads one job with a selector for id, position title, description and snippet. The nested
     * position:(title) picks only the title inside position.
     */
    private Job getDetailedJob(OnlineAccount account, String jobId) {
        WebResource wr = client.resource("https://api.linkedin.com");
        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1").consumerKey(consumerKey).version("1.0").token(account.getAccessToken().getToken());
        OAuthSecrets secrets = new OAuthSecrets().tokenSecret(account.getAccessToken().getSecret()).consumerSecret(consumerSecret);
        OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(), params, secrets);

        wr.addFilter(new LoggingFilter());
        wr.addFilter(filter);

        ClientResponse clientResponse = wr.path("v1/jobs").path(jobId + ":(id,position:(title),description,description-snippet)").get(ClientResponse.class);

        return clientResponse.getEntity(Job.class);
    }

    /**
     * Searches members by keyword. On any non-200 status it logs the status and the body and
     * returns an empty collection instead of throwing. On success each bound Person is turned into
     * an Actor and collected in a HashSet, so how duplicates merge depends on Actor's equality.
     */
    @Override
    public Collection<Actor> searchPeople(OnlineAccount account, String keyword) {
        WebResource wr = client.resource("https://api.linkedin.com");

        OAuthParameters params = new OAuthParameters().signatureMethod("HMAC-SHA1").consumerKey(consumerKey).version("1.0").token(account.getAccessToken().getToken());
        OAuthSecrets secrets = new OAuthSecrets().tokenSecret(account.getAccessToken().getSecret()).consumerSecret(consumerSecret);
        OAuthClientFilter filter = new OAuthClientFilter(client.getProviders(), params, secrets);

        wr.addFilter(new LoggingFilter());
        wr.addFilter(filter);

        ClientResponse clientResponse = wr.path("v1/people-search").queryParam("keywords", keyword).get(ClientResponse.class);

        int status = clientResponse.getStatus();

        Set<Actor> answer = new HashSet<Actor>();
        if (status != 200) {
            Constants.LOGGER.log(Level.SEVERE, "Searching people on linkedin returned HTTP response {0}", status);
            String msg = clientResponse.getEntity(String.class);
            Constants.LOGGER.log(Level.INFO, "Detailed error message: {0}", msg);
            return answer;
        }
        SearchPeopleResults results = clientResponse.getEntity(SearchPeopleResults.class);

        List<Person> people = results.getPerson();
        for (Person person : people) {
            answer.add(person.toActor());
        }
        return answer;
    }

    /**
     * Binds the people-search root. Field access with a wrapper means a people element holding
     * repeated person elements, each named after the field.
     */
    @XmlRootElement(name = "people-search")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class SearchPeopleResults {

        @XmlElementWrapper(name = "people")
        private List<Person> person;

        public SearchPeopleResults() {
        }

        public List<Person> getPerson() {
            return person;
        }

        public void setPerson(List<Person> person) {
            this.person = person;
        }
    }

    /**
     * Maps the three person elements the code reads (first-name, last-name, id) onto fields.
     * toActor copies them to a new Actor, with id becoming the remote id.
     */
    @XmlRootElement(name = "person")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class Person {

        @XmlElement(name = "first-name")
        private String firstName;
        @XmlElement(name = "last-name")
        private String lastName;
        @XmlElement(name = "id")
        private String remoteId;

        public Person() {
        }

        public Actor toActor() {
            Actor answer = new Actor();
            answer.setFirstName(getFirstName());
            answer.setLastName(getLastName());
            answer.setRemoteId(getRemoteId());
            return answer;

        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getRemoteId() {
            return remoteId;
        }

        public void setRemoteId(String remoteId) {
            this.remoteId = remoteId;
        }
    }

    /**
     * Binds the job-search root through property access; the wrapper sits on the getter, so the
     * jobs element holds repeated job elements named after the property.
     */
    @XmlRootElement(name = "job-search")
    static class SearchJobResults {

        private List<Job> job;

        public SearchJobResults() {
        }

        @XmlElementWrapper(name = "jobs")
        public List<Job> getJob() {
            return job;
        }

        public void setJob(List<Job> job) {
            this.job = job;
        }
    }

    /**
     * Same pattern as the job results: a companies wrapper around repeated company elements, bound
     * through the getter.
     */
    @XmlRootElement(name = "company-search")
    static class SearchCompanyResults {

        private List<Company> company;

        public SearchCompanyResults() {
        }

        @XmlElementWrapper(name = "companies")
        public List<Company> getCompany() {
            return company;
        }

        public void setCompany(List<Company> company) {
            this.company = company;
        }
    }
}
