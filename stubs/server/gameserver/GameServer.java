/*
 * Stand-in for the game's server (二战前线's Master server and its download host): a plain HTTP
 * server on 127.0.0.1, not a rebuilt server. It answers a GET or a POST with the file at its data
 * folder + the request path (404 where there is none), and prints each request's method, path and
 * parameters. The launcher reaches it through the JVM's proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the addresses in its code are never dialled.
 *
 *   java stubs/server/gameserver/GameServer.java PORT DATA_FOLDER
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class GameServer {
	private final HttpServer server;

	public GameServer(int port, final File dataFolder, final PrintStream log) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String params = "POST".equals(exchange.getRequestMethod())
						? read(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery();
				log.println(exchange.getRequestMethod() + " " + path + " "
						+ (params == null ? "" : URLDecoder.decode(params, "UTF-8")));
				File file = new File(dataFolder, path);
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath())
						: ("no file at " + path).getBytes("UTF-8");
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}

	public static void main(String[] args) throws IOException {
		new GameServer(Integer.parseInt(args[0]), new File(args[1]), System.out);
		System.out.println("stand-in game server on 127.0.0.1:" + args[0] + ", serving " + args[1]);
	}
}
