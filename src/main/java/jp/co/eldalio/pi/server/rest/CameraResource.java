/*
 * Streams the current image of an image-capable device as a file download. The device is looked up
 * on the running node by its id. If it exists and implements IImageDevice, its image stream is
 * copied into the servlet response under the device's MIME type. If it does not, the method
 * returns without writing any body.
 */
package jp.co.eldalio.pi.server.rest;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.IDevice;
import jp.co.eldalio.pi.device.IImageDevice;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/camera")
public class CameraResource {
	
	@GetMapping("/{id}")
	public void getImage(@PathVariable Long id, @RequestParam(value="time", required=false) String time, HttpServletResponse response) throws Exception {
		IDevice dev = SysRuntime.getNode().getDevice(id);
		// An unknown id or a device without image support ends the request here with no content
		// type and no body.
		if (dev == null || ! (dev instanceof IImageDevice))
			return;
		
		IImageDevice imgDev = (IImageDevice) dev;
		InputStream imageStream = imgDev.getImageStream();
		String mimeType = imgDev.getImageMimeType();
		// When the device has no image available, no headers are set and nothing is written.
		if (imageStream != null) {
			response.setContentType(mimeType);
			// The attachment name joins the device id and the current epoch milliseconds, so
			// device 7 at millisecond 12345 is served as "7-12345".
			response.setHeader("Content-Disposition", "attachment; filename=" + dev.getId() + "-" + System.currentTimeMillis());
			ServletOutputStream outputStream = response.getOutputStream();
			try {
				int b;
				// Copies one byte per call until read returns -1 at the end of the stream.
				while ((b = imageStream.read()) != -1) {
					((OutputStream) outputStream).write(b);
				}
				((OutputStream) outputStream).flush();
			} finally {
				// Each close sits in its own try and its exception is swallowed, so a failure
				// closing the image stream still lets the output stream close, and neither hides
				// an error from the copy.
				try {imageStream.close();} catch (Exception e) {}
				try {((OutputStream) outputStream).close();} catch (Exception e) {}
			}
		}
		
	}
}
