/*
 * Carries one crawler log setting: the crawler, a type code, three flags and a start/end pair,
 * plus a node id and a licensed flag. convertToBean copies every field except nodeId and licensed
 * from a CrawlerLogConfEntity. Those two stay null and false until callers set them.
 */
package jp.co.eldalio.pi.server.bean;

import jp.co.eldalio.pi.db.entity.CrawlerLogConfEntity;

public class CrawlerLogConfBean {

	private Long nodeId;
	private Long crawlerId;
	private Short type;
	private Boolean isEnabled;
	private Boolean isUploaded;
	private Boolean isCrawled;
	private Long start;
	private Long end;
	
	/**
	 * Being primitive, this defaults to false rather than null, so an unset bean reads as
	 * unlicensed.
	 */
	private boolean licensed;

	/**
	 * The entity is dereferenced directly, so it must not be null. Boxed values are copied as they
	 * are, so nulls in the entity stay null here.
	 */
	public static CrawlerLogConfBean convertToBean(CrawlerLogConfEntity entity) {
		CrawlerLogConfBean bean = new CrawlerLogConfBean();
		bean.setCrawlerId(entity.getCrawlerId());
		bean.setType(entity.getType());
		bean.setIsEnabled(entity.getIsEnabled());
		bean.setIsUploaded(entity.getIsUploaded());
		bean.setIsCrawled(entity.getIsCrawled());
		bean.setStart(entity.getStart());
		bean.setEnd(entity.getEnd());
		return bean;
	}

	public Long getCrawlerId() {
		return crawlerId;
	}
	public void setCrawlerId(Long crawlerId) {
		this.crawlerId = crawlerId;
	}

	public Long getNodeId() {
		return nodeId;
	}
	public void setNodeId(Long nodeId) {
		this.nodeId = nodeId;
	}
	
	public Short getType() {
		return type;
	}
	public void setType(Short type) {
		this.type = type;
	}

	public Boolean getIsEnabled() {
		return isEnabled;
	}
	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public Boolean getIsUploaded() {
		return isUploaded;
	}
	public void setIsUploaded(Boolean isUploaded) {
		this.isUploaded = isUploaded;
	}

	public Boolean getIsCrawled() {
		return isCrawled;
	}
	public void setIsCrawled(Boolean isCrawled) {
		this.isCrawled = isCrawled;
	}
	
	public Long getStart() {
		return start;
	}
	public void setStart(Long start) {
		this.start = start;
	}
	
	public Long getEnd() {
		return end;
	}
	public void setEnd(Long end) {
		this.end = end;
	}

	public boolean isLicensed() {
		return licensed;
	}
	public void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}
}
