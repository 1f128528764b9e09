/*
 * Holds the eight segments of a UECS topic and joins them with "/" in the fixed order prefix, app,
 * env, owner, room, region, order, ccm. createInstance fills every field at once, while the
 * getters and setters read or change single segments. Nothing is validated or escaped.
 */
package jp.co.eldalio.pi.device.mqtt;

/**
 * UECSのTopicの形式です。
 * 
 * {prefix}/{app}/{env}/{owner}/{room}/{region}/{order}/{ccm}
 */
public class UecsTopic {
    /** セパレーター */
    public static final String SEPARATOR = "/";
    /** プレフィックスの値：センサーデータの場合は"data" */
    public static final String PREFIX_DATA = "data";
    /** アプリケーション種別の値：ゲートウェイは"gw" */
    public static final String APP_GW = "gw";
    /** 環境の値：本番（Production）環境は"prod" */
    public static final String ENV_PROD = "prod";
    /** 環境の値：ステージング環境は"stg" */
    public static final String ENV_STG = "stg";
    /** 環境の値：開発（Development）環境は"dev" */
    public static final String ENV_DEV = "dev";

    /** プレフィックス */
    private String prefix;
    /** アプリケーション種別 */
    private String app;
    /** 環境 */
    private String env;
    /** オーナー */
    private String owner;
    /** 室 */
    private int room;
    /** 系統 */
    private int region;
    /** 機器番号 */
    private int order;
    /** CCM種別 */
    private String ccm;

    /**
     * Arguments are not checked, and a null string is rendered as "null" by toTopicName.
     */
    public static UecsTopic createInstance(String prefix, String app, String env, String owner,
      int room, int region, int order, String ccm) {
        UecsTopic t = new UecsTopic();
        t.setPrefix(prefix);
        t.setApp(app);
        t.setEnv(env);
        t.setOwner(owner);
        t.setRoom(room);
        t.setRegion(region);
        t.setOrder(order);
        t.setCcm(ccm);
        return t;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getRoom() {
        return room;
    }

    public void setRoom(int room) {
        this.room = room;
    }

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getCcm() {
        return ccm;
    }

    public void setCcm(String ccm) {
        this.ccm = ccm;
    }

    /**
     * Topicの文字列表現を取得します。
     * 
     * @return Topicの文字列表現
     */
    public String toTopicName() {
        // For example, createInstance("data", "gw", "prod", "owner1", 1, 2, 3, "T1") yields
        // "data/gw/prod/owner1/1/2/3/T1". Numbers appear in plain decimal without padding, and an
        // owner containing "/" would add topic levels.
        StringBuilder sb = new StringBuilder();
        sb.append(getPrefix()).append(SEPARATOR);
        sb.append(getApp()).append(SEPARATOR);
        sb.append(getEnv()).append(SEPARATOR);
        sb.append(getOwner()).append(SEPARATOR);
        sb.append(getRoom()).append(SEPARATOR);
        sb.append(getRegion()).append(SEPARATOR);
        sb.append(getOrder()).append(SEPARATOR);
        sb.append(getCcm());
        return sb.toString();
    }
}
