/*
 * Pushes this node's state and recorded data to the cloud service and pulls back commands. The
 * constructor reads the connection settings and restores the last link time and last data time
 * from work data. Each run sets the JWT, honours a remote reboot request, syncs the node record,
 * uploads camera images, lets cloud-link devices act, syncs the enabled components and uploads
 * their logs, imports any scheduled configuration, uploads the crawler log settings once, then
 * clears the fault status and persists the link time. syncNode and syncComponent store newly
 * issued cloud IDs in config and database, and the later upload steps read them.
 */
package jp.co.eldalio.pi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.eldalio.cloud.EldalioCloudClient;
import jp.co.eldalio.cloud.Component;
import jp.co.eldalio.cloud.ComponentDatum;
import jp.co.eldalio.cloud.Node;
import jp.co.eldalio.pi.db.ConfigFileUtils;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.ComponentDao;
import jp.co.eldalio.pi.db.dao.CrawlerLogConfDao;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.pi.db.dao.WorkDao;
import jp.co.eldalio.pi.db.entity.ComponentLogEntity;
import jp.co.eldalio.pi.db.entity.WorkDataEntity;
import jp.co.eldalio.pi.device.ICloudLinkDevice;
import jp.co.eldalio.pi.device.camera.CameraDeviceBase;
import jp.co.eldalio.pi.server.bean.CrawlerLogConfBean;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.pi.util.MessageCode;
import jp.co.eldalio.pi.util.NwUtils;
import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.component.actuator.ActuatorComponent;
import jp.co.eldalio.uecs.core.component.sensor.SensorComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.client.HttpClientErrorException;

/**
 * クラウド連携タスク実装
 * 
 */
public class CloudLinkTask implements Runnable {
	private static Log LOGGER = LogFactory.getLog(CloudLinkTask.class);
	
	/**
	 * クラウド連携URL初期値
	 */
	public static final String CLOUD_DEFAULT_URL = "https://cloud.eldalio.net/app/arpi"; 
	
	/**
	 * KEY_CLOUD_LINK_ENABLED
	 */
	public static final String KEY_CLOUD_LINK_ENABLED 		= "CloudLinkEnabled";

	/**
	 * KEY_CLOUD_LINK_TIME
	 */
	public static final String KEY_CLOUD_LINK_TIME 			= "CloudLinkTime";
	
	/**
	 * 連携インターバル
	 */
	public static final String KEY_CLOUD_LINK_INTERVAL		= "CloudLinkInterval";	

	/**
	 * 連携済みデータ最終時刻
	 */
	public static final String KEY_CLOUD_LAST_DATA_TIME		= "CloudLastDataTime";
	
	/**
	 * KEY_CLOUD_URL
	 */
	public static final String KEY_CLOUD_URL 				= "CloudUrl";

	/**
	 * KEY_CLOUD_USER_ID
	 */
	public static final String KEY_CLOUD_USER_ID 			= "CloudUserId";

	/**
	 * KEY_CLOUD_PASSWORD
	 */
	public static final String KEY_CLOUD_PASSWORD			= "CloudPassword";

	/**
	 * KEY_CLOUD_NODE_ID
	 */
	public static final String KEY_CLOUD_NODE_ID 			= "CloudNodeId";

	/**
	 * KEY_CLOUD_DEVICE_ID
	 */
	public static final String KEY_CLOUD_DEVICE_ID 			= "CloudComponentId";

	/**
	 * クラウド連携ログ出力設定
	 */
	public static final String KEY_CLOUD_LOG_ENABLED 		= "CloudLogEnabled";	
	
	/**
	 * カメラデバイスID
	 */
	public static final String KEY_CLOUD_CAMERA_ID			= "CloudCameraId";
	
	/**
	 * アップロードデータ件数
	 */
	public static final String KEY_CLOUD_UPLOAD_LIMIT		= "CloudUploadLimit";

