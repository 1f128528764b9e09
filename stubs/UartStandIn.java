/*
 * Stand-in for a serial sensor on the far end of a pseudo-terminal (no such device here). socat
 * gives the driver a pty and runs this program on its other end, on standard input and output:
 *
 *   socat pty,link=/tmp/ttyX,raw,echo=0 EXEC:"java stubs/UartStandIn.java MODE ARGS..."
 *
 * Modes:
 *   elt PPM [PERIOD_MS]              ELT S300/D400 CO2 sensor: sends " PPPPP ppm\r\n" every period (1000 ms)
 *   modbus ADDR REG=V[,V...] ...      Modbus RTU slave ADDR (SaK30/CDM7160: 254, WN90LP: 144, DVT2: 1,
 *                                     SLT5009/ROS2: the EndDevices address): answers function 03/04
 *                                     reads from the given registers (REG=V1,V2 sets REG, REG+1, ...; decimal
 *                                     or 0x hex, unset ones 0xFFFF; inside socat's EXEC give one REG=V each,
 *                                     as socat splits at , and :) and 06/10 writes (stored, 06 echoed, 10
 *                                     acknowledged; to address 0 stored without answer), with CRC-16/MODBUS;
 *                                     frames with a bad CRC or another address get no answer.
 *   yr3178 ADDR EC PH HUMID TEMP      YR3178 end device ADDR (EndDevices): answers each function 03 read with its
 *                                     own 16-byte frame: ADDR 03, zeros, EC (dS/m*1000), PH (pH*100), HUMID (%),
 *                                     TEMP (C*10) big-endian in bytes 4-11, zeros, CRC-16/MODBUS low byte first;
 *                                     the 06 pH mode write gets no answer.
 *   wst DIR TEMP HUMID WIND GUST RAIN UV LUX [PRESS]
 *                                     weather station frame of family 0x24 ('$', WeatherSt, WH65LP): sends
 *                                     every second the raw fields (TEMP = C*10+400, LUX = lux*10, PRESS = hPa*100;
 *                                     the scales of WIND, GUST and RAIN are the driver's) bit-packed with their
 *                                     byte sums, 17 bytes, or 21 with PRESS.
 *   sdi12 ADDR MODEL VALUE...         SDI-12 sensor (short replies): aI! gives its identification (version 1.3,
 *                                     MODEL), aM!/aMC! "a000n", aD0! the values ("+1.5-2.25"), with the
 *                                     SDI-12 CRC after aMC!; other addresses get no answer.
 *   line WORD...                      text device (SerialPtn): answers each command line (ended by CR or LF)
 *                                     with the words joined by blanks and CR LF.
 * The driver computes its readings from these frames with its own parsing.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * main picks a mode from args[0]: elt and wst send a fixed frame on a timer through push, while
 * sdi12, line, modbus and yr3178 read standard input byte by byte and write each reply to standard
 * output, flushing it at once.
 */
public class UartStandIn {

