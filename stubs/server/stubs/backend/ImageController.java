package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Stand-in for the image controller at POCConstants.SERVER_CONTROLLER_URL/ctrl_taxi_call_image.php
 * that FileUtils calls: a POST of MSISDN and IMAGENAME (a Base64 JPEG) stores a user's picture under
 * a new id, which becomes that user's imageId; a GET with ?UUID=id reads a picture back, here and
 * at the /upload/ servlets that FileDownloadAsyncTask reads from POCConstants.SERVER_UPLOAD_URL.
 */
class ImageController implements HttpHandler {

	private final TaxiBackend backend;

	ImageController(TaxiBackend backend) {
		this.backend = backend;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = MapsApi.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			if (form.get("MSISDN") == null || form.get("IMAGENAME") == null) {
				reply(exchange, 400, "text/plain", "MSISDN and IMAGENAME are needed".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String id = backend.imageUploaded(form.get("MSISDN"), Base64.getMimeDecoder().decode(form.get("IMAGENAME")));
			reply(exchange, 200, "text/plain", id.getBytes(StandardCharsets.UTF_8));
		} else {
			byte[] image = backend.image(MapsApi.query(exchange.getRequestURI().getRawQuery()).get("UUID"));
			if (image == null) {
				reply(exchange, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 200, "image/jpeg", image);
			}
		}
	}

	static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		exchange.close();
	}
}
