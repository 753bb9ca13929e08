/*
 * Serves every path from one context that records the request and answers with the status and body
 * the fields hold at that moment, so a test can switch responses between calls. status and body
 * are volatile because the server's thread reads them while the test thread writes them. Requests
 * are queued in arrival order; take blocks up to 10 seconds for the next one and fails the test if
 * none comes.
 */
package app.core;

import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 for the tests: answers with the current status and body, and keeps each request. */
final class LocalServer implements AutoCloseable {
    static final class Request {
        final String method;
        final String uri;
        final byte[] body;

        Request(String method, String uri, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.body = body;
        }
    }

    volatile int status = 200;
    volatile byte[] body = new byte[0];
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 lets the system choose a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Both fields are read once, so the length in the header and the bytes written agree
            // even if a test changes them mid-request.
            int answerStatus = status;
            byte[] answer = body;
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestBody().readAllBytes()));
            // An empty body is announced with length -1, which HttpServer treats as a response
            // with no body.
            exchange.sendResponseHeaders(answerStatus, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Request take() throws InterruptedException {
        Request request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