	/* アップロードデータ件数 最大値 */
	private static final int DEFAULT_MAX_DATA_LIMIT = 1000;	
	
	private EldalioPiNode node;
	private EldalioCloudClient cloudClient;
	private boolean logEnabled;
	/**
	 * Time of the last fully successful run, in epoch milliseconds, persisted under
	 * KEY_CLOUD_LINK_TIME.
	 */
	private long lastLinkTime;
	/**
	 * Upper bound of the log window already handled; the next upload queries from one millisecond
	 * after it.
	 */
	private long lastDataTime;
	private String cloudUserId;
	/**
	 * Maximum records per upload; zero or less disables the limit, because the check in
	 * uploadComponentData requires uploadLimit > 0.
	 */
	private int uploadLimit;
	/**
	 * Link interval in milliseconds, passed to cameras to choose which image file to upload.
	 */
	private long interval;
	
	/**
	 * コンストラクタ
	 */
	public CloudLinkTask(){
		MapParams conf = SysRuntime.getConfig();
		node = SysRuntime.getNode();
		
		this.logEnabled = conf.getBoolean(KEY_CLOUD_LOG_ENABLED, false);
		this.cloudClient = new EldalioCloudClient(
			conf.getString(KEY_CLOUD_URL), 
			conf.getString(KEY_CLOUD_USER_ID), 
			conf.getString(KEY_CLOUD_PASSWORD)
		);
		this.cloudUserId = conf.getString(KEY_CLOUD_USER_ID);
		
		this.uploadLimit = conf.getInt(KEY_CLOUD_UPLOAD_LIMIT, DEFAULT_MAX_DATA_LIMIT);
		
		// The setting is in minutes, e.g. 5 becomes 5 × 60 × 1000 = 300000 ms; a missing setting
		// gives 0.
		this.interval = conf.getLong(KEY_CLOUD_LINK_INTERVAL, 0L) * 60L * 1000L;
		
		// Missing work rows leave both times at 0, so the first upload covers every log from 1 ms
		// after the epoch.
		try{
			WorkDataEntity wd = null;
			
			wd = WorkDao.getWorkData(KEY_CLOUD_LINK_TIME);
			if (wd!=null) {
				this.lastLinkTime = wd.getTime();
			}

			wd = WorkDao.getWorkData(KEY_CLOUD_LAST_DATA_TIME);
			if (wd!=null) {
				this.lastDataTime = wd.getTime();
			}			
		} catch (SQLException e) {
			LOGGER.error("work data error.", e);
		}
	}
	
	/**
	 * ArsproutクラウドAPIクライアントを取得します。
	 * @return ArsproutクラウドAPIクライアント
	 */
	public EldalioCloudClient getCloudClient() {
		return cloudClient;
	}

