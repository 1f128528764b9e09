package jp.co.eldalio.uecs.core.component;

import java.util.Date;
import java.util.List;

import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.util.MapParams;

/**
 * コンポーネントの共通インタフェースです。
 * 
 *
 */
public interface IComponent {
    
    /** コンポーネント名    : String */
    String KEY_COMPONENT_NAME = "ComponentName";
    
    /** 単位                 : String */
    String KEY_UNIT = "Unit";

    /** CCM情報名           : String    */
    String KEY_CCM_INFO_NAME = "CcmInfoName";
    
    /** CCMノードタイプ     : String */
    String KEY_CCM_NODE_TYPE = "CcmNodeType";

    /** CCMレベル           : String */
    String KEY_CCM_LEVEL = "CcmLevel";
    
    /** CCM側区分           : String */
    String KEY_CCM_SIDE = "CcmSide";
    
    /** CCM室区分           : String */
    String KEY_CCM_ROOM = "CcmRoom";

    /** CCMリージョン       : String */
    String KEY_CCM_REGION = "CcmRegion";

    /** CCMオーダー         : String */
    String KEY_CCM_ORDER = "CcmOrder";

    /** CCMプライオリティ   : String */
    String KEY_CCM_PRIORITY = "CcmPriority";
    
    /** CCMキャスト         : String */
    String KEY_CCM_CAST = "CcmCast";
    
    /** CCM単位             : String */
    String KEY_CCM_UNIT = "CcmUnit";
    
    /** CCM回路             : String */
    String KEY_CCM_LINE = "CcmLine";
    
    /** 代表値CCM種別か否か       : boolean */
    String KEY_IS_REPRESENTATIVE = "IsRepresentative";
    
    /** ソートオーダー       : Integer  */
    String KEY_SORT_ORDER = "SortOrder";

    /** 初期値               : Integer   */
    String KEY_DEFAULT_VALUE = "DefaultValue";
    
    /** 保存間隔（ミリ秒）   : Integer */
    String KEY_RECORD_INTERVAL = "RecordInterval";
    
    
    /**
     * コンフィグパラメータ取得
     * 
     * @return コンフィグパラメータ
     */
    MapParams getConfig();
    
    /**
     * コンポーネントのソートオーダーを取得します。
     * 
     * @return ソートオーダー
     */
    int getSortOrder();
    
    /**
     * コンポーネントのソートオーダーを設定します。
     * 
     * @param sortOrder
     */
    void setSortOrder(int sortOrder);
    
    
    /**
     * コンポーネントIDを取得します。
     * 
     * @return コンポーネントID
     */
    Long getId();
    
    /**
     * 現在の値を取得します。
     * 
     * @return 現在の値
     */
    Number getValue();
    
    /**
     * 値の更新日付を取得します。
     * 
     * @return 更新日付
     */
    Date getUpdatedTime();
    
    
    /**
     * 有効期限を取得します。
     * 
     * @return 有効期限
     */
    long getExpirationTime();
    
    /**
     * 有効期限を設定します。
     * @param expirationTime 有効期限
     */
    void setExpirationTime(long expirationTime);
    
    /**
     * 所属先ノードを取得します。
     * 
     * @return 所属先ノード
     */
    IUecsNode getNode();
        

    /**
     * 所属先ノードを設定します。
     */
    void setNode(IUecsNode node);
    
    
    
    /**
     * 値を直接更新します。
     * 
     * @param value 値
     */
    void setValue(Number value);
    
    
    /**
     * 本コンポーネントに関わるイベントに反応するリスナーを登録します。
     * 
     * @param listener 登録対象リスナー
     */
    void addListener(IComponentListener ... listener);
    
    /**
     * 本コンポーネントに関わるイベントに反応するリスナーの一覧を取得します。
     * 
     * @return リスナーリスト
     */
    List<IComponentListener> getListeners();
    
    
    
    /**
     * 本コンポーネントに関わるイベントに反応するリスナーを削除します。
     * 
     * @param listener 登録削除対象リスナー
     */
    void removeListener(IComponentListener ... listener);
    

    
    /**
     * 初期化を実行します。
     * @throws ComponentException 初期化に失敗した
     */
    void init() throws ComponentException;

    /**
     * 開始します。
     * @throws ComponentException 起動に失敗した
     */
    void start() throws ComponentException;

    /**
     * 停止します。
     * @throws ComponentException 停止に失敗した
     */
    void stop() throws ComponentException;

    /**
     * 再起動します。
     * @throws ComponentException 再起動に失敗した
     */
    void restart() throws ComponentException;
    
}
