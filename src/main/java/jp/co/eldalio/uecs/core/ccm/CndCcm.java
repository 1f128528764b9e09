/*
 * A sensor-side CCM whose type is cnd for the given node type, with level A_1S_0 and cast 0. On
 * side 'S' its value is not stored; it is read from the node's status each time it is asked for.
 */
package jp.co.eldalio.uecs.core.ccm;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmID;
import jp.co.eldalio.uecs.core.CcmLevel;
import jp.co.eldalio.uecs.core.IUecsNode;

/**
 * ノードの状態を返すCCM Sensor型。
 * 
 *
 */
public class CndCcm extends Ccm {

    /** ノード */
    private IUecsNode node;

    /**
     * コンストラクタ。
     * @param node ノード
     * @param nodeType ノードタイプ
     */
    public CndCcm(IUecsNode node, String nodeType) {
        // The node is kept so that every read sees its status at that moment.
        this.node = node;
        setType(new CcmID("cnd", nodeType));
        setLevel(CcmLevel.A_1S_0);
        setSide('S');
        setCast(0);
    }

    @Override
    public Number getNumberValue() {
        // Side 'S' reads the node's status at the time of the call.
        if ('S' == getSide()) {
            return node.getStatus();
        }
        else {
            // If the side is changed away from 'S', the value stored in the base Ccm is returned
            // instead of the node status.
            return super.getNumberValue();
        }
    }

    @Override
    public String getStringValue() {
        if ('S' == getSide()) {
            // The live status is turned to text with toString, so the text follows the Number type
            // that getStatus yields.
            return getNumberValue().toString();
        }
        else {
            return super.getStringValue();
        }
    }

}
