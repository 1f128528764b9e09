/*
 * Topic holder for subscriptions, which need no state beyond topic, component and CCM service.
 */
package jp.co.eldalio.pi.device.mqtt;

import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.component.IComponent;

public class SubTopicHolder extends TopicHolder {

    public SubTopicHolder(String topic, IComponent component, CcmService ccmService) {
        super(topic, component, ccmService);
    }
}