	/**
	 * クラウド連携タスクの実行メソッドです。
	 */
	@Override
	public void run() {
		LOGGER.debug("cloud link start.");
		
		// Any Throwable escaping the steps below is caught at the end, logged, and sets the fault
		// status instead of updating the link time.
		try {
			// JWTを設定
			cloudClient.setJwt();
			// 現在日時を取得
			long currentTime = System.currentTimeMillis();
			// ノード再起動フラグをクラウドから取得し、trueなら、クラウドのフラグをdisable＆端末を再起動する。
	 		long cloudNodeId = node.getConfig().getLong(CloudLinkTask.KEY_CLOUD_NODE_ID, 0L);
	 		// The flag is fetched only for a registered node, id > 0.
	 		if(cloudNodeId > 0L && cloudClient.getRebootFlag(cloudNodeId)) {
	 			LOGGER.info("node rebooting.");
	 			// 端末再起動フラグをfalseにする。
	 			cloudClient.setRebootFlag(cloudNodeId, false);
	 			// 端末を再起動する。
	 			SysRuntime.rebootOS();
	 			// 再起動時は以下の処理を実行しない。
	 			return;
	 		}
			// ノードデータをクラウドと同期
			boolean restart = syncNode(node);
			// syncNode may have registered the node under a new ID.
			cloudNodeId = node.getConfig().getLong(CloudLinkTask.KEY_CLOUD_NODE_ID, 0L);
			// カメラアップロード対象日時
			int imgCnt = 0;
			// One timestamp is shared by all cameras in this run, so each selects its image
			// against the same reference time.
			Date imageTime = new Date(currentTime);
			// 各デバイスに対して、クラウドに画像データアップロードを実行
			for (CameraDeviceBase device : node.listDevices(CameraDeviceBase.class)) {
				// 画像をクラウドに連携するか
				boolean cloudLink = device.getConfig().getBoolean(KEY_CLOUD_LINK_ENABLED, false);
				// クラウド連携のカメラID
				long cameraId = device.getConfig().getLong(KEY_CLOUD_CAMERA_ID, 0L);
				// 画像ファイルの内容をクラウドにアップロード				
				File imgFile = device.getUploadImageFile(imageTime, this.interval);
				// An image is uploaded only when the file exists, cloud link is enabled and a
				// cloud camera ID is set; a failed upload is logged and the loop moves on to the
				// next camera.
				if(imgFile != null && cloudLink && cameraId > 0 && imgFile.exists()) {
					try {
						cloudClient.uploadCameraImage(cameraId, imgFile);
						imgCnt++;
					} catch (Exception e) {
						String msg = NwUtils.getNwErrorPrefix(e) + "camera image upload failed.";
						SysLogger.log(SysLogger.Category.CLOUD, MessageCode.CLOUD_COMM_ERROR, msg);
						LOGGER.error(msg, e);						
					}
				}
			}
			// 各デバイスに対して、各デバイス独自のクラウド連携を実行
			for (ICloudLinkDevice device : node.listDevices(ICloudLinkDevice.class)) {
				// Exceptions from a device are not caught here and end the whole run through the
				// outer catch.
				device.onCloudLink(cloudClient); 
			}
			// コンポーネントデータをクラウドにアップロード
			Map<Long, IComponent> targets = new HashMap<Long, IComponent>();
			// Components are keyed by local ID for lookup in uploadComponentData; each is synced
			// first so that it has a cloud component ID before its data is sent.
			for (IComponent component : node.listComponents()) {
				if(component.getConfig().getBoolean(KEY_CLOUD_LINK_ENABLED, false)) {
					// 連携対象の場合は、コンポーネントをクラウドと同期
					targets.put(component.getId(), component);
					syncComponent(component);
				}
			}
			int uploadSize = 0;
			if(targets.size() > 0) {
				// An upload failure is logged but does not abort the run; lastDataTime is not
				// advanced, so the same window is sent again next time.
				try {
					// コンポーネントデータをクラウドと同期
					uploadSize = uploadComponentData(targets, currentTime);
				} catch (Exception e) {
					String msg = NwUtils.getNwErrorPrefix(e) + "component data upload failed.";
					SysLogger.log(SysLogger.Category.CLOUD, MessageCode.CLOUD_COMM_ERROR, msg);
					LOGGER.error(msg, e);
				}
			}
			// クラウドにスケジュールコンフィグが登録されているか確認
			String confXml = cloudClient.getScheduledConf(cloudNodeId);
			if(confXml != null) {
				ConfigFileUtils.importConfigXml(confXml, "");
				// Imported settings take effect through the node restart scheduled below.
				restart = true;
				LOGGER.info("scheduled config-file exists.");
				SysLogger.log(SysLogger.Category.CLOUD, MessageCode.NODE_UPDATE_CONF);
			}
			
			if(logEnabled) {
				LOGGER.info("cloud link ok.");
				String msg = "data=" + uploadSize;
				if(imgCnt>0){
					msg += (", image=" + imgCnt);
				}
				SysLogger.log(SysLogger.Category.CLOUD, MessageCode.CLOUD_COMM_OK, msg);
			}

			// アップロード処理
			// クラウドNodeIDが登録されている場合のみ進む
			if (cloudNodeId > 0L) {
				// CrawlerLogConfBeanがnullではない場合追加処理を実行
				CrawlerLogConfBean crawlerLog = CrawlerLogConfDao.loadConfig();
				// The crawler settings are uploaded only while enabled and not yet marked
				// uploaded, and the flag is saved afterwards, so they are sent once until reset.
				if (crawlerLog != null) {
					// 有効フラグが有効かつ未アップロード時に実行
					if (crawlerLog.getIsEnabled() && !crawlerLog.getIsUploaded()) {
						// CrawlerLogConfBeanにnodeIdを設定
						crawlerLog.setNodeId(cloudNodeId);
						// クローラ設定をクラウドにアップロード
						cloudClient.uploadCrawlerConfig(crawlerLog);
						// アップロード後DBのuploadedフラグを更新
						CrawlerLogConfDao.saveConfigAfterUploaded();
					}
				}
			}
			
			// 故障状態解除
			node.offStatus(16777216);
			if(restart) {
				node.restartAsync(3000L);
			}
			
			// 最終連携時刻を更新
			this.lastLinkTime = currentTime;
			// The link time is written only after every earlier step succeeded.
			DatabaseManager.callInTransaction(()-> {
				WorkDao.saveWorkData(KEY_CLOUD_LINK_TIME, lastLinkTime, 0);
				return null;
			});
		} catch (Throwable e) {
			String nwErrorPrefix = NwUtils.getNwErrorPrefix(e);
			LOGGER.error(nwErrorPrefix + "cloud link error.", e);
			SysLogger.log(SysLogger.Category.CLOUD, MessageCode.CLOUD_COMM_ERROR, nwErrorPrefix + e.getMessage());
			// 故障状態設定
			node.onStatus(16777216);
		}
	}

