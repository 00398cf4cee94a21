package com.obnomex.standin;

import com.obnomex.p4p.Platform;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in: a small HTTP server on a free loopback port that serves the stand-ins of the outside
 * servers, one handler each (PlatformServer and AccountServer are the publisher's platform).
 * Tests start it and point the app at getBaseUrl(); main() starts it for a manual run of the app.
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
	 * Starts the platform stand-in with its data; args: companyId user password mainJsonPath.
	 */
	public static void main(String[] args) throws IOException
	{
		PlatformServer platform = new PlatformServer(new File("stubs/data/p4p"), Integer.parseInt(args[0]), args[1], args[2], args[3]);
		AccountServer account = new AccountServer(new File("stubs/data/p4p"), args[1], args[2]);
		StandInServer server = new StandInServer().add("/", platform)
				.add(String.format(Platform.PATH_ACCOUNT, Integer.parseInt(args[0]), ""), account).start();
		platform.setBaseUrl(server.getBaseUrl());
		System.out.println(server.getBaseUrl());
	}
}
