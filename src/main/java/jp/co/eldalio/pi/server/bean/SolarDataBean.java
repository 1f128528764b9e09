/*
 * Carries a rise time and a set time. JAXB writes them as XML attributes on a solarData root
 * element, and Spring binds them as ISO date-time values.
 */
package jp.co.eldalio.pi.server.bean;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.springframework.format.annotation.DateTimeFormat;

@XmlRootElement(name="solarData")
@XmlType(propOrder={"riseTime", "setTime"})
public class SolarDataBean implements Serializable{

	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
	private Date riseTime;
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
	private Date setTime;
	
	// Placing @XmlAttribute on the getter makes JAXB emit this value as an attribute of solarData,
	// not as a child element.
	@XmlAttribute
	public Date getRiseTime() {
		return riseTime;
	}
	public void setRiseTime(Date riseTime) {
		this.riseTime = riseTime;
	}
	
	@XmlAttribute
	public Date getSetTime() {
		return setTime;
	}
	public void setSetTime(Date setTime) {
		this.setTime = setTime;
	}
}
