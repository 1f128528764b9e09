/*
 * Pin categories that providers tag registers with and filter by.
 */
package jp.co.eldalio.pi.device.unipi;

/**
 * Neuronの物理IOピンの定義を場所のタイプ毎に示します。
 *
 */
public enum NeuronRegisterType {
	DI, DO, LED, RO, AI, AO,
}
