/*
 * Exposes the node under api/node: its identity and network details, its stored config, its
 * sunrise and sunset data, config updates and restarts. Network values from the node are turned
 * into display strings. A config update forces the keys from SysRuntime.getNodeFixKeys back to
 * their current values, then saves the result and restarts the node in one transaction.
 */
package jp.co.eldalio.pi.server.rest;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.core.SolarData;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.NodeDao;
import jp.co.eldalio.pi.server.bean.NodeBean;
import jp.co.eldalio.pi.server.bean.SolarDataBean;
import jp.co.eldalio.pi.util.BytesUtils;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.springframework.beans.BeanUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ノード Resource
 */
@RestController
@RequestMapping("api/node")
public class NodeResource {

	/**
	 * ノード情報を取得します。
	 * @return ノード情報
	 */
	@GetMapping
	public NodeBean get() {
		EldalioPiNode node = SysRuntime.getNode();
		NodeBean bean = new NodeBean();
		// Properties are copied first; the lines below overwrite the fields that need formatting.
		BeanUtils.copyProperties(node, bean);
		bean.setJavaClass( node.getClass().getName() );
		// InetAddress.toString has the form hostname/address, with an empty host name when none is
		// resolved; every slash is removed from that text.
		if (node.getIpAddress() != null)
			bean.setIpAddress( node.getIpAddress().toString().replace("/", ""));
		// The MAC bytes are turned into a hex string with hyphen separators by BytesUtils.
		if (node.getMacAddress() != null)
			bean.setMacAddress( BytesUtils.toHexString(node.getMacAddress(), "-") );
		if (node.getNetworkInterface() != null)
			bean.setNetworkInterface( node.getNetworkInterface().getName() );
		
		return bean;
	}
	
	/**
	 * ノード設定を取得します。
	 * @return ノード設定
	 */
	@GetMapping("/config")
	public MapParams getConfig() {
		// The config is read through NodeDao from storage, not from the running node's in-memory
		// copy.
		return NodeDao.loadNodeConfig();
	}
	
	/**
	 * 太陽データを取得します。
	 * @return 太陽データ
	 */
	@GetMapping("/solarData")
	public SolarDataBean getSolarData() {
		EldalioPiNode node = SysRuntime.getNode();
		SolarData sd = node.getSolarData();
		SolarDataBean bean = new SolarDataBean();
		// Without solar data the bean is returned with its rise and set times unset.
		if (sd!=null) {
			bean.setRiseTime(sd.getRiseTime());
			bean.setSetTime(sd.getSetTime());
		}
		return bean;
	}
	
	/**
	 * ノードの設定を保存します。
	 * @param config ノード設定
	 * @throws Exception 例外
	 */
	@PutMapping(value = "/config", consumes = MediaType.APPLICATION_JSON_VALUE)
	public void updateConfig(@RequestBody MapParams config) throws Exception {
		EldalioPiNode node = SysRuntime.getNode();
		
		MapParams oldConfig = node.getConfig();
		
		//固定設定は上書きで再設定
		// config は新規インスタンスなので書き換えはOK
		for (String key : SysRuntime.getNodeFixKeys()) {
			// Each fixed key always gets the running node's current value, so a value for it in
			// the request body is overwritten and cannot change through this call.
			config.setString(key, oldConfig.getString(key));
		}
		
		DatabaseManager.callInTransaction(() -> {
			// The config is saved before the restart, both in the same transaction.
			NodeDao.saveConfig(config);
			node.restart();
			return null;
		});
	}
	
	/**
	 * ノードを再起動します。
	 * @throws Exception 例外
	 */
	@GetMapping("/restart")
	public void restart() throws Exception {
		// Restarts the node without saving or a transaction, and it is served by a GET request.
		SysRuntime.getNode().restart();
	}
}
