/*
 * Bridges the node's UECS components to an MQTT broker in both directions, driven by one JSON list
 * of registers for publishing and one for subscribing. onInit parses both lists and onStart
 * (re)connects the client; onAfterComponentStarted needs both done first, then resolves each
 * register to a component's CcmService and a topic name. Outgoing, a value-change event on a
 * registered CcmService is queued on that service's own single-thread executor and published as
 * JSON unless it is too close in time and value to the last send. Incoming, a message on a
 * subscribed topic is parsed, checked for age and actuator mode, and written into the matching
 * CcmService. onStop detaches listeners, kills executors and disconnects.
 */
package jp.co.eldalio.pi.device.mqtt;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.ILicensee;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.device.AbstractDevice;
import jp.co.eldalio.pi.device.mqtt.content.DataBody;
import jp.co.eldalio.pi.device.mqtt.content.DataContent;
import jp.co.eldalio.pi.device.mqtt.content.Head;
import jp.co.eldalio.uecs.core.ActionMode;
import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.ICcmServiceListener;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MqttGatewayDevice extends AbstractDevice implements ILicensee {

    /**
     * Narrows the CCM service callbacks to the one event the publish side reacts to, so it can be
     * given as a lambda.
     */
    private interface CcmValueListener {

        /**
         * CCMの状態変化をリスナーに通知します。
         * 
         * @param source 状態変化があったCCMサービス
         * @param value 変化した状態値
         */
        void ccmValueChanged(CcmService source, Ccm value);
    }

    /**
     * Adapts CcmValueListener to ICcmServiceListener: only value changes are forwarded, while
     * sent, received and expired events are dropped, so a value that stays the same triggers no
     * publish.
     */
    private static class PubCcmServiceListener implements ICcmServiceListener {
        private final CcmValueListener ccmValueListener;

        public PubCcmServiceListener(CcmValueListener ccmValueListener) {
            this.ccmValueListener = ccmValueListener;
        }

        @Override
        public void ccmSent(CcmService source, Ccm value) {}

        @Override
        public void ccmReceived(CcmService source, Ccm value) {}

        @Override
        public void ccmValueChanged(CcmService source, Ccm value) {
            ccmValueListener.ccmValueChanged(source, value);
        }

        @Override
        public void ccmExpired(CcmService source, Ccm value) {}
    }

    private static final Log LOGGER = LogFactory.getLog(MqttGatewayDevice.class);

    /**
     * QoS used when MqttQos is absent; the constructor also stores it as the initial setting.
     */
    private static final int DEFAULT_QOS = 1;

    /**
     * Keys read from getConfig(); the constructor seeds each with an empty string, except QoS and
     * the environment.
     */
    public static final String KEY_MQTT_BROKER_URL = "MqttBrokerUrl";
    public static final String KEY_MQTT_CLIENT_ID = "MqttClientId";
    public static final String KEY_MQTT_USERNAME = "MqttUsername";
    public static final String KEY_MQTT_PASSWORD = "MqttPassword";
    public static final String KEY_MQTT_QOS = "MqttQos";
    public static final String KEY_MQTT_REG_ENV = "MqttRegEnv";
    public static final String KEY_MQTT_OWNER = "MqttOwner";
    public static final String KEY_MQTT_ROOT_CA_CRT = "MqttRootCACrt";
    public static final String KEY_MQTT_DEVICE_CRT = "MqttDeviceCrt";
    public static final String KEY_MQTT_PRIVATE_KEY = "MqttPrivateKey";

    /**
     * Keys holding JSON arrays of register objects, parsed in onInit; a missing key reads as "[]",
     * which means no registrations.
     */
    private static final String KEY_PUB_REGISTERS = "PubRegisters";
    private static final String KEY_SUB_REGISTERS = "SubRegisters";

    /**
     * Fields inside each register object: the node component ID, which actuator CCM set to use
     * ("rcA", or anything else for opr), and the publish threshold.
     */
    private static final String REG_COMPONENT_ID = "componentId";
    private static final String REG_ACT_CCM_VALUE = "actCcmValue";
    private static final String REG_THRESHOLD = "threshold";

    private final ObjectMapper jsonMapper = new ObjectMapper();
    private MqttClientWrapper mqttClient;
    private MapParams[] pubRegisters;
    private MapParams[] subRegisters;
    private ICcmServiceListener pubCcmServiceListener;
    /**
     * Publish holders keyed by CcmService, so a service registered twice gets one holder;
     * synchronized because the listener lambda reads it from CCM callbacks while setup writes it.
     */
    private final Map<CcmService, PubTopicHolder> pubTopicHolders =
      Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Subscribe holders keyed by the full topic name, which is also what the MQTT callback
     * receives, so lookup on arrival is a direct get.
     */
    private final Map<String, SubTopicHolder> subTopicHolders =
      Collections.synchronizedMap(new LinkedHashMap<>());

    public MqttGatewayDevice(Long id) {
        super(id);
        MapParams config = getConfig();
        config.setString(KEY_MQTT_BROKER_URL, "");
        config.setString(KEY_MQTT_CLIENT_ID, "");
        config.setString(KEY_MQTT_USERNAME, "");
        config.setString(KEY_MQTT_PASSWORD, "");
        config.setInt(KEY_MQTT_QOS, DEFAULT_QOS);
        config.setString(KEY_MQTT_REG_ENV, UecsTopic.ENV_PROD);
        config.setString(KEY_MQTT_OWNER, "");
        config.setString(KEY_MQTT_ROOT_CA_CRT, "");
        config.setString(KEY_MQTT_DEVICE_CRT, "");
        config.setString(KEY_MQTT_PRIVATE_KEY, "");
    }

    @Override
    public int getFunctionCode() {
        return 512;
    }

    @Override
    protected void onInit() throws Exception {
        MapParams config = getConfig();
        // Jackson throws on malformed JSON, so a bad register string makes onInit fail.
        pubRegisters = jsonMapper.readValue(config.getString(KEY_PUB_REGISTERS, "[]"),
          MapParams[].class);
        subRegisters = jsonMapper.readValue(config.getString(KEY_SUB_REGISTERS, "[]"),
          MapParams[].class);
    }

    @Override
    protected void onStart() throws Exception {
        // Restarting rather than starting means a second onStart first disconnects and clears
        // holders left from the previous run.
        restartMqttClient();
    }

    @Override
    protected void onAfterComponentStarted() throws Exception {
        // startMqttClient leaves the client null when no broker URL is set or connecting failed;
        // nothing is registered then.
        if (mqttClient == null) {
            LOGGER.info("MQTT client is not configured.");
            return;
        }

        MapParams config = getConfig();
        String env = config.getString(KEY_MQTT_REG_ENV, UecsTopic.ENV_PROD);
        String owner = config.getString(KEY_MQTT_OWNER, "misc");
        int qos = config.getInt(KEY_MQTT_QOS, DEFAULT_QOS);
        EldalioPiNode node = SysRuntime.getNode();

        // The callback is installed before any subscribe, so messages arriving right after a
        // subscription are already handled.
        mqttClient.setCallback((topic, payload) -> {
            // Lookup is by the exact topic string; a topic with no holder is only logged.
            SubTopicHolder subHolder = subTopicHolders.get(topic);
            if (subHolder == null) {
                LOGGER.info("Sub topicHolder not found. topic: " + topic);
                return;
            }
            String topicName = subHolder.getTopic();

            DataContent content;
            try {
                // Payloads that do not parse as DataContent are logged and dropped without
                // touching the CCM.
                content = jsonMapper.readValue(payload, DataContent.class);
            } catch (Exception e) {
                LOGGER.warn("Subscribe error.", e);
                return;
            }

            // メッセージの時刻が現在時刻より10分以上古い場合は無視
            long timestamp = System.currentTimeMillis();
            // With now = 1,000,000 and a message stamped 400,000 the difference is 600,000 ms,
            // exactly 10 minutes, so it is dropped; a stamp later than now gives a negative
            // difference and passes.
            if (isDiffGe(timestamp, content.getHead().getTimestamp(), 10 * 60 * 1000)) {
                LOGGER.info("Subscribe skipped. topic: " + topicName);
                return;
            }

            IComponent component = subHolder.getComponent();
            // Actuators for which isPrior(ActionMode.WEB) is true keep their value; sensors are
            // updated without this check.
            if (component instanceof ActuatorComponent) {
                // ActuatorComponentの場合は、動作モードを確認
                ActuatorComponent actuator = (ActuatorComponent)component;
                ActionMode actionMode = actuator.getActionMode();
                if (actionMode.isPrior(ActionMode.WEB)) {
                    LOGGER.info("Subscribe skipped(mode=" + actionMode + "). topic: " + topicName);
                    return;
                }
            }

            DataBody body = content.getBody();
            CcmService ccmService = subHolder.getCcmService();
            ccmService.updateValue(body.getValue());
        });

        // Subscribe
        for (MapParams p : subRegisters) {
            // ComponentIDに対応するComponentを取得
            IComponent component = node.getComponent(p.getLong(REG_COMPONENT_ID, -1L));
            if (component == null) {
                continue;
            }
            // CcmServiceを取得
            CcmService ccmService = getCcmService(component, p);
            if (ccmService == null) {
                continue;
            }

            // Subscription topics are built the same way as publish topics, from env, owner and
            // the CCM's room, region, order and type code.
            UecsTopic topic = createUecsTopic(env, owner, ccmService);
            String topicName = topic.toTopicName();
            // A second register yielding the same topic is skipped, so each topic is subscribed
            // once.
            if (subTopicHolders.containsKey(topicName)) {
                continue;
            }

            // SubscribeのTopicHolderを作成
            SubTopicHolder topicHolder = new SubTopicHolder(topicName, component, ccmService);
            // The holder is stored before subscribing so the callback can find it for the first
            // message.
            subTopicHolders.put(topicName, topicHolder);

            // Subscribe
            mqttClient.subscribe(topicName, qos);
        }

        // CcmServiceListenerの実装
        pubCcmServiceListener = new PubCcmServiceListener((source, ccm) -> {
            PubTopicHolder pubHolder = pubTopicHolders.get(source);
            if (pubHolder == null) {
                LOGGER.info("Pub topicHolder not found. source: " + source);
                return;
            }
            String topicName = pubHolder.getTopic();
            IComponent component = pubHolder.getComponent();
            ExecutorService executorService = pubHolder.getExecutorService();
            // Runs on the holder's own single-thread executor, so one service's publishes go out
            // in event order, its latestContent is touched by one thread only, and the CCM
            // callback returns at once.
            executorService.submit(() -> {
                MapParams componentConfig = component.getConfig();
                long timestamp = System.currentTimeMillis();

                Number value = ccm.getNumberValue();
                // A null number value is not published and does not move the baseline.
                if (value == null) {
                    LOGGER.info("Publish skipped(value=null). topic: " + topicName);
                    return;
                }
                Head head = new Head();
                head.setTimestamp(timestamp);
                DataBody body = new DataBody();
                body.setValue(value);
                // Priority comes from the component's CcmPriority setting at send time.
                body.setPriority(componentConfig.getInt("CcmPriority"));

                DataContent content = new DataContent();
                content.setHead(head);
                content.setBody(body);

                // 前回値がある場合はPublishするかどうか判定
                DataContent latestContent = pubHolder.getLatestContent();
                // The first publish after start always goes out; after that a value is sent once
                // 59 s or more have passed since the last send, or when the judger reports enough
                // change. With threshold 0.5 and 20.0 last sent at t=0, a change to 20.3 at t=30 s
                // is skipped, but the same change at t=60 s is sent.
                if (latestContent != null) {
                    PublishJudger publishJudger = pubHolder.getPublishJudger();
                    if (!isDiffGe(timestamp, latestContent.getHead().getTimestamp(), 59 * 1000)
                      && !publishJudger.needsPublish(body.getValue(),
                        latestContent.getBody().getValue())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Publish skipped(value=" + value + "). topic: "
                              + topicName);
                        }
                        return;
                    }
                }

                try {
                    String payload = jsonMapper.writeValueAsString(content);
                    mqttClient.publish(topicName, qos, payload);
                    // The baseline moves only after a successful publish, so after a failed send
                    // later values are judged against the last successfully published one.
                    pubHolder.setLatestContent(content);
                } catch (Exception e) {
                    LOGGER.error("Publish error.", e);
                }
            });
        });

        // Publish
        for (MapParams p : pubRegisters) {
            // ComponentIDに対応するComponentを取得
            IComponent component = node.getComponent(p.getLong(REG_COMPONENT_ID, -1L));
            if (component == null) {
                continue;
            }

            // CcmServiceを取得
            CcmService ccmService = getCcmService(component, p);
            // Services already held are skipped, which also keeps the shared listener from being
            // added twice to one service.
            if (ccmService == null || pubTopicHolders.containsKey(ccmService)) {
                continue;
            }

            // A missing threshold reads as -1.0, which selects the any-change judger in
            // createPublishJudger.
            double threshold = p.getDouble(REG_THRESHOLD, -1.0);
            UecsTopic topic = createUecsTopic(env, owner, ccmService);
            // PublishのTopicHolderを作成
            PubTopicHolder topicHolder = new PubTopicHolder(topic.toTopicName(), component,
              ccmService, Executors.newSingleThreadExecutor(), createPublishJudger(threshold));

            // CcmService登録
            pubTopicHolders.put(ccmService, topicHolder);
            ccmService.addListener(pubCcmServiceListener);
        }
    }

    @Override
    protected void onStop() throws Exception {
        // CcmService登録解除
        for (PubTopicHolder topicHolder : pubTopicHolders.values()) {
            CcmService ccmService = topicHolder.getCcmService();
            // Listeners are removed here, before stopMqttClient clears the maps, so no further
            // change events reach discarded holders; shutdownNow drops queued publishes and
            // interrupts a running one.
            ccmService.removeListener(pubCcmServiceListener);

            ExecutorService executorService = topicHolder.getExecutorService();
            executorService.shutdownNow();
        }

        // MQTTクライアント切断
        stopMqttClient();
    }

    /**
     * MQTTクライアントを起動します。
     * 
     * @throws Exception 接続に失敗した場合
     */
    private void startMqttClient() throws Exception {
        MapParams config = getConfig();
        String brokerUrl = config.getString(KEY_MQTT_BROKER_URL, "");
        // A blank URL is not an error: the client stays null and the device runs without MQTT.
        if (brokerUrl.isBlank()) {
            LOGGER.info("MQTT Broker URL is not specified.");
            return;
        }

        String username = config.getString(KEY_MQTT_USERNAME, "");
        String password = config.getString(KEY_MQTT_PASSWORD, "");
        String env = config.getString(KEY_MQTT_REG_ENV, UecsTopic.ENV_PROD);
        String owner = config.getString(KEY_MQTT_OWNER, "misc");
        String clientId = config.getString(KEY_MQTT_CLIENT_ID, "");
        // Without a configured ID, a new one is made on every start from env, owner and a random
        // UUID joined by '$'.
        if (clientId.isBlank()) {
            clientId = env + "$" + owner + "$" + UUID.randomUUID().toString();
        }

        String rootCACrt = config.getString(KEY_MQTT_ROOT_CA_CRT, "");
        String deviceCrt = config.getString(KEY_MQTT_DEVICE_CRT, "");
        String privateKey = config.getString(KEY_MQTT_PRIVATE_KEY, "");

        try {
            mqttClient =
              new MqttClientWrapper(brokerUrl, clientId, rootCACrt, deviceCrt, privateKey);
            mqttClient.connect(username, password);
        } catch (Exception e) {
            // Clearing the field on failure keeps onAfterComponentStarted from using a half-built
            // client; the exception still propagates.
            mqttClient = null;
            throw e;
        }
    }

    /**
     * MQTTクライアントを停止します。
     */
    private void stopMqttClient() throws Exception {
        if (mqttClient != null) {
            mqttClient.disconnect();
            mqttClient = null;
        }
        // Holders are cleared even without a client, so the next onAfterComponentStarted registers
        // from empty maps.
        subTopicHolders.clear();
        pubTopicHolders.clear();
        pubCcmServiceListener = null;
    }

    /**
     * MQTTクライアントを再起動します。
     */
    private void restartMqttClient() throws Exception {
        stopMqttClient();
        startMqttClient();
    }

    /**
     * コンポーネントからCcmServiceを取得します。
     * 
     * @param component コンポーネント
     * @param p コンポーネント設定
     * @return CcmService
     */
    private CcmService getCcmService(IComponent component, MapParams p) {
        CcmService ccmService = null;
        // Actuators use their first rcA service when actCcmValue is "rcA", otherwise (the "opr"
        // default or any other text) their first opr service; a null or empty array yields null.
        if (component instanceof ActuatorComponent) {
            ActuatorComponent c = (ActuatorComponent)component;

            String actCcmValue = p.getString(REG_ACT_CCM_VALUE, "opr");

            CcmService[] ccmServices =
              ("rcA".equals(actCcmValue)) ? c.getRcAServices() : c.getOprServices();
            if (ccmServices != null && ccmServices.length > 0) {
                ccmService = ccmServices[0];
            }
        }
        // Checked after the actuator branch, so for a component that is also a SensorComponent the
        // sensor's service wins; other component types yield null.
        if (component instanceof SensorComponent) {
            SensorComponent c = (SensorComponent)component;
            ccmService = c.getCcmService();
        }
        return ccmService;
    }

    /**
     * UECS Topicを作成します。
     * 
     * @param env 環境
     * @param owner オーナー
     * @param ccmService CcmService
     * @return UECS Topic
     */
    private UecsTopic createUecsTopic(String env, String owner, CcmService ccmService) {
        Ccm ccm = ccmService.getCcm();
        // UECS Topicを作成
        int ccmRoom = ccm.getRoom();
        int ccmRegion = ccm.getRegion();
        int ccmOrder = ccm.getOrder();
        // Topic segments come from the CCM itself: room, region, order and the type's code as the
        // last segment.
        String ccmId = ccm.getType().getCode();
        UecsTopic uecsTopic =
          UecsTopic.createInstance(UecsTopic.PREFIX_DATA, UecsTopic.APP_GW, env, owner, ccmRoom,
            ccmRegion, ccmOrder, ccmId);
        return uecsTopic;
    }

    /**
     * 2つの時刻の差がmsecミリ秒以上なら真を返します。
     * 
     * @param curTimestamp 現在の時刻
     * @param latestTimestamp 比較対象の時刻
     * @param msec 閾値（ミリ秒）
     * @return 差がmsecミリ秒以上なら真
     */
    private boolean isDiffGe(long curTimestamp, long latestTimestamp, long msec) {
        // The difference is signed: a latest time ahead of the current one is negative and never
        // counts as elapsed, while 1,059,000 against 1,000,000 with msec 59,000 counts.
        long diff = curTimestamp - latestTimestamp;
        if (diff >= msec) {
            return true;
        }
        return false;
    }

    /**
     * 前回送信値との差がthreshold以上の場合に送信するPublishJudgerを返します。
     * thresholdが0未満の場合は変化があった場合に送信するPublishJudgerを返します。
     * 
     * @param threshold 閾値
     * @return PublishJudger
     */
    private PublishJudger createPublishJudger(double threshold) {
        // A negative threshold, as with the -1.0 default, publishes on any change; threshold 0
        // accepts even an unchanged value, since a difference of 0 is not below 0.
        if (threshold < 0) {
            return PublishJudgers.notEq();
        }
        return PublishJudgers.diffGe(threshold);
    }
}
