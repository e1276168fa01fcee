// Stand-in for the maker's tools (zenvizo.tools): one HTTP request on commons-httpclient 3.1. Form
// parameters make it a POST (UTF-8), none a GET; user and password are sent as basic authentication.
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class JBHttp {
	private final String url;
	private final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	private final List<Header> headers = new ArrayList<Header>();
	private String user;
	private String password;
	private boolean debug;
	private HttpMethodBase method;

	public JBHttp(String url) {
		this.url = url;
	}

	public void addHeader(String name, String value) {
		headers.add(new Header(name, value));
	}

	public void addParameter(String name, String value) {
		parameters.add(new NameValuePair(name, value == null ? "" : value));
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** Sends the request; returns the HTTP status code. */
	public int execute() throws IOException {
		HttpClient client = new HttpClient();
		if (parameters.isEmpty())
			method = new GetMethod(url);
		else {
			PostMethod post = new PostMethod(url);
			post.getParams().setContentCharset("UTF-8");
			post.setRequestBody(parameters.toArray(new NameValuePair[parameters.size()]));
			method = post;
		}
		for (Header h : headers)
			method.addRequestHeader(h);
		if (user != null) {
			client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
			client.getParams().setAuthenticationPreemptive(true);
		}
		if (debug)
			System.err.println("JBHttp " + method.getName() + " " + url + " " + parameters);
		int status = client.executeMethod(method);
		if (debug)
			System.err.println("JBHttp " + url + " : " + method.getStatusLine());
		return status;
	}

	public String getResponseAsString() throws IOException {
		String body = method.getResponseBodyAsString();
		if (body == null)
			body = "";
		if (debug)
			System.err.println("JBHttp " + url + " replied [" + body + "]");
		return body;
	}

	public BufferedReader getResponseAsReader() throws IOException {
		return new BufferedReader(new StringReader(getResponseAsString()));
	}

	/** The reply body as a stream, for downloads. */
	InputStream getResponseAsStream() throws IOException {
		return method.getResponseBodyAsStream();
	}

	public void close() {
		if (method != null)
			method.releaseConnection();
	}
}
