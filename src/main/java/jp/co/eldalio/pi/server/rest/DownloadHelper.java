/*
 * Sets up plain-text attachment downloads: the response gets a text/plain type, a
 * Content-Disposition file name and a character encoding. The file name is built from the system
 * name, the node's room, region and order settings, and the current time, so every download file
 * shows which node it came from and when. LogicResource uses this helper for its log download.
 */
package jp.co.eldalio.pi.server.rest;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import jp.co.eldalio.pi.SysRuntime;

import org.springframework.stereotype.Component;

@Component
public class DownloadHelper {
	
	/**
	 * テキストダウンロード用レスポンスヘッダーを設定します。（UTF-8）
	 * @param response レスポンス
	 * @param name ダウンロードファイル名
	 * @throws java.io.IOException 入出力例外
	 */
	public void setTextDownloadResponse(HttpServletResponse response, String name) throws IOException {
		// The encoding defaults to utf-8.
		setTextDownloadResponse(response, name, "utf-8");
	}
	
	/**
	 * テキストダウンロード用レスポンスヘッダーを設定します。
	 * @param response レスポンス
	 * @param name ダウンロードファイル名
	 * @param characterEncoding 文字エンコード
	 * @throws java.io.IOException 入出力例外
	 */
	public void setTextDownloadResponse(HttpServletResponse response, String name, String characterEncoding) throws IOException {
		response.setContentType("text/plain");
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", createFileName(name)));
		// A null or blank encoding leaves the response's current encoding unchanged.
		if (characterEncoding != null && ! characterEncoding.isBlank()) response.setCharacterEncoding(characterEncoding);
	}
	
	/**
	 * ファイル名を作成します。
	 *  [Sysname]-[Room]-[Region]-[Order]-[yyyyMMddHHmmss]-[ファイル名]
	 * @param name ファイル名
	 * @return ファイル名
	 * @throws IOException 入出力例外
	 */
	public String createFileName(String name) throws IOException {
		//ダウンロードファイル名を作成[Sysname]-[Room]-[Region]-[Order]-[yyyyMMddHHmmss]-[ファイル名]
		String sysName = SysRuntime.getConfig().getString("SysName").replaceAll("\\s", "_");
		// Room, Region and Order are 0 when unset. Whitespace in SysName was replaced by
		// underscores above, so the name contains no spaces.
		int room = SysRuntime.getNode().getConfig().getInt("Room", 0);
		int region = SysRuntime.getNode().getConfig().getInt("Region", 0);
		int order = SysRuntime.getNode().getConfig().getInt("Order", 0);

		String datetime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

		// Example: SysName Green House, room 1, region 2, order 3 and name logic-a.log give
		// Green_House-1-2-3-<yyyyMMddHHmmss>-logic-a.log. URLEncoder leaves letters, digits,
		// hyphen, dot and underscore as they are, so that name passes through unchanged, while
		// other characters become percent escapes.
		return URLEncoder.encode(String.format("%s-%d-%d-%d-%s-%s", sysName, room, region, order, datetime, name), "UTF-8");
	}
	
}