	public static void main(String[] args) throws Exception {
		InputStream in = System.in;
		OutputStream out = System.out;
		switch (args[0]) {
		case "elt":
			push(String.format(" %5d ppm\r\n", Integer.parseInt(args[1])).getBytes("US-ASCII"),
					args.length > 2 ? Long.parseLong(args[2]) : 1000L);
			break;
		case "wst": {
			int[] v = new int[9];
			for (int i = 1; i < args.length; i++) {
				v[i - 1] = parse(args[i]);
			}
			byte[] f = new byte[args.length > 9 ? 21 : 17];
			f[0] = 0x24;
			f[1] = 1;
			f[2] = (byte) v[0];
			f[3] = (byte) (((v[0] >> 1) & 0x80) | ((v[3] >> 4) & 0x10) | ((v[1] >> 8) & 0x07));
			f[4] = (byte) v[1];
			f[5] = (byte) v[2];
			f[6] = (byte) v[3];
			f[7] = (byte) v[4];
			put(f, 8, v[5], 2);
			put(f, 10, v[6], 2);
			put(f, 12, v[7], 3);
			f[16] = sum(f, 0, 16);
			if (f.length > 17) {
				put(f, 17, v[8], 3);
				f[20] = sum(f, 17, 3);
			}
			push(f, 1000L);
			break;
		}
		case "sdi12": {
			String a = args[1];
			boolean crcOn = false;
			StringBuilder cmd = new StringBuilder();
			int b;
			while ((b = in.read()) >= 0) {
				if (b != '!') {
					cmd.append((char) b);
					continue;
				}
				// the break before each command may arrive as a NUL: only the last command counts
				String c = cmd.toString().replace("\0", "");
				cmd.setLength(0);
				if (!c.startsWith(a)) {
					continue;
				}
				c = c.substring(a.length());
				String resp;
				if (c.equals("I")) {
					resp = a + "13" + String.format("%-8.8s%-6.6s%-3.3s", "STANDIN", args[2], "100") + "0001";
				} else if (c.startsWith("M")) {
					crcOn = c.equals("MC");
					// The reply always gives 000 seconds, so the driver never has to wait, whereas
					// an SDI-12 sensor states in its atttn reply how many seconds its data need.
					resp = a + "000" + (args.length - 3);
				} else if (c.equals("D0")) {
					StringBuilder d = new StringBuilder(a);
					for (int i = 3; i < args.length; i++) {
						d.append(args[i].matches("[+-].*") ? "" : "+").append(args[i]);
					}
					resp = d.toString();
					if (crcOn) {
						int crc = 0;
						for (char ch : resp.toCharArray()) {
							crc = crc(crc, ch);
						}
						resp += "" + (char) (0x40 | (crc >> 12)) + (char) (0x40 | ((crc >> 6) & 0x3F)) + (char) (0x40 | (crc & 0x3F));
					}
				} else {
					// Every other command, aR0! and aV! among them, gets only the address back,
					// where a real sensor would answer them in full; the bare a! gets this same
					// reply, as SDI-12 prescribes.
					resp = a;
				}
				out.write((resp + "\r\n").getBytes("US-ASCII"));
				out.flush();
			}
			break;
		}
		case "line": {
			byte[] resp = (String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)) + "\r\n").getBytes("UTF-8");
			int n = 0;
			int b;
			while ((b = in.read()) >= 0) {
				if (b != '\r' && b != '\n') {
					n++;
				} else if (n > 0) {
					n = 0;
					out.write(resp);
					out.flush();
				}
			}
			break;
		}
		case "yr3178":
		case "modbus": {
			boolean yr = args[0].equals("yr3178");
			int addr = parse(args[1]);
			Map<Integer, Integer> regs = new HashMap<>();
			for (int i = 2; i < args.length && !yr; i++) {
				String[] kv = args[i].split("=");
				int reg = parse(kv[0]);
				for (String v : kv[1].split(",")) {
					regs.put(reg++, parse(v) & 0xFFFF);
				}
			}
			byte[] req = new byte[300];
			int n = 0;
			int b;
			while ((b = in.read()) >= 0) {
				req[n++] = (byte) b;
				int fn = req[1] & 0xFF;
				int len = fn == 0x10 && n >= 7 ? 9 + (req[6] & 0xFF) : 8;
				if (n < len) {
					continue;
				}
				int crc = crc(req, len - 2);
				if ((req[len - 2] & 0xFF) != (crc & 0xFF) || (req[len - 1] & 0xFF) != (crc >> 8)) {
					// out of step: drop the oldest byte and try again
					System.arraycopy(req, 1, req, 0, --n);
					continue;
				}
				n = 0;
				int to = req[0] & 0xFF;
				if (to != addr && to != 0) {
					continue;
				}
				int start = ((req[2] & 0xFF) << 8) | (req[3] & 0xFF);
				int arg = ((req[4] & 0xFF) << 8) | (req[5] & 0xFF);
				byte[] resp;
				if (yr) {
					if (fn != 3) {
						continue;
					}
					resp = new byte[16];
					resp[1] = 3;
					for (int i = 0; i < 4; i++) {
						put(resp, 4 + i * 2, parse(args[2 + i]), 2);
					}
				} else if (fn == 3 || fn == 4) {
					// The register count is not checked here: the Modbus standard answers a count
					// of 0 or above 125 with exception 03, while this stub builds a reply for any
					// count.
					resp = new byte[5 + arg * 2];
					resp[1] = (byte) fn;
					resp[2] = (byte) (arg * 2);
					for (int r = 0; r < arg; r++) {
						put(resp, 3 + r * 2, regs.getOrDefault(start + r, 0xFFFF), 2);
					}
				} else if (fn == 6 || fn == 0x10) {
					for (int r = 0; r < (fn == 6 ? 1 : arg); r++) {
						regs.put(start + r, fn == 6 ? arg : ((req[7 + r * 2] & 0xFF) << 8) | (req[8 + r * 2] & 0xFF));
					}
					resp = new byte[8];
					System.arraycopy(req, 0, resp, 0, 6);
				} else {
					resp = new byte[] { 0, (byte) (fn | 0x80), 1, 0, 0 };
				}
				if (to == 0) {
					continue;
				}
				resp[0] = (byte) addr;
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

	/** Sends the frame every period while taking and ignoring the commands sent to it (ELT ACDL end, calibration). */
	private static void push(byte[] frame, long period) throws Exception {
		Thread drain = new Thread(() -> {
			try {
				while (System.in.read() >= 0) {
					// taken and ignored
				}
			} catch (Exception e) {
				// closed
			}
			System.exit(0);
		});
		drain.setDaemon(true);
		drain.start();
		while (true) {
			System.out.write(frame);
			System.out.flush();
			Thread.sleep(period);
		}
	}

	/** Puts the value's low len bytes big-endian at off. */
	private static void put(byte[] buf, int off, int value, int len) {
		for (int i = 0; i < len; i++) {
			buf[off + i] = (byte) (value >> (8 * (len - 1 - i)));
		}
	}

	/** Low 8 bits of the sum of len bytes from off. */
	private static byte sum(byte[] buf, int off, int len) {
		int s = 0;
		for (int i = off; i < off + len; i++) {
			s += buf[i];
		}
		return (byte) s;
	}

	private static int parse(String s) {
		return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
	}

	/** CRC-16/MODBUS of the first len bytes. */
	private static int crc(byte[] buf, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc = crc(crc, buf[i] & 0xFF);
		}
		return crc;
	}

	/** One byte into a reflected CRC-16 (0xA001), as CRC-16/MODBUS and the SDI-12 CRC use it. */
	private static int crc(int crc, int b) {
		crc ^= b;
		for (int j = 0; j < 8; j++) {
			crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc;
	}
}
