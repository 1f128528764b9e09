/*
 * Lists the Neuron models NeuronDevice accepts and ties each to its Modbus link: xS11 and xS51 use
 * RTU, and every other model uses TCP.
 */
package jp.co.eldalio.pi.device.unipi;

public enum NeuronDeviceModel {
	S103(NeuronDevice.TCP),
	M103(NeuronDevice.TCP),
	M203(NeuronDevice.TCP),
	M303(NeuronDevice.TCP),
	M403(NeuronDevice.TCP),
	M503(NeuronDevice.TCP),
	M523(NeuronDevice.TCP),
	L203(NeuronDevice.TCP),
	L303(NeuronDevice.TCP),
	L403(NeuronDevice.TCP),
	L503(NeuronDevice.TCP),
	L513(NeuronDevice.TCP),
	L523(NeuronDevice.TCP),
	L533(NeuronDevice.TCP),
	xS11(NeuronDevice.RTU),
	xS51(NeuronDevice.RTU)
	;

	/**
	 * Holds NeuronDevice.TCP or NeuronDevice.RTU, the values NeuronDevice.onStart switches on to
	 * build its provider.
	 */
	private int connectionType;

	private NeuronDeviceModel(int type) {
		connectionType = type;
	}

	public int getConnectionType(){
		return connectionType;
	}
}
