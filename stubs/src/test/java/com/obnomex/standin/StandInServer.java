package com.obnomex.standin;

import com.obnomex.p4p.Platform;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in: a small HTTP server on a free loopback port that serves the stand-ins of the outside
 * servers, one handler each (PlatformServer and AccountServer are the publisher's platform;
 * BookmarkServer, TopicMonitorServer, ArticleSearchServer and HcsbServer serve the URLs of its
 * main JSON's parameters; the ExtAboServer subclasses the other external subscription servers,
 * below /extabo). Tests start it and point the app at getBaseUrl(); main() starts it for a manual
 * run of the app.
 */
public class StandInServer
{
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();

	public StandInServer() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setExecutor(mExecutor);
	}

	/**
	 * Serves the requests below path with the handler.
	 */
	public StandInServer add(String path, HttpHandler handler)
	{
		mServer.createContext(path, handler);
		return this;
	}

	public StandInServer start()
	{
		mServer.start();
		return this;
	}

	public void stop()
	{
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public String getBaseUrl()
	{
		return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
	}

	/**
	 * The parameters of the request's query and of its form body.
	 */
	public static Map<String, String> params(HttpExchange ex) throws IOException
	{
		Map<String, String> params = form(ex.getRequestURI().getRawQuery());
		params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		return params;
	}

	/**
	 * The parameters of a query or a form body (null for none).
	 */
	public static Map<String, String> form(String raw) throws IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		for(String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if(eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	/**
	 * Answers with the JSON (an object or an array).
	 */
	public static void sendJson(HttpExchange ex, int code, Object json) throws IOException
	{
		send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Answers with the body, none when it is empty.
	 */
	public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException
	{
		ex.getResponseHeaders().add("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try(OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	/**
	 * Starts the platform stand-in with its data and the services its main JSON names; args:
	 * companyId user password mainJsonPath.
	 */
	public static void main(String[] args) throws IOException
	{
		File data = new File("stubs/data/p4p");
		PlatformServer platform = new PlatformServer(data, Integer.parseInt(args[0]), args[1], args[2], args[3]);
		AccountServer account = new AccountServer(data, args[1], args[2]);
		StandInServer server = new StandInServer().add("/", platform)
				.add(String.format(Platform.PATH_ACCOUNT, Integer.parseInt(args[0]), ""), account)
				.add("/extabo", new HcsbServer("extabo-client-placeholder", "extabo-secret-placeholder"))
				.add("/bookmarks", new BookmarkServer(platform)).add("/topics", new TopicMonitorServer(data, platform))
				.add("/articles", new ArticleSearchServer(data, platform)).start();
		platform.setBaseUrl(server.getBaseUrl());
		System.out.println(server.getBaseUrl());
	}
}
