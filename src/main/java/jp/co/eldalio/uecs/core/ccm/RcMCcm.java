/*
 * An operational-command CCM for an actuator. It reuses OprCcm.init with the suffix rcM, so its
 * type, level and cast follow the same rule as the opr CCM.
 */
package jp.co.eldalio.uecs.core.ccm;

import jp.co.eldalio.uecs.core.Ccm;

/**
 * アクチュエータの業務指令を表すCCM。
 * 種別は &lt;InfoName&gt;[.&lt;回線&gt;]rcM[.&lt;NodeType&gt;]。
 *
 */
public class RcMCcm extends Ccm {

    /** InfoNameの末尾 */
    private static final String SUFFIX = "rcM";

    /**
     * ノード単位のコンストラクタ。種別は rcM.&lt;NodeType&gt;。
     * @param nodeType ノードタイプ
     */
    public RcMCcm(String nodeType) {
        this(nodeType, null, 0);
    }

    /**
     * コンストラクタ。
     * @param nodeType ノードタイプ。nullや未入力も許容する。
     * @param infoName InfoName。nullや未入力も許容する。
     * @param line 回線。0の場合は付加しない。
     */
    public RcMCcm(String nodeType, String infoName, int line) {
        OprCcm.init(this, SUFFIX, nodeType, infoName, line);
    }

}
