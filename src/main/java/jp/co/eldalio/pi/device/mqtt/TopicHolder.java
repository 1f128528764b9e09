/*
 * Immutable link between an MQTT topic name, the component it belongs to and that component's CCM
 * service, shared by the publish and subscribe holders that extend it.
 */
package jp.co.eldalio.pi.device.mqtt;

import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.component.IComponent;

/**
 * Pub/SubのTopicのコンテキストを保持するクラス。
 */
public class TopicHolder {

    /** topic */
    private final String topic;
    /** コンポーネント */
    private final IComponent component;
    /** CCMサービス */
    private final CcmService ccmService;

    public TopicHolder(String topic, IComponent component, CcmService ccmService) {
        this.topic = topic;
        this.component = component;
        this.ccmService = ccmService;
    }

    public String getTopic() {
        return topic;
    }

    public IComponent getComponent() {
        return component;
    }

    public CcmService getCcmService() {
        return ccmService;
    }
}
