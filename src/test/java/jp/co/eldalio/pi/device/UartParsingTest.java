/*
 * Exercises the byte-level parsing of several serial drivers. Each driver is built directly and
 * fed a hand-built frame through dataReceived, parseResponse, setResponse or read, and the test
 * then reads its ports and state. Checked frames get their CRC-16 from CRC16Utils, appended low
 * byte first. Each check is then broken by flipping one bit, to show the reading is refused: the
 * port value is cleared or the state becomes 2. The text drivers are fed ASCII lines ending in
 * CRLF.
 */
package jp.co.eldalio.pi.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.eldalio.pi.device.basic.SerialPatternDevice;
import jp.co.eldalio.pi.device.co2.EltS300UartDevice;
import jp.co.eldalio.pi.device.co2.SaK30UartDevice;
import jp.co.eldalio.pi.device.murata.Slt5009Exception;
import jp.co.eldalio.pi.device.sensiphia.Ros2Exception;
import jp.co.eldalio.pi.device.sdi12.SendDataCommand;
import jp.co.eldalio.pi.device.weather.MisolWn90lpDevice;
import jp.co.eldalio.pi.device.weather.WeatherStationDevice;
import jp.co.eldalio.pi.util.CRC16Utils;

import org.junit.jupiter.api.Test;

/**
 * The framing and check rules the serial drivers rest on.
 */
class UartParsingTest {

	@Test
	void modbusRepliesAreTakenOnlyWithTheirCrc() {
		// the literal read command of SaK30 carries CRC-16/MODBUS low byte first
		byte[] read = { (byte) 0xfe, 0x04, 0x00, 0x03, 0x00, 0x01 };
		// Pins the CRC helper itself, so the replies built with it below carry the same check the
		// driver computes.
		assertEquals(0xc5d5, CRC16Utils.getCRC(read, 0, read.length));

		SaK30UartDevice sak = new SaK30UartDevice(1L);
		byte[] reply = { (byte) 0xfe, 0x04, 0x02, 0x01, (byte) 0xa4, 0, 0 };
		int crc = CRC16Utils.getCRC(reply, 0, 5);
		// The CRC covers the first five bytes and is stored low byte, then high byte, in the last
		// two.
		reply[5] = (byte) crc;
		reply[6] = (byte) (crc >> 8);
		// a reply split over two reads is joined
		sak.dataReceived(new byte[] { reply[0], reply[1], reply[2] });
		sak.dataReceived(new byte[] { reply[3], reply[4], reply[5], reply[6] });
		// Bytes 3 and 4, 0x01 and 0xa4, read high byte first give 0x01a4 = 420.
		assertEquals(420, sak.getPort("CO2").getValue().intValue());
		// Flipping the lowest bit of the CRC's high byte makes the whole reply fail its check, and
		// the earlier 420 is not kept.
		reply[6] ^= 1;
		sak.dataReceived(reply);
		assertNull(sak.getPort("CO2").getValue());
		// A rejected reply leaves state 2; the good station frame below leaves state 0.
		assertEquals(2, sak.getState());

		MisolWn90lpDevice station = new MisolWn90lpDevice(2L);
		byte[] frame = new byte[25];
		frame[0] = (byte) 0x90;
		frame[1] = 0x03;
		frame[2] = 20;
		frame[8] = (byte) 0x90; // 0x0090 = 144: (144 - 400) * 0.1 = -25.6 C
		// The station frame is 25 bytes: the CRC over bytes 0 to 22 is stored at 23 and 24, low
		// byte first.
		crc = CRC16Utils.getCRC(frame, 0, 23);
		frame[23] = (byte) crc;
		frame[24] = (byte) (crc >> 8);
		station.dataReceived(frame);
		assertEquals(-25.6, station.getPort("TEMP").getValue().doubleValue(), 0.001);
		assertEquals(0, station.getState());
		// only 0xffff means no reading: 0x07ff is (2047 - 400) * 0.1 = 164.7 C
		frame[7] = 0x07;
		frame[8] = (byte) 0xff;
		// Bytes 7 and 8 now hold 0x07ff, so the CRC is recomputed to let the frame pass again.
		crc = CRC16Utils.getCRC(frame, 0, 23);
		frame[23] = (byte) crc;
		frame[24] = (byte) (crc >> 8);
		station.dataReceived(frame);
		assertEquals(164.7, station.getPort("TEMP").getValue().doubleValue(), 0.01);
		// Only the stored CRC is corrupted, not the data, and that alone is enough to refuse the
		// frame.
		frame[23] ^= 1;
		station.dataReceived(frame);
		assertEquals(2, station.getState());

		// the YR3178 temperature register is signed: 0xff9c is -10.0 C
		jp.co.eldalio.pi.device.yieryi.ReadDataCommand yr = new jp.co.eldalio.pi.device.yieryi.ReadDataCommand(1);
		byte[] registers = new byte[16];
		registers[10] = (byte) 0xff;
		registers[11] = (byte) 0x9c;
		// Bytes 10 and 11 are read as one signed 16-bit value, -100, and scaled to -10.0; the
		// other registers are zero.
		yr.parseResponse(registers);
		assertEquals(-10.0, yr.getData().getTemperature(), 0.01);
	}

