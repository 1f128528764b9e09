package jp.co.eldalio.pi.server.rest;

import java.util.Locale;
import java.util.TimeZone;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.server.bean.UserBean;
import jp.co.eldalio.uecs.core.util.MapParams;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公開情報 Resource
 */
@RestController
@RequestMapping("pub")
public class PublicResource {

	/**
	 * 公開可能な設定情報を取得します。<br>
		Response: オブジェクト型（マップ形式）
		- SysName: 　本体設定のシステム名
		- Language: 	本体設定の言語設定
		- TimeZone: 	本体設定のタイムゾーン設定
		- Version:	   	本体のバージョン
		- Theme:	   	本体設定のテーマ
	 * @return MapParams マップ形式
	 */
	@GetMapping("/config")
	public MapParams getPublicConfig() {
		MapParams config = new MapParams();

		MapParams sysConf = SysRuntime.getConfig();
		EldalioPiNode node = SysRuntime.getNode();
		
		config.setString("SysName", sysConf.getString("SysName", node.getName()));
		config.setString("Language", sysConf.getString("Language", Locale.getDefault().getLanguage()));
		config.setString("TimeZone", sysConf.getString("TimeZone", TimeZone.getDefault().getID()));
		config.setString("Version", sysConf.getString("Version"));
		config.setString("Theme", sysConf.getString("Theme"));
		
		return config;
	}
	
	/**
	 * ログイン認証を行います。<br>
		- POST Parameter:	id: <ユーザ名>, pwd: <パスワード>
		Response: 
		OK: オブジェクト型（マップ形式）
		- username: <ユーザ名>
		NG: 	null
	 * @param id ユーザ名
	 * @param pwd パスワード
	 * @return ログインユーザ
	 */
	@PostMapping("/login")
	public UserBean login(
			@RequestParam(value = "id", required = true) String id,
			@RequestParam(value = "pwd", required = true) String pwd) {

		String password = SysRuntime.getConfig().getString("AdminPassword", "");
		if ( "admin".equals(id) && password.equals(pwd) ) {
			UserBean user = new UserBean();
			user.setUsername("admin");
			user.setPassword(pwd);
			return user;
		}
		return null;
	}
}
