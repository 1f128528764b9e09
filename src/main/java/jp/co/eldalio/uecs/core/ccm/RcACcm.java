/*
 * An external-command CCM for an actuator. It builds its type by the same rule as the opr CCM, but
 * with the suffix rcA, by calling OprCcm.init from its constructor.
 */
package jp.co.eldalio.uecs.core.ccm;

import jp.co.eldalio.uecs.core.Ccm;

/**
 * アクチュエータの周辺ノード系の外部指令を表すCCM。
 * 種別は &lt;InfoName&gt;[.&lt;回線&gt;]rcA[.&lt;NodeType&gt;]。
 *
 */
public class RcACcm extends Ccm {

    /** InfoNameの末尾 */
    private static final String SUFFIX = "rcA";

    /**
     * ノード単位のコンストラクタ。種別は rcA.&lt;NodeType&gt;。
     * @param nodeType ノードタイプ
     */
    public RcACcm(String nodeType) {
        this(nodeType, null, 0);
    }

    /**
     * コンストラクタ。
     * @param nodeType ノードタイプ。nullや未入力も許容する。
     * @param infoName InfoName。nullや未入力も許容する。
     * @param line 回線。0の場合は付加しない。
     */
    public RcACcm(String nodeType, String infoName, int line) {
        OprCcm.init(this, SUFFIX, nodeType, infoName, line);
    }

}
