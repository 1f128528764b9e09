/*
 * Adds per-service publish state to a topic holder: the executor that runs that service's
 * publishes one at a time, the rule for whether a change is worth sending, and the last content
 * sent.
 */
package jp.co.eldalio.pi.device.mqtt;

import java.util.concurrent.ExecutorService;

import jp.co.eldalio.pi.device.mqtt.content.DataContent;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.component.IComponent;

/**
 * Publish用のTopicHolder
 */
public class PubTopicHolder extends TopicHolder {

    private final ExecutorService executorService;
    private final PublishJudger publishJudger;
    /**
     * Null until the first successful publish; in the shown code it is set and read only by tasks
     * on executorService, one thread at a time.
     */
    private DataContent latestContent;

    public PubTopicHolder(String topic, IComponent component, CcmService ccmService,
      ExecutorService executorService, PublishJudger publishJudger) {
        super(topic, component, ccmService);
        this.executorService = executorService;
        this.publishJudger = publishJudger;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public PublishJudger getPublishJudger() {
        return publishJudger;
    }

    public DataContent getLatestContent() {
        return latestContent;
    }

    public void setLatestContent(DataContent latestContent) {
        this.latestContent = latestContent;
    }
}
