/*
 * Wraps one OkHttpClient with 60-second connect and read timeouts.
 * getAuthorizedHttpClientBasicAuth derives clients from it that share its settings and add an
 * Authorization header. A Request is made with POST or GET, optionally given a form or XML body,
 * and run with execSync, which blocks and turns every outcome into a Response holding a status
 * code and body text.
 */
package com.obnomex.p4p;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * The framework's HTTP client (OkHttp): blocking requests built fluently, the platform's with its
 * basic auth.
 */
public class P4PHttp
{
	private final OkHttpClient mClient = new OkHttpClient.Builder()
			.connectTimeout(60, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.build();

	/**
	 * A client that sends the given basic auth with every request.
	 */
	public OkHttpClient getAuthorizedHttpClientBasicAuth(String user, String pass)
	{
		// A null user or password is sent as empty text; the header value is encoded once here and
		// reused for every request of the derived client.
		final String credential = Credentials.basic(user == null ? "" : user, pass == null ? "" : pass);
		return mClient.newBuilder()
				.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("Authorization", credential).build()))
				.build();
	}

	public Request POST(String url)
	{
		return new Request(url, mClient, true);
	}

	public Request POST(String url, OkHttpClient client)
	{
		return new Request(url, client, true);
	}

	public Request GET(String url, OkHttpClient client)
	{
		return new Request(url, client, false);
	}

	public static class Request
	{
		private final String mUrl;
		private final OkHttpClient mClient;
		private final boolean mPost;
		private RequestBody mBody;

		Request(String url, OkHttpClient client, boolean post)
		{
			mUrl = url;
			mClient = client;
			mPost = post;
		}

		public Request postParams(Map<String, String> params)
		{
			FormBody.Builder form = new FormBody.Builder();
			for(Map.Entry<String, String> e : params.entrySet()) {
				// Entries with null values are skipped, so optional fields such as a missing store
				// user are left out of the form.
				if(e.getValue() != null) {
					form.add(e.getKey(), e.getValue());
				}
			}
			// Each body setter replaces the previous body, so only the last one set is sent.
			mBody = form.build();
			return this;
		}

		public Request postXmlText(String xml)
		{
			mBody = RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), xml);
			return this;
		}

		/**
		 * Runs the request on the calling thread. A failed connection gives code 0 and no content.
		 */
		public Response execSync()
		{
			okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(mUrl);
			if(mPost) {
				// A POST without a body sends an empty form; for GET any body that was set is
				// ignored.
				b.post(mBody != null ? mBody : new FormBody.Builder().build());
			}
			// try-with-resources closes the response after its body has been read fully as text.
			try(okhttp3.Response r = mClient.newCall(b.build()).execute())
			{
				// Error statuses do not raise exceptions here: any code is returned with its body.
				return new Response(r.code(), r.body() != null ? r.body().string() : null);
			}
			catch(IOException | IllegalArgumentException e)
			{
				// Network failures and malformed URLs (IllegalArgumentException) both give code 0,
				// which Platform.json treats like any non-200 answer.
				return new Response(0, null);
			}
		}
	}

	public static class Response
	{
		private final int mCode;
		private final String mContent;
		Response(int code, String content)
		{
			mCode = code;
			mContent = content;
		}

		public int code()
		{
			return mCode;
		}

		public String getContentStr()
		{
			return mContent;
		}
	}
}