	/**
	 * ノードデータをクラウドと同期します。
	 * @param node アルスプラウトノード
	 * @return フラグ
	 * @throws Exception 例外
	 */
	private boolean syncNode(final EldalioPiNode node) throws Exception {
		// Updates the cloud node when a cloud ID is stored, and registers a new node when none is
		// stored or the update gets 404; any other client error is rethrown to run.
		MapParams conf = node.getConfig();
		long cloudNodeId = conf.getLong(KEY_CLOUD_NODE_ID, 0L);
		// クラウドにアップロード用ノード情報の設定
		Node cloudNode = new Node();
		cloudNode.setNodeType(SysRuntime.getCloudNodeType());
		cloudNode.setName(SysRuntime.getConfig().getString("SysName"));
		// The "/" characters are stripped from the address text before it is sent.
		cloudNode.setLocalIpAddress(node.getIpAddress().getHostAddress().replace("/", ""));
		// 値がすでに設定されている場合のみnullチェック
		if (node.getMacAddress() != null) {
			cloudNode.setMacAddress(BytesUtils.toHexString(node.getMacAddress(), "-"));
		}
		cloudNode.setRoom(conf.getInt("Room", 0));
		cloudNode.setRegion(conf.getInt("Region", 0));
		cloudNode.setOrder(conf.getInt("Order", 0));
		cloudNode.setStatus(node.getStatus());
		cloudNode.setUserName(cloudUserId);
		cloudNode.setConfigUpdateFlag(false);
		cloudNode.setFwVersion(SysRuntime.getConfig().getString("Version"));
		// The whole configuration is exported as XML and sent in UTF-8 with the node record.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ConfigFileUtils.exportConfigXml(bout, "ALL");
		cloudNode.setConfigXml(bout.toString("UTF-8"));
		if (SysRuntime.isVpnEnabled()) {
			InetAddress vpnIp = SysRuntime.getVpnIpAddress();
			if (vpnIp != null) {
				cloudNode.setVpnIpAddress(vpnIp.toString().replace("/", ""));
			}
		}
		boolean register = true;
		if(cloudNodeId>0) {
			cloudNode.setNodeId(cloudNodeId);
			try {
				cloudClient.updateNode(cloudNode);
				register = false;
			}catch(HttpClientErrorException ex){
				if(ex instanceof HttpClientErrorException.NotFound) {
					cloudNode.setNodeId(null);
				}else {
					throw ex;
				}
			}
		}
		if(register) {
			cloudClient.registerNode(cloudNode);
			// The new ID is written to the database and to the in-memory config, so it survives
			// restarts and is seen by run right away.
			NodeDao.saveConfig(KEY_CLOUD_NODE_ID, Long.toString(cloudNode.getNodeId()));
			node.getConfig().setLong(KEY_CLOUD_NODE_ID, cloudNode.getNodeId());
		}
		if(SysRuntime.isVpnEnabled()){
			// A new registration has no VPN key or certificate yet, so both are fetched and
			// installed, then the VPN starts; otherwise the VPN is only started when it has no
			// address.
			if(register || !SysRuntime.isVpnCrtExists() || !SysRuntime.isVpnKeyExists()){
				// ノードを登録した場合はVPN証明書が無いので作る
				//クラウドから鍵を取得					
				String vpnKey = cloudClient.getVpnPrivateKey(cloudNode.getNodeId());
				LOGGER.debug("vpn_key received.");
				SysRuntime.setVpnKey(vpnKey);
				//クラウドから証明書を取得
				String vpnCrt = cloudClient.getVpnCertification(cloudNode.getNodeId());
				LOGGER.debug("vpn_crt="+vpnCrt);						
				SysRuntime.setVpnCrt(vpnCrt);
				// VPN開始
				SysRuntime.startVpn();							
			}else if(SysRuntime.getVpnIpAddress()==null){						
				// VPN開始
				SysRuntime.startVpn();
			}
		}
		// The result is always false, so restart in run becomes true only when a scheduled
		// configuration was imported.
		return false;
	}

