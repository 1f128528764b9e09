/*
 * Stand-in for the node's cameras (no camera hardware here). Each mode draws a real JPEG of the
 * asked size, showing the time of the shot and a running frame number.
 *
 *   still -o FILE [--width W] [--height H] [-q Q] ...   as libcamera-still (PiCAM); stubs/picam/libcamera-still runs it
 *   http PORT [USER PASS]                              ONVIF snapshot server on 127.0.0.1:PORT, any path, Basic auth when USER is given
 *   motion DIR INTERVAL [W H]                           as the motion daemon (UVCCAM): writes DIR/lastsnap.jpg every INTERVAL seconds
 */
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.util.Base64;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class CameraStandIn {

	private static int frame;

	public static void main(String[] args) throws Exception {
		switch (args[0]) {
		case "still": {
			String out = null;
			int w = 640, h = 480, q = 75;
			for (int i = 1; i < args.length - 1; i++) {
				switch (args[i]) {
				case "-o": out = args[++i]; break;
				case "--width": w = Integer.parseInt(args[++i]); break;
				case "--height": h = Integer.parseInt(args[++i]); break;
				case "-q": q = Integer.parseInt(args[++i]); break;
				// Options other than these four are skipped, unlike libcamera-still, which acts on
				// them. A value that follows a skipped option is then read as an option of its own
				// and skipped too.
				default: break;
				}
			}
			if (out == null) {
				System.err.println("no output file (-o)");
				System.exit(1);
			}
			Files.write(new File(out).toPath(), jpeg(w, h, q));
			break;
		}
		case "http": {
			String auth = args.length > 2
					? "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8))
					: null;
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
			server.createContext("/", ex -> {
				if (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
					ex.sendResponseHeaders(401, -1);
					ex.close();
					return;
				}
				byte[] body = jpeg(1280, 720, 90);
				ex.getResponseHeaders().set("Content-Type", "image/jpeg");
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(body);
				}
			});
			server.start();
			System.out.println("snapshot server on 127.0.0.1:" + args[1]);
			break;
		}
		case "motion": {
			File dir = new File(args[1]);
			dir.mkdirs();
			long interval = Long.parseLong(args[2]) * 1000L;
			int w = args.length > 4 ? Integer.parseInt(args[3]) : 640;
			int h = args.length > 4 ? Integer.parseInt(args[4]) : 480;
			while (true) {
				File tmp = new File(dir, "snap-" + System.currentTimeMillis() + ".jpg");
				Files.write(tmp.toPath(), jpeg(w, h, 75));
				Files.copy(tmp.toPath(), new File(dir, "lastsnap.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
				Thread.sleep(interval);
			}
		}
		default:
			System.err.println("unknown mode: " + args[0]);
			System.exit(2);
		}
	}

	/** A JPEG of the given size and quality showing the time and the frame number. */
	static synchronized byte[] jpeg(int w, int h, int quality) throws java.io.IOException {
		frame++;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(40, 110, 60));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.drawString(LocalTime.now().withNano(0) + " #" + frame, 10, 20);
		g.dispose();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality / 100f);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(img, null, null), param);
		} finally {
			writer.dispose();
		}
		return bytes.toByteArray();
	}
}
