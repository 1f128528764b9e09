/*
 * Replies to search CCMs. The base handler gives handleCcm each received packet along with a
 * request and a response, and only SearchCcm packets are answered. The node's CCM services are
 * scanned in list order. Each enabled service with side 'S' whose CCM passes matches is turned
 * into a ServerCcm. That ServerCcm carries the CCM's version, type, room, region and order plus
 * the node's IP address, and is written into the response aimed back at the sender.
 */
package jp.co.eldalio.uecs.core.protocol.handler;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.UecsConstants;
import jp.co.eldalio.uecs.core.UecsRequest;
import jp.co.eldalio.uecs.core.UecsResponse;
import jp.co.eldalio.uecs.core.protocol.SearchCcm;
import jp.co.eldalio.uecs.core.protocol.ServerCcm;
import jp.co.eldalio.uecs.core.protocol.XmlCcm;

/**
 * Answers search CCMs arriving on port 16521.
 */
public class SearchProtocolHandler extends AbstractProtocolHandler {
    public SearchProtocolHandler(IUecsNode node) {
        super(node);
    }

    @Override
    public int getPort() {
        return UecsConstants.SEARCH_PORT;
    }

    @Override
    protected void handleCcm(UecsRequest request, UecsResponse response, XmlCcm xmlCcm) throws Exception {
        // Server replies and other packets are ignored.
        if (!(xmlCcm instanceof SearchCcm)) {
            return;
        }
        SearchCcm sCcm = (SearchCcm) xmlCcm;
        // As with request CCMs, each match overwrites the response, so the last matching service
        // is the one sent.
        for (CcmService sv : getNode().listCcmService()) {
            Ccm ccm = sv.getCcm();
            // Disabled services and services whose side is not 'S' are skipped even when their CCM
            // would match.
            if (sv.isEnable() && ccm.getSide() == 'S' && matches(ccm, sCcm)) {
                ServerCcm server = new ServerCcm();
                server.setUecsVersion(ccm.getUecsVersion());
                server.setType(ccm.getType());
                server.setRoom(ccm.getRoom());
                server.setRegion(ccm.getRegion());
                server.setOrder(ccm.getOrder());
                // The address in the body is always the node's own, never one taken from the
                // matched CCM.
                server.setIpAddress(getNode().getIpAddress());
                // The reply goes back to the node that searched.
                response.setAddress(request.getAddress());
                // The destination port is the server CCM's own port, not the port the search came
                // from.
                response.setPort(server.getPort());
                response.setData(server.toXmlBytes());
            }
        }
    }

    /**
     * 自身のCCMがサーチCCMに該当するか判定する。0はすべてに該当する。
     */
    private boolean matches(Ccm ccm, SearchCcm sCcm) {
        // The type must be equal, while room, region and order each act as a wildcard when the
        // search sends 0. For example, a search with room 0, region 2 and order 0 matches a
        // same-type CCM in room 5, region 2, order 7, but not one in region 3.
        return ccm.getType().equals(sCcm.getType())
                && (sCcm.getRoom() == 0 || ccm.getRoom() == sCcm.getRoom())
                && (sCcm.getRegion() == 0 || ccm.getRegion() == sCcm.getRegion())
                && (sCcm.getOrder() == 0 || ccm.getOrder() == sCcm.getOrder());
    }
}