	/**
	 * コンポーネントデータをクラウドと同期します。
	 * @param component アルスプラウトコンポーネント
	 * @throws Exception 例外
	 */
	private void syncComponent(IComponent component) throws Exception {
		// Only actuators, which use their first operation service, and sensors are synced; any
		// other component returns early and gets no cloud ID.
		CcmService ccmSv = null;
		if(component instanceof ActuatorComponent) {
			ccmSv = ((ActuatorComponent)component).getOprServices()[0];
		}else if(component instanceof SensorComponent) {
			ccmSv = ((SensorComponent)component).getCcmService();
		}else {
			return;
		}
		Ccm ccm = ccmSv.getCcm();
		MapParams cconf = component.getConfig();
		Long cloudComponentId = cconf.getLong(CloudLinkTask.KEY_CLOUD_DEVICE_ID, 0L);
		Component cloudComponent = new Component();
		if (cloudComponentId > 0) {
			cloudComponent.setComponentId(cloudComponentId);
		}
		cloudComponent.setUserName(cloudUserId);
		cloudComponent.setName(cconf.getString("ComponentName"));
		cloudComponent.setType(ccm.getType().toString());
		cloudComponent.setRoom(ccm.getRoom());
		cloudComponent.setRegion(ccm.getRegion());
		cloudComponent.setOrder(ccm.getOrder());
		cloudComponent.setCast(ccm.getCast());
		// A null unit is sent as an empty string.
		if (ccm.getUnit() != null) {
			cloudComponent.setUnit(ccm.getUnit());
		} else {
			cloudComponent.setUnit("");
		}
		boolean register = true;
		try {
			// An update is tried only when a cloud ID is stored; a 404 clears the ID so the
			// component is registered again, and any other client error is rethrown.
			if (cloudComponent.getComponentId() != null) {
				cloudClient.updateComponent(cloudComponent);
				register = false;
			}
		} catch (HttpClientErrorException ex) {
			if (ex instanceof HttpClientErrorException.NotFound) {
				cloudComponent.setComponentId(null);
			} else {
				throw ex;
			}
		}
		if(register) {
			cloudClient.registerComponent(cloudComponent);
			// The issued ID is stored in memory and in the database for uploadComponentData and
			// later runs.
			cconf.setLong(CloudLinkTask.KEY_CLOUD_DEVICE_ID, cloudComponent.getComponentId());
			ComponentDao.saveComponentConfig(component.getId(), CloudLinkTask.KEY_CLOUD_DEVICE_ID, Long.toString(cloudComponent.getComponentId()));
		}
	}

