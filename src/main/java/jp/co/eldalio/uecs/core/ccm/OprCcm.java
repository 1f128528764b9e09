/*
 * Builds the type of an operation-state CCM from an optional info name, an optional line number
 * and the fixed suffix opr, and sets level A_10S_0 and cast 0. The static init is also called by
 * the rcA and rcM CCM classes, so all three share one naming rule.
 */
package jp.co.eldalio.uecs.core.ccm;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmID;
import jp.co.eldalio.uecs.core.CcmLevel;

/**
 * アクチュエータの動作状態を表すCCM。
 * 種別は &lt;InfoName&gt;[.&lt;回線&gt;]opr[.&lt;NodeType&gt;]。
 *
 */
public class OprCcm extends Ccm {

    /** InfoNameの末尾 */
    private static final String SUFFIX = "opr";

    /**
     * ノード単位のコンストラクタ。種別は opr.&lt;NodeType&gt;。
     * @param nodeType ノードタイプ
     */
    public OprCcm(String nodeType) {
        this(nodeType, null, 0);
    }

    /**
     * コンストラクタ。
     * @param nodeType ノードタイプ。nullや未入力も許容する。
     * @param infoName InfoName。nullや未入力も許容する。
     * @param line 回線。0の場合は付加しない。
     */
    public OprCcm(String nodeType, String infoName, int line) {
        init(this, SUFFIX, nodeType, infoName, line);
    }

    /**
     * 種別 &lt;InfoName&gt;[.&lt;回線&gt;]&lt;suffix&gt;[.&lt;NodeType&gt;]、レベル A-10S-0 を設定する。
     * @param ccm 対象CCM
     * @param suffix InfoNameの末尾
     * @param nodeType ノードタイプ。nullや未入力も許容する。
     * @param infoName InfoName。nullや未入力も許容する。
     * @param line 回線。0の場合は付加しない。
     */
    static void init(Ccm ccm, String suffix, String nodeType, String infoName, int line) {
        // An empty info name and line 0 give the node-level type, e.g. "opr.aXX".
        StringBuilder sb = new StringBuilder();
        // A null info name adds nothing, and an empty one adds nothing either.
        if (infoName != null) {
            sb.append(infoName);
        }
        if (line != 0) {
            sb.append('.').append(line);
        }
        sb.append(suffix);
        // The node type is handed to CcmID as given, including null or empty.
        ccm.setType(new CcmID(sb.toString(), nodeType));
        ccm.setLevel(CcmLevel.A_10S_0);
        ccm.setCast(0);
    }

}
