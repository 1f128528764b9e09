/*
 * A Date whose value is parsed from an ISO 8601 date-time string; the log endpoints use it for
 * their start and end parameters. The constructor first sets the current time through super() and
 * then overwrites it with the parsed value.
 */
package jp.co.eldalio.pi.server.rest;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * ISO8601形式の日時文字列から生成する日付
 */
public class ISO8601Date extends Date {

	private static final long serialVersionUID = 1L;
	
    /** ISO8601形式の日付書式（JSON変換時に利用） */
    public static final String JSON_ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXX";

    /**
     * インスタンスを生成します。
     * @param s 日時文字列
     * @throws ParseException フォーマットエラーが発生した場合
     */
    public ISO8601Date(String s) throws ParseException {
        super();
        parseDate(s);
    }

    /**
     * 日付文字列を解析し、日付オブジェクトに設定します。
     * 様々な表記に対応しています。
     * @param s 日時文字列
     * @throws ParseException フォーマットエラーが発生した場合
     */
    protected void parseDate(String s) throws ParseException {
        try {
            // DateUtils.parseDate tries these patterns in order and returns the first one that
            // consumes the whole string: the millisecond form with offset, then the extended form
            // with time zone, then the form without zone. A string that matches none of them
            // throws ParseException.
            String[] patterns = {
                    FastDateFormat.getInstance(JSON_ISO_FORMAT).getPattern(),
                    DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.getPattern(),
                    DateFormatUtils.ISO_8601_EXTENDED_DATETIME_FORMAT.getPattern(),
            };
            
            setTime(DateUtils.parseDate(s, patterns).getTime());
        } catch (ParseException e) {
            throw e;
        }
    }
	
}
