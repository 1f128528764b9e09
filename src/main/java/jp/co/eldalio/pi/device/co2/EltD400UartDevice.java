/*
 * Supplies the STX/ETX-framed ASCII calibration commands for the shared base class. This model has
 * no automatic-calibration end command.
 */
package jp.co.eldalio.pi.device.co2;

public class EltD400UartDevice extends EltUartDeviceBase {
    private static final byte[] MCDL_START = new byte[]{0x02, 'C', 'A', 'L', '1', 'S', 0x03};
    private static final byte[] MCDL_END = new byte[]{0x02, 'C', 'A', 'L', '1', 'E', 0x03};

    public EltD400UartDevice(Long deviceId) {
        super(deviceId);
        getConfig().setString("DeviceName", EltD400UartDevice.class.getSimpleName());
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
     * Returning null makes onStart send nothing for this model.
     */
    @Override
    protected byte[] getACDLEndCommand() {
        return null;
    }
}
