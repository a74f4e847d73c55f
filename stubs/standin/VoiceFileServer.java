// Stand-in for the maker's download host www.vendor.example (fixed in DownloadProgressBarPreference): an HTTPS file
// server on 127.0.0.1:443 serving the files of a folder under their URL paths. The JVM finds it through settings:
// -Djdk.net.hosts.file=stubs/hosts and the trust store stubs/truststore.p12 (see pom.xml's stub.argLine).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VoiceFileServer {
	// key store with the self-signed certificate for www.vendor.example, relative to the project folder (the working directory)
	private static final String	KEY_STORE		= "stubs/server.p12";
	private static final char[]	PASSWORD		= "changeit".toCharArray();

	private final HttpsServer		server;

	private VoiceFileServer(HttpsServer server) {
		this.server = server;
	}

	/**
	 * serves folder/<URL path> for every request (the app asks with GET), 404 if there is no such file
	 */
	public static VoiceFileServer start(final File folder) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				if (file.isFile()) {
					// the app sizes its progress steps from the content length
					exchange.sendResponseHeaders(200, file.length());
					try (OutputStream out = exchange.getResponseBody()) {
						Files.copy(file.toPath(), out);
					}
				}
				else
					exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		return new VoiceFileServer(server);
	}

	public void stop() {
		this.server.stop(0);
	}
}
