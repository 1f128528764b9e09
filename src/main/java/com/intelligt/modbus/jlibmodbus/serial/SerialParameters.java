/*
 * Holds the settings a serial port is opened with: device name, baud rate, data bits, stop bits,
 * parity and a flow-control string. The no-argument constructor fills in 115200 baud, 8 data bits,
 * 1 stop bit and no parity, but it leaves the device null, so a caller must set the device before
 * a port built from these parameters is opened. Every setter stores its value without checks, and
 * the port reads the values back through the getters when it opens.
 */
package com.intelligt.modbus.jlibmodbus.serial;

/*
 * Copyright (C) 2016 "Invertor" Factory", JSC
 * [http://www.sbp-invertor.ru]
 *
 * This file is part of JLibModbus.
 *
 * Licensed under the Apache License, Version 2.0 (the "License");
 * you may not use this file except in compliance with the License.
 * You may obtain a copy of the License at
 *
 *  http://www.apache.org/licenses/LICENSE-2.0
 *
 * Unless required by applicable law or agreed to in writing, software
 * distributed under the License is distributed on an "AS IS" BASIS,
 * WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.
 * See the License for the specific language governing permissions and
 * limitations under the License.
 *
 * Authors: Vladislav Y. Kochedykov, software engineer.
 * email: vladislav.kochedykov@gmail.com
 */
public class SerialParameters {
    /**
     * Stays null until set; only the five-argument constructor or setDevice gives it a value.
     */
    private String device = null;
    private SerialPort.BaudRate baudRate;
    private int dataBits;
    private int stopBits;
    private SerialPort.Parity parity;
    /**
     * Matched as an exact string when the port opens, so any value other than "rts/cts" or
     * "xon/xoff" turns flow control off.
     */
    private String flowControl = "none";

    public SerialParameters() {
        setBaudRate(SerialPort.BaudRate.BAUD_RATE_115200);
        setDataBits(8);
        setStopBits(1);
        setParity(SerialPort.Parity.NONE);
    }

    /**
     * @param device   the name(path) of the serial port
     * @param baudRate baud rate
     * @param dataBits the number of data bits
     * @param stopBits the number of stop bits(1,2)
     * @param parity   parity check (NONE, EVEN, ODD, MARK, SPACE)
     */
    public SerialParameters(String device, SerialPort.BaudRate baudRate, int dataBits, int stopBits, SerialPort.Parity parity) {
        setDevice(device);
        setBaudRate(baudRate);
        setDataBits(dataBits);
        setStopBits(stopBits);
        setParity(parity);
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * Unwraps the enum to its int value, which is the form the port library takes, so this getter
     * returns int while the setter takes the enum.
     */
    public int getBaudRate() {
        return baudRate.getValue();
    }

    public void setBaudRate(SerialPort.BaudRate baudRate) {
        this.baudRate = baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public SerialPort.Parity getParity() {
        return parity;
    }

    public void setParity(SerialPort.Parity parity) {
        this.parity = parity;
    }

    /**
     * @return flow control ("none", "rts/cts" or "xon/xoff")
     */
    public String getFlowControl() {
        return flowControl;
    }

    public void setFlowControl(String flowControl) {
        this.flowControl = flowControl;
    }
}
