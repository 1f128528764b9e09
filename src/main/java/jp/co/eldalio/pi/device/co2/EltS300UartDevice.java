/*
 * Supplies the STX/ETX-framed ASCII calibration commands for the shared base class, including an
 * automatic-calibration end command.
 */
package jp.co.eldalio.pi.device.co2;

public class EltS300UartDevice extends EltUartDeviceBase {
    private static final byte[] MCDL_START = new byte[]{0x02, 'M', 'C', 'D', 'L', 'S', 0x03};
    private static final byte[] MCDL_END = new byte[]{0x02, 'M', 'C', 'D', 'L', 'E', 0x03};
    private static final byte[] ACDL_END = new byte[]{0x02, 'A', 'C', 'D', 'L', 'E', 0x03};

    public EltS300UartDevice(Long deviceId) {
        super(deviceId);
        getConfig().setString("DeviceName", EltS300UartDevice.class.getSimpleName());
    }

    @Override
    protected byte[] getMCDLStartCommand() {
        return MCDL_START;
    }

    @Override
    protected byte[] getMCDLEndCommand() {
        return MCDL_END;
    }

    /**
     * The base sends this frame on every start, before the watchdog is set up.
     */
    @Override
    protected byte[] getACDLEndCommand() {
        return ACDL_END;
    }
}