	@Test
	void textRepliesNeedTheirWholeFrame() {
		EltS300UartDevice elt = new EltS300UartDevice(3L);
		// a short line and a line without the leading blank are dropped
		elt.dataReceived(" 450 ppm\r\n".getBytes(StandardCharsets.US_ASCII));
		elt.dataReceived("x  1450 ppm\r\n".getBytes(StandardCharsets.US_ASCII));
		assertNull(elt.getPort("CO2").getValue());
		// With two leading blanks the line is accepted and its number read.
		elt.dataReceived("  1450 ppm\r\n".getBytes(StandardCharsets.US_ASCII));
		assertEquals(1450, elt.getPort("CO2").getValue().intValue());
		// a line that is no number fails alone: the next line is read again
		assertThrows(NumberFormatException.class, () -> elt.dataReceived("  abcd ppm\r\n".getBytes(StandardCharsets.US_ASCII)));
		elt.dataReceived("  1460 ppm\r\n".getBytes(StandardCharsets.US_ASCII));
		assertEquals(1460, elt.getPort("CO2").getValue().intValue());

		// an optional group that takes no part leaves its port alone, and the next patterns and lines are read
		SerialPatternDevice text = new SerialPatternDevice(5L);
		text.getConfig().setString("Pattern-1", "T=([-0-9.]+)?;");
		text.getConfig().setString("Pattern-2", "H=([-0-9.]+)");
		text.init();
		text.dataReceived("T=; H=63\r\n".getBytes(StandardCharsets.US_ASCII));
		assertNull(text.getPort("VALUE-1").getValue());
		assertEquals(63, text.getPort("VALUE-2").getValue().intValue());
		// A later line that carries a value fills VALUE-1, so the earlier empty group did not
		// disable the pattern.
		text.dataReceived("T=21.5; H=64\r\n".getBytes(StandardCharsets.US_ASCII));
		assertEquals(21.5, text.getPort("VALUE-1").getValue().doubleValue(), 0.001);

		SendDataCommand data = new SendDataCommand("0", true);
		String values = "0+1.5-2.25";
		// The check comes from the command's own getCRC over the value part and is appended right
		// after it.
		data.setResponse(("0D0!" + values + data.getCRC(values)).getBytes(StandardCharsets.US_ASCII));
		assertEquals(List.of(1.5, -2.25), data.getDataList());
		SendDataCommand bad = new SendDataCommand("0", true);
		// A wrong three-character check yields no values at all rather than a partial list.
		bad.setResponse(("0D0!" + values + "AAA").getBytes(StandardCharsets.US_ASCII));
		assertTrue(bad.getDataList().isEmpty());
		SendDataCommand shortReply = new SendDataCommand("1");
		// The short reply carries no check characters and is still split into its signed values.
		shortReply.setShortResponse(true);
		shortReply.setResponse("1+21.5".getBytes(StandardCharsets.US_ASCII));
		assertEquals(List.of(21.5), shortReply.getDataList());
	}

	@Test
	void stationSumsAndModbusExceptionRepliesAreChecked() {
		// a 21-byte station frame carries a second byte sum over its pressure bytes
		WeatherStationDevice station = new WeatherStationDevice(4L);
		byte[] frame = new byte[21];
		frame[0] = 0x24;
		frame[17] = 0x01;
		frame[18] = (byte) 0x8b;
		frame[19] = (byte) 0xcd;
		for (int i = 0; i < 16; i++) {
			// Byte 16 is the sum of bytes 0 to 15, wrapped to one byte by the compound assignment.
			frame[16] += frame[i];
		}
		// Byte 20 is a second sum over the pressure bytes 17 to 19.
		frame[20] = (byte) (frame[17] + frame[18] + frame[19]);
		station.dataReceived(frame);
		// 0x018bcd = 101325, and dividing by 100 gives 1013.25.
		assertEquals(1013.25, station.getPort("PRESSURE").getValue().doubleValue(), 0.01);
		// Breaking only the second sum clears the pressure and sets state 2, even though byte 16
		// still checks.
		frame[20]++;
		station.dataReceived(frame);
		assertNull(station.getPort("PRESSURE").getValue());
		assertEquals(2, station.getState());

		// an exception reply (function | 0x80) fails the command at its fifth byte, short of the reply's length
		byte[] error = { 1, (byte) 0x84, 2, 0, 0 };
		// The CRC covers the three bytes before it, so a complete, valid exception reply is five
		// bytes long, and the commands must fail on it instead of waiting for more.
		int crc = CRC16Utils.getCRC(error, 0, 3);
		error[3] = (byte) crc;
		error[4] = (byte) (crc >> 8);
		assertThrows(Ros2Exception.class, () -> new jp.co.eldalio.pi.device.sensiphia.ReadDataCommand(1).read(error));
		// Both commands are given the same bytes and each raises its own exception type.
		assertThrows(Slt5009Exception.class, () -> new jp.co.eldalio.pi.device.murata.ReadDataCommand(1).read(error));
	}
}
