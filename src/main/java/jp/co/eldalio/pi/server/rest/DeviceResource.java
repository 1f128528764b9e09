/*
 * Exposes the node's devices over REST under api/device: listing and fetching them as DeviceBean
 * views, creating, updating and deleting them, forwarding commands to them, and reading their log
 * entries. Every handler reads live state from SysRuntime.getNode(), and writes run inside
 * DatabaseManager.callInTransaction so that the stored record and the running node change in one
 * transaction. createDeviceBean is the shared path that turns a device into a bean and works out,
 * for each data port, which watchdog, shutdown, component or switch-interrupt settings refer to
 * it. Log queries parse optional ISO 8601 bounds through ISO8601Date before calling SystemDao.
 */
package jp.co.eldalio.pi.server.rest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysLogger;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.db.DatabaseManager;
import jp.co.eldalio.pi.db.dao.DeviceDao;
import jp.co.eldalio.pi.db.dao.SystemDao;
import jp.co.eldalio.pi.db.entity.SysLogEntity;
import jp.co.eldalio.pi.device.DeviceType;
import jp.co.eldalio.pi.device.IDataPort;
import jp.co.eldalio.pi.device.IDevice;
import jp.co.eldalio.pi.device.basic.ArsSwitchDevice;
import jp.co.eldalio.pi.server.bean.DataPortBean;
import jp.co.eldalio.pi.server.bean.DeviceBean;
import jp.co.eldalio.pi.server.bean.DeviceLogBean;
import jp.co.eldalio.pi.server.bean.SortOrderComparator;
import jp.co.eldalio.pi.util.MessageUtils;
import jp.co.eldalio.uecs.core.component.IComponent;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.springframework.beans.BeanUtils;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * デバイス Resource
 */
@RestController
@RequestMapping("api/device")
public class DeviceResource {
	
	/**
	 * デバイスリストを取得します。
	 * @return DeviceBean
	 */
	@GetMapping
	public List<DeviceBean> getAll() {
		// Builds one bean per device and then sorts with SortOrderComparator, so the response
		// order comes from that comparator and not from the node's listing order.
		List<DeviceBean> list = new ArrayList<>();
		for (IDevice dev : SysRuntime.getNode().listDevices(IDevice.class)) {
			list.add( createDeviceBean(dev) );
		}
		list.sort( new SortOrderComparator() );
		return list;
	}
	
	/**
	 * デバイスを取得します。
	 * @param id デバイスID
	 * @return DeviceBean
	 */
	@GetMapping("/{id}")
	public DeviceBean getDevice(@PathVariable Long id) {
		// An unknown id returns null, which the controller sends as an empty body rather than an
		// error status.
		IDevice dev = SysRuntime.getNode().getDevice(id);
		if (dev == null) {
			return null;
		}
		return createDeviceBean(dev);
	}
	
	/**
	 * DataPort 情報を含む DeviceBean を作成します。
	 * @param dev デバイス
	 * @return デバイスBean
	 */
	private DeviceBean createDeviceBean(IDevice dev) {
		DeviceBean bean = new DeviceBean();
		// Matching properties are copied first; the setters below then add or overwrite the fields
		// that need special handling.
		BeanUtils.copyProperties(dev, bean);
		
		// DeviceType.get can return null for a class with no registered type, and then all three
		// type fields stay null.
		DeviceType deviceType = DeviceType.get(dev.getClass());
		bean.setDeviceType( (deviceType!=null)? deviceType.toString() : null);
		bean.setInterfaceType( (deviceType!=null)? deviceType.getInterfaceType() : null);
		bean.setDataSetType( (deviceType!=null)? deviceType.getDataSetType() : null);
		
		bean.setState( dev.getState() );
		
		ArrayList<DataPortBean> ports = new ArrayList<>();
		for (IDataPort port : dev.getDataPorts()) {
			//割込み判定ためのキー文字列
			String portKey = dev.getId() + "." + port.getPortId() + "\"";

			// portKey, built above, is the device id, a dot, the port id and a double quote, so
			// device 3 port 1 gives 3.1". Because of the quote, a text holding 3.10" does not
			// contain the key 3.1". The checks below match config strings against this key by
			// substring search.
			DataPortBean dp = new DataPortBean();
			dp.setPortId( port.getPortId() );
			dp.setPortType( port.getType() );
			dp.setValue( port.getValue() );
			dp.setUnit( port.getUnit() );
			dp.setDebounce( port.getDebounce() );
			dp.setCountInterval( port.getCountInterval() );

			//以下割り当て状態をセット
			List<String> assignNames = new ArrayList<>();
			EldalioPiNode node = SysRuntime.getNode();
			//Watchdogポートチェック
			if (node.getConfig().getString("WatchdogOutput", "").contains(portKey)) {
				// Watchdog and Shutdown exclude each other: when WatchdogOutput contains the key,
				// ShutdownOSInput is not checked at all.
				assignNames.add("Watchdog");
			} else
			//ShutdownOSポートチェック
			if (node.getConfig().getString("ShutdownOSInput", "").contains(portKey)) {
				assignNames.add("Shutdown");
			}
			//コンポーネントチェック
			for (IComponent compo : node.listComponents()) {
				// Every component whose DataPorts setting contains the key is added under its
				// ComponentName, so one port can collect several names.
				String dataPorts = compo.getConfig().getString("DataPorts", "");
				if (dataPorts.contains(portKey)) {
					assignNames.add( compo.getConfig().getString("ComponentName") );
				}
			}
			//Switchデバイスの割込みチェック
			for (IDevice device : node.listDevices(ArsSwitchDevice.class)) {
				//ポートIDの後に不要な"が付加されているけど問題なし
				String iport = device.getConfig().getString("InterruptPort", "");
				// The direction is reversed here: the switch's InterruptPort value is searched for
				// inside the port key, so an InterruptPort of 3.1 matches the key 3.1".
				if (portKey.contains(iport)) {
					assignNames.add(device.getConfig().getString("DeviceName"));
				}
			}
			// Names keep their check order: Watchdog or Shutdown first, then components, then
			// switch devices.
			dp.setAssignComponents(assignNames.toArray(new String[]{}));
			ports.add(dp);
		}
		bean.setDataPorts(ports.toArray(new DataPortBean[]{}));
		return bean;
	}
	
