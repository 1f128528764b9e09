/*
 * Updates receive-side E10s CCM services from incoming E10s packets. handleCcm ignores every other
 * packet type and hands the packet to each enabled service whose CCM is an E10sCcm on side 'R'.
 * processReceive then copies the descriptive fields into that service's own CCM when the position
 * matches, so one packet can update several services at the same position.
 */
package jp.co.eldalio.uecs.core.protocol.handler;

import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.UecsRequest;
import jp.co.eldalio.uecs.core.UecsResponse;
import jp.co.eldalio.uecs.core.protocol.E10sCcm;
import jp.co.eldalio.uecs.core.protocol.XmlCcm;

public class E10sProtocolHandler extends AbstractProtocolHandler {
    public E10sProtocolHandler(IUecsNode node) {
        super(node);
    }

    @Override
    public int getPort() {
        return 16525;
    }

    @Override
    protected void handleCcm(UecsRequest request, UecsResponse response, XmlCcm xmlCcm) throws Exception {
        // Other packet types are dropped without an error.
        if (!(xmlCcm instanceof E10sCcm)) {
            return;
        }

        for (CcmService sv : getNode().listCcmService()) {
            if (sv.isEnable() && sv.getCcm() instanceof E10sCcm) {
                if (sv.getCcm().getSide() == 'R') {
                    processReceive(sv, (E10sCcm) xmlCcm);
                }
            }
        }
    }

    private void processReceive(CcmService ccmSv, E10sCcm rCcm) {
        E10sCcm bCcm = (E10sCcm) ccmSv.getCcm();
        // Room, region and order must match exactly; 0 is not a wildcard here, and the type is not
        // compared.
        if (bCcm.getRoom() == rCcm.getRoom()
                && bCcm.getRegion() == rCcm.getRegion()
                && bCcm.getOrder() == rCcm.getOrder()) {
            bCcm.setMemo(rCcm.getMemo());
            bCcm.setName(rCcm.getName());
            bCcm.setIpAddress(rCcm.getIpAddress());
            bCcm.setTime(rCcm.getTime());
            bCcm.setURI(rCcm.getURI());
            bCcm.setUecsID(rCcm.getUecsID());
            // The service's own CCM is changed in place, and the incoming packet is also kept as
            // the accepted CCM.
            ccmSv.setAcceptCcm(rCcm);
        }
    }
}
