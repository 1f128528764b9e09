/*
 * Holds a per-device catalogue of Neuron registers. Subclass constructors call the protected
 * register*Pins helpers. Each helper creates one NeuronRegister per pin, gives it the next running
 * index and stores it by name in an insertion-ordered map. Base-class constructors run first, so
 * their pins come first. The getters look up one name, copy the whole map, or filter by type and
 * sort by getAddress().
 */
package jp.co.eldalio.pi.device.unipi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * NeuronのReadHoldingRegisterに関連する情報を保持します。
 * レジスタアドレス、アドレスオフセット(インデックス)などにアクセスできます。
 *
 */
public abstract class NeuronRegisterProvider {

	/**
	 * Orders by ascending getAddress(); ties return 0, so the stable sort keeps insertion order.
	 */
	private static class ResisterComparator implements Comparator<NeuronRegister>{

		/* (非 Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(NeuronRegister o1, NeuronRegister o2) {
			if(o1.getAddress() < o2.getAddress()) return -1;
			if(o1.getAddress() > o2.getAddress()) return 1;
			return 0;
		}
	}
	/**
	 * A repeated name replaces the earlier register but keeps its original position.
	 */
	private Map<String, NeuronRegister> registerMap = new LinkedHashMap<>();
	private static ResisterComparator registerComparator = new ResisterComparator();

	/**
	 * Pin i is named DO<unit>.<start+i> and is passed the shared reg, i and coil+i.
	 */
	protected void registerDOPins(int num, int unit, int start, int reg, int coil){
		for(int i=0; i<num; i++){
			int no = start + i;
			NeuronRegister pin = new NeuronRegister(
					addressIndex++, NeuronRegisterType.DO,
					String.format("DO%d.%d", unit, no),
					unit, reg, i, coil+i);
			registerMap.put(pin.getName(), pin);
		}
	}

	protected void registerROPins(int num, int unit, int start, int reg, int coil){
		for(int i=0; i<num; i++){
			int no = start + i;
			NeuronRegister pin = new NeuronRegister(
					addressIndex++, NeuronRegisterType.RO,
					String.format("RO%d.%d", unit, no),
					unit, reg, i, coil+i);
			registerMap.put(pin.getName(), pin);
		}
	}

	/**
	 * Counter registers step by two. For S103, DI1.1..DI1.4 get debounce 1010..1013 and counters
	 * 8, 10, 12, 14.
	 */
	protected void registerDIPins(int num, int unit, int start, int reg, int coil, int debounce, int cntReg){
		for(int i=0; i<num; i++){
			int no = start + i;
			NeuronRegister pin = new NeuronRegister(
					addressIndex++, NeuronRegisterType.DI,
					String.format("DI%d.%d", unit, no),
					unit, reg, i, coil+i, debounce+i,
					0, cntReg+2*i);
			registerMap.put(pin.getName(), pin);
		}
	}

	/**
	 * Names omit the unit, and registers step by two: reg 20 gives LED_X1..LED_X4 at 20, 22, 24,
	 * 26.
	 */
	protected void registerLEDPins(int num, int unit, int start, int reg, int coil){
		for(int i=0; i<num; i++){
			int no = start + i;
			NeuronRegister pin = new NeuronRegister(
					addressIndex++, NeuronRegisterType.LED,
					String.format("LED_X%d", no),
					unit, reg+i*2, i, coil+i);
			registerMap.put(pin.getName(), pin);
		}
	}

	protected void registerAIPins(int num, int unit, int start, int reg, int aimode){
		for(int i=0; i<num; i++){
			int no = start + i;
			int regIdx = reg + i;
			// Unit 2 and above space AI registers two apart (reg 6 gives 6, 8, 10, 12); unit 1
			// keeps them adjacent.
			if(unit >= 2) regIdx = reg + i*2;
			NeuronRegister pin = new NeuronRegister(
					addressIndex++, NeuronRegisterType.AI,
					String.format("AI%d.%d", unit, no), 
					unit, regIdx, -1, -1, -1, aimode+i);
			registerMap.put(pin.getName(), pin);
		}
	}

	protected void registerAOPins(int num, int unit, int start, int reg){
		for(int i=0; i<num; i++){
			int no = start + i;
			NeuronRegister pin = new NeuronRegister(
					addressIndex++, NeuronRegisterType.AO,
					String.format("AO%d.%d", unit, no),
					unit, reg+i, -1, -1);
			registerMap.put(pin.getName(), pin);
		}
	}

	/**
	 * Starts at 0 and only ever increments, across all helpers and constructor levels.
	 */
	private int addressIndex;

	/**
	 * Scans the whole map on each call and returns a new list.
	 */
	private List<NeuronRegister> getRegisters(NeuronRegisterType type){
		ArrayList<NeuronRegister> results = new ArrayList<>();
		for (NeuronRegister pin : registerMap.values()) {
			if(pin.getDataType() == type) results.add(pin);
		}
		Collections.sort(results, registerComparator);
		return results;
	}

	/**
	 * Returns null for an unknown name.
	 */
	public NeuronRegister getRegister(String name){
		return registerMap.get(name);
	}

	/**
	 * Keeps insertion order and is not sorted; it is a copy, so changing it leaves the map alone.
	 */
	public List<NeuronRegister> getAllRegisters(){
		return new ArrayList<>(registerMap.values());
	}

	public List<NeuronRegister> getAnalogInputRegisters(){
		return getRegisters(NeuronRegisterType.AI);
	}

	public List<NeuronRegister> getAnalogOutputRegisters(){
		return getRegisters(NeuronRegisterType.AO);
	}

	public List<NeuronRegister> getDigitalInputRegisters(){
		return getRegisters(NeuronRegisterType.DI);
	}

	public List<NeuronRegister> getDigitalOutputRegisters(){
		return getRegisters(NeuronRegisterType.DO);
	}

	public List<NeuronRegister> getLedRegisters(){
		return getRegisters(NeuronRegisterType.LED);
	}

	public List<NeuronRegister> getRelayOutputRegisters(){
		return getRegisters(NeuronRegisterType.RO);
	}

	public abstract List<int[]> getRegisterIntervals();
}
