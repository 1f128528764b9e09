package jp.co.eldalio.pi;

/**
 * Arsproutのログ収集カテゴリ区分です。
 *
 */
public enum SysCategory {

    /** システムカテゴリ **/
    RUNTIME,

    /** ノードカテゴリ **/
    NODE,

    /** コンポーネントカテゴリ **/
    COMPONENT,

    /** デバイスカテゴリ **/
    DEVICE,

    /** ロジックカテゴリ **/
    LOGIC,

    /** クラウドカテゴリ **/
    CLOUD
};
