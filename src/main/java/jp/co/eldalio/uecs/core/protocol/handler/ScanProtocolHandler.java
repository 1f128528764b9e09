/*
 * Answers scan requests for this node. A node scan gets one NodeScanReplyCcm that describes the
 * node, and a CCM scan gets the requested page of the node's enabled CCMs. The pages are rebuilt
 * from the node's current services on every CCM scan and split so that each packet stays within
 * MAX_CCM_SIZE bytes. The reply is written into the response, addressed to the requester on the
 * reply's own port; any other packet leaves the response untouched.
 */
package jp.co.eldalio.uecs.core.protocol.handler;

import java.util.ArrayList;
import java.util.List;

import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.UecsConstants;
import jp.co.eldalio.uecs.core.UecsRequest;
import jp.co.eldalio.uecs.core.UecsResponse;
import jp.co.eldalio.uecs.core.protocol.CcmScanCcm;
import jp.co.eldalio.uecs.core.protocol.CcmScanReplyCcm;
import jp.co.eldalio.uecs.core.protocol.NodeScanCcm;
import jp.co.eldalio.uecs.core.protocol.NodeScanReplyCcm;
import jp.co.eldalio.uecs.core.protocol.XmlCcm;

/**
 * Answers node scan and CCM scan packets arriving on port 16529.
 */
public class ScanProtocolHandler extends AbstractProtocolHandler {
    public ScanProtocolHandler(IUecsNode node) {
        super(node);
    }

    @Override
    public int getPort() {
        return UecsConstants.SCAN_PORT;
    }

    @Override
    protected void handleCcm(UecsRequest request, UecsResponse response, XmlCcm xmlCcm) throws Exception {
        // Replies from other nodes are ignored.
        XmlCcm reply = null;
        if (xmlCcm instanceof NodeScanCcm) {
            reply = createNodeReply();
        } else if (xmlCcm instanceof CcmScanCcm) {
            // Example: if 3 pages are built, page 2 returns the element at index 1, while page 0
            // or page 4 leaves reply null.
            int page = ((CcmScanCcm) xmlCcm).getPage();
            List<CcmScanReplyCcm> pages = createCcmPages();
            // A page out of range gets no reply.
            if (page >= 1 && page <= pages.size()) {
                reply = pages.get(page - 1);
            }
        }
        if (reply != null) {
            // The reply goes back to the node that scanned.
            response.setAddress(request.getAddress());
            // The port comes from the reply CCM, which is the scan port, not from the port the
            // request was sent from.
            response.setPort(reply.getPort());
            response.setData(reply.toXmlBytes());
        }
    }

    /**
     * ノードスキャンの応答を作成する。
     */
    private NodeScanReplyCcm createNodeReply() {
        IUecsNode node = getNode();
        NodeScanReplyCcm reply = new NodeScanReplyCcm();
        // The node's fields are copied as they are; null values become empty elements in the reply
        // XML.
        reply.setUecsVersion(node.getUecsVersion());
        reply.setName(node.getName());
        reply.setVender(node.getVender());
        reply.setUecsID(node.getUecsID());
        reply.setIpAddress(node.getIpAddress());
        byte[] mac = node.getMacAddress();
        if (mac != null) {
            // Upper-case hex pairs joined by ':'.
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // b & 0xff turns the signed byte into 0 to 255, so every byte prints as two
                // digits. For example, byte -1 gives FF and byte 10 gives 0A.
                sb.append(String.format("%02X", b & 0xff));
            }
            reply.setMacAddress(sb.toString());
        }
        return reply;
    }

    /**
     * 有効なCCMを、1パケットがMAX_CCM_SIZEを超えないようにページに分ける。
     * CCMのNoは全ページを通した1からの番号。
     */
    private List<CcmScanReplyCcm> createCcmPages() {
        List<CcmService> list = new ArrayList<CcmService>();
        // Disabled services are dropped before numbering, so the numbers run from 1 to n over the
        // enabled services only.
        for (CcmService sv : getNode().listCcmService()) {
            if (sv.isEnable()) {
                list.add(sv);
            }
        }
        List<CcmScanReplyCcm> pages = new ArrayList<CcmScanReplyCcm>();
        CcmScanReplyCcm reply = createCcmPage(1, list.size());
        for (int i = 0; i < list.size(); i++) {
            // Each CCM is added first and the page is then measured with it in place. If the
            // packet has grown past the limit, the CCM is taken back out, the page is closed, and
            // the CCM starts the next page.
            reply.addCcm(i + 1, list.get(i).getCcm());
            // The total is not known yet; the number of CCMs is used while measuring, as it has
            // at least as many digits as the page count.
            if (reply.toXmlBytes().length > UecsConstants.MAX_CCM_SIZE) {
                // The CCM keeps the number i + 1 on the next page, so the numbering continues
                // across pages.
                reply.removeCcm(i + 1);
                pages.add(reply);
                reply = createCcmPage(pages.size() + 1, list.size());
                reply.addCcm(i + 1, list.get(i).getCcm());
            }
        }
        // The last page is always added. With no enabled services there is one empty page, so page
        // 1 is still answered.
        pages.add(reply);
        for (CcmScanReplyCcm p : pages) {
            // The page count is known only now, so it replaces the provisional total on every
            // page.
            p.setTotal(pages.size());
        }
        return pages;
    }

    private CcmScanReplyCcm createCcmPage(int page, int ccmNum) {
        CcmScanReplyCcm reply = new CcmScanReplyCcm();
        reply.setUecsVersion(getNode().getUecsVersion());
        reply.setPage(page);
        // The CCM count is used as a provisional total; createCcmPages overwrites it once all the
        // pages are known.
        reply.setTotal(ccmNum);
        reply.setCcmNum(ccmNum);
        return reply;
    }
}
