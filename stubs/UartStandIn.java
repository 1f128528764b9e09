/*
 * Stand-in for a serial sensor on the far end of a pseudo-terminal (no such device here). socat
 * gives the driver a pty and runs this program on its other end, on standard input and output:
 *
 *   socat pty,link=/tmp/ttyX,raw,echo=0 EXEC:"java stubs/UartStandIn.java MODE ARGS..."
 *
 * Modes:
 *   elt PPM [PERIOD_MS]              ELT S300/D400 CO2 sensor: sends " PPPPP ppm\r\n" every period (1000 ms)
 *   modbus ADDR REG=V[,V...] ...      Modbus RTU slave ADDR (SaK30: 254, WN90LP: 144, DVT2: 1, YR3178: its
 *                                     address): answers function 03/04 reads from the given registers
 *                                     (REG=V1,V2 sets REG, REG+1, ...; decimal or 0x hex, unset ones 0xFFFF;
 *                                     inside socat's EXEC give one REG=V each, as socat splits at , and :)
 *                                     and 06 writes (stored, echoed), with CRC-16/MODBUS; frames with a bad
 *                                     CRC or another address get no answer.
 * The driver computes its readings from these frames with its own parsing.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class UartStandIn {

	public static void main(String[] args) throws Exception {
		InputStream in = System.in;
		OutputStream out = System.out;
		switch (args[0]) {
		case "elt": {
			int ppm = Integer.parseInt(args[1]);
			long period = args.length > 2 ? Long.parseLong(args[2]) : 1000L;
			Thread drain = new Thread(() -> {
				try {
					while (in.read() >= 0) {
						// commands (ACDL end, calibration) are taken and ignored
					}
				} catch (Exception e) {
					// closed
				}
				System.exit(0);
			});
			drain.setDaemon(true);
			drain.start();
			while (true) {
				out.write(String.format(" %5d ppm\r\n", ppm).getBytes("US-ASCII"));
				out.flush();
				Thread.sleep(period);
			}
		}
		case "modbus": {
			int addr = parse(args[1]);
			Map<Integer, Integer> regs = new HashMap<>();
			for (int i = 2; i < args.length; i++) {
				String[] kv = args[i].split("=");
				int reg = parse(kv[0]);
				for (String v : kv[1].split(",")) {
					regs.put(reg++, parse(v) & 0xFFFF);
				}
			}
			byte[] req = new byte[8];
			int n = 0;
			int b;
			while ((b = in.read()) >= 0) {
				req[n++] = (byte) b;
				if (n < 8) {
					continue;
				}
				int crc = crc(req, 6);
				if ((req[6] & 0xFF) != (crc & 0xFF) || (req[7] & 0xFF) != (crc >> 8)) {
					// out of step: drop the oldest byte and try again
					System.arraycopy(req, 1, req, 0, 7);
					n = 7;
					continue;
				}
				n = 0;
				if ((req[0] & 0xFF) != addr) {
					continue;
				}
				int fn = req[1] & 0xFF;
				int start = ((req[2] & 0xFF) << 8) | (req[3] & 0xFF);
				int arg = ((req[4] & 0xFF) << 8) | (req[5] & 0xFF);
				byte[] resp;
				if (fn == 3 || fn == 4) {
					resp = new byte[5 + arg * 2];
					resp[0] = (byte) addr;
					resp[1] = (byte) fn;
					resp[2] = (byte) (arg * 2);
					for (int r = 0; r < arg; r++) {
						int v = regs.getOrDefault(start + r, 0xFFFF);
						resp[3 + r * 2] = (byte) (v >> 8);
						resp[4 + r * 2] = (byte) v;
					}
				} else if (fn == 6) {
					regs.put(start, arg);
					resp = new byte[8];
					System.arraycopy(req, 0, resp, 0, 6);
				} else {
					resp = new byte[] { (byte) addr, (byte) (fn | 0x80), 1, 0, 0 };
				}
				int c = crc(resp, resp.length - 2);
				resp[resp.length - 2] = (byte) c;
				resp[resp.length - 1] = (byte) (c >> 8);
				out.write(resp);
				out.flush();
			}
			break;
		}
		default:
			System.err.println("unknown mode: " + args[0]);
			System.exit(2);
		}
	}

	private static int parse(String s) {
		return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
	}

	/** CRC-16/MODBUS of the first len bytes. */
	private static int crc(byte[] buf, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= buf[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}
}