	/**
	 * デバイスを作成します。
	 * @param bean デバイス設定データ
	 * @return デバイスID
	 * @throws Exception 例外
	 */
	@PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
	public Long create(@RequestBody DeviceBean bean) throws Exception {
		// The class comes from the bean's deviceType name and needs a public constructor that
		// takes a Long id. An unknown name makes valueOf throw before nextDeviceId is called,
		// because the argument to newInstance is evaluated last.
		IDevice device = (IDevice) DeviceType.valueOf(bean.getDeviceType()).getDeviceClass()
			.getConstructor(Long.class)
			.newInstance(DeviceDao.nextDeviceId());
		
		// The config is filled before saving, so the stored record includes it. Restart runs only
		// after the device is registered on the node.
		DatabaseManager.callInTransaction(() -> {
			device.getConfig().putAll(bean.getConfig());
			DeviceDao.saveDevice(device);
			SysRuntime.getNode().addDevice(device);
			device.restart();
			return null;
		});
		return device.getId();
	}
	
	/**
	 * デバイス設定を更新します。
	 * @param bean デバイス設定データ
	 * @throws Exception 例外
	 */
	@PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
	public void update(@RequestBody DeviceBean bean) throws Exception {
		// An unknown id is ignored. putAll merges the request over the existing config, so keys
		// absent from the request keep their old values; LogicResource.updateConfig clears the
		// config first instead.
		DatabaseManager.callInTransaction(() -> {
			IDevice device = SysRuntime.getNode().getDevice(bean.getId());
			if (device != null) {
				device.getConfig().putAll(bean.getConfig());
				device.saveConfig();
				device.restart();
			}
			return null;
		});
	}
	
	/**
	 * デバイスの設定を削除します。
	 * @param id デバイスID
	 * @throws Exception 例外
	 */
	@DeleteMapping("/{id}")
	public void delete(@PathVariable Long id) throws Exception {
		// The device is removed from the running node before its stored record is deleted, both in
		// one transaction.
		DatabaseManager.callInTransaction(() -> {
			SysRuntime.getNode().removeDevice(id);
			DeviceDao.deleteDevice(id);
			return null;
		});
	}
	
	/**
	 * デバイスにコマンドを送信します。
	 * @param id デバイスID
	 * @param params コマンドパラメータ
	 * @return 応答パラメータ
	 * @throws Exception 例外
	 */
	@PostMapping("/{id}/command")
	public MapParams executeCommand(@PathVariable Long id, @RequestBody MapParams params) throws Exception {
		// Passes the request body to the device unchanged and returns the device's reply as the
		// response.
		IDevice dev = SysRuntime.getNode().getDevice(id);
		return dev.executeCommand(params);
	}
	
	/**
	 * デバイスのログを取得します。<br>
	 * @param id 　デバイスID
	 * @param start 開始日時文字列
	 * @param end 終了日時文字列
	 * @param limit 取得数の上限
	 * @param sort ソート順（"asc" or "desc"）
	 * @return ログのリスト
	 * @throws Exception 例外
	 */
	@GetMapping("/{id}/log")
    public List<DeviceLogBean> getLogs(
    		@PathVariable Long id,
    		@RequestParam(value = "start", required = false) String start,
    		@RequestParam(value = "end", required = false) String end,
    		@RequestParam(value = "limit", required = false) Integer limit,
    		@RequestParam(value = "sort", required = false) String sort) throws Exception {

		List<DeviceLogBean> logList = new ArrayList<>();

		// A missing start or end leaves that bound null; a string no pattern accepts throws
		// ParseException from ISO8601Date.
		Date sdate = (start!=null)? new ISO8601Date(start) : null;
		Date edate = (end!=null)? new ISO8601Date(end) : null;
		// A missing limit is passed as 0. A missing sort or asc gives ascending order; any other
		// value, such as desc, gives descending.
		int lim = (limit!=null)? limit : 0;
		boolean asc = (sort==null || sort.equals("asc"));
		
		SysLogger.Category cat = SysLogger.Category.DEVICE;
		// Device entries are read from the system logs, selected by the DEVICE category and the
		// device id as a string key.
		for (SysLogEntity entity : SystemDao.getSysLogs(cat, id.toString(), sdate, edate, lim, asc) ) {
			DeviceLogBean log = new DeviceLogBean();
			log.setLogNo( entity.getLogNo() );
			// The key is parsed back into a Long, the inverse of the id.toString() used in the
			// query.
			log.setDeviceId( Long.parseLong( entity.getKey() ) );
			log.setTime( new Date( entity.getTimestamp() ) );
			
			String msg;
			MapParams contents = new MapParams();
			// The stored message is JSON; it is loaded into a MapParams and turned into display
			// text by MessageUtils.
			contents.importJSON(entity.getMessage());
			msg = MessageUtils.getMessage(contents);
			
			log.setMessage(msg);
			logList.add(log);
		}
		
		return logList;
	}

}
