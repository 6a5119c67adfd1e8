/*
 * Runs a loopback HTTP server for tests on a port the system picks, registers a handler per path,
 * and builds URLs from the port actually bound. Handlers can be added after start. serveHalting
 * declares a 2000-byte body and writes it in two halves with a latch-controlled pause between
 * them, so a test can act while a transfer is half done.
 */
package com.mivorio.dev794332.app985124;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 for the tests; paths map to handlers. */
final class LocalServer implements AutoCloseable
{
	final HttpServer server;

	LocalServer() throws IOException
	{
		// Port 0 lets the system choose a free port, which is why url reads the port back from
		// getAddress instead of storing a number.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	/** Serves fixed bytes of the given content type at path. */
	LocalServer serve(String path, String contentType, byte[] body)
	{
		return handle(path, exchange -> reply(exchange, contentType, body));
	}

	/** Serves 2000 bytes of audio at path: half, then started counts down, the rest once release does. */
	LocalServer serveHalting(String path, CountDownLatch started, CountDownLatch release)
	{
		return handle(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The length is declared as 2000 before any byte is sent, so the client keeps waiting
			// for the second half instead of seeing the body end after the first.
			exchange.sendResponseHeaders(200, 2000);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[1000]);
				out.flush();
				started.countDown();
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[1000]);
			}
			catch (InterruptedException ignored)
			{
			}
		});
	}

	LocalServer handle(String path, HttpHandler handler)
	{
		server.createContext(path, handler);
		return this;
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
