/*
 * Holds what every 1-Wire sensor shares: the address bytes, a hex id derived from them, the
 * product model, and the list of data ports that subclasses fill in their constructors. doSense is
 * the per-reading hook each subclass implements against a W1Bus.
 */
package jp.co.eldalio.pi.device.w1;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.util.BytesUtils;

public abstract class W1SensorBase {

    private String id;

    private byte[] address;

    private W1ProductModel model;

    private List<IDataPort> dataPorts;

    public W1SensorBase(byte[] address, W1ProductModel model) {
        // The id is computed once here; the address array is stored rather than copied, so later
        // changes to it show in getAddress but not in getId.
        this.id = BytesUtils.toHexString(address);
        this.address = address;
        this.model = model;
        this.dataPorts = new ArrayList<IDataPort>();
    }

    public String getId() {
        return id;
    }

    public byte[] getAddress() {
        return address;
    }

    public W1ProductModel getProductModel() {
        return model;
    }

    /**
     * Returns the live list, which subclass constructors add ports to directly.
     */
    public List<IDataPort> getDataPorts() {
        return dataPorts;
    }

    protected abstract void doSense(W1Bus w1Bus) throws Exception;

}