	/**
	 * コンポーネントデータをクラウドにアップロードします。
	 * @param targetIds 連携対象コンポーネント
	 * @param currentTime 最終アップロード日時基準
	 * @return アップロードしたデータ件数
	 * @throws Exception 例外
	 */
	private int uploadComponentData(Map<Long, IComponent> targetIds, long currentTime) throws Exception {
		// Reads the logs recorded from 1 ms after lastDataTime up to currentTime.
		List<ComponentLogEntity> logList = ComponentDao.getComponentLogs(new Long[0], new Date(lastDataTime + 1), new Date(currentTime), 0, true);
		List<ComponentDatum> dataList = new ArrayList<ComponentDatum>();
		// Starts at currentTime, so when every record fits, or none exists, the next window begins
		// after this run's upper bound.
		long resumeTime = currentTime;
		for (ComponentLogEntity data : logList) {
			// Null values and components that are not link targets are skipped without moving
			// resumeTime.
			if(data.getValue() == null) {
				continue;
			}
			IComponent compo = targetIds.get(data.getComponentId());
			if(compo==null) {
				continue;
			}
			long updateTime = data.getTimestamp(); 
			// Records past the limit are picked up next run. Records sharing the last added timestamp
			// are still added, because the next run starts 1 ms after it.
			if (uploadLimit > 0 && dataList.size() >= uploadLimit && updateTime != resumeTime) {
				break;
			}
			resumeTime = updateTime;
			// 時刻の補正
			if(compo instanceof SensorComponent) {
				SensorComponent sensor = (SensorComponent)compo;
				// Rounds the sent time down to a multiple of RecordInterval seconds, e.g. 60 s and
				// 125500 ms leave a remainder of 5500 and give 120000; resumeTime keeps the
				// unrounded time.
				long rest = updateTime % (sensor.getConfig().getInt("RecordInterval", 1) * 1000L); 
				updateTime -= rest;
			}
			MapParams cconf = compo.getConfig();
			Long cloudComponentId = cconf.getLong(CloudLinkTask.KEY_CLOUD_DEVICE_ID, 0L);
			ComponentDatum datum = new ComponentDatum();
			datum.setComponentId(cloudComponentId);
			datum.setDateTime(new Date(updateTime));
			// ローカルのコンポーネントキャスト設定値で丸める
			datum.setValue(new BigDecimal(data.getValue().doubleValue()).setScale(cconf.getInt("CcmCast", 0), RoundingMode.HALF_UP).doubleValue());
			datum.setStatus(data.getMode());
			dataList.add(datum);
		}
		if(dataList.size()>0){
			cloudClient.uploadData(dataList);
		}
		// Reached only when the upload succeeded or nothing was sent; the new bound is persisted
		// so records are neither sent again nor skipped after a restart.
		this.lastDataTime = resumeTime;
		DatabaseManager.callInTransaction(()-> {
			WorkDao.saveWorkData(KEY_CLOUD_LAST_DATA_TIME, lastDataTime, 0);
			return null;
		});
		return dataList.size();
	}

}
