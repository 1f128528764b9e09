/*
 * Answers UECS request packets and takes in data packets for the node's CCM services. handleCcm
 * sends each decoded packet down one of two paths. A request CCM goes to every enabled send-side
 * ('S') service, which may fill the response with a broadcast data CCM built from its own value. A
 * data CCM goes to every enabled receive-side ('R') service, which decides whether it replaces the
 * CCM it currently accepts. Both paths match on type and on room, region and order, where 0 in the
 * incoming packet matches any value, and both use createDataCcm to turn a service's CCM into a
 * packet stamped with the node's IP address.
 */
package jp.co.eldalio.uecs.core.protocol.handler;

import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmLevel;
import jp.co.eldalio.uecs.core.CcmService;
import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.UecsRequest;
import jp.co.eldalio.uecs.core.UecsResponse;
import jp.co.eldalio.uecs.core.protocol.DataCcm;
import jp.co.eldalio.uecs.core.protocol.RequestCcm;
import jp.co.eldalio.uecs.core.protocol.XmlCcm;

public class DataProtocolHandler extends AbstractProtocolHandler {
    public DataProtocolHandler(IUecsNode node) {
        super(node);
    }

    @Override
    public int getPort() {
        // Port reported for this handler; replies use the port of the built DataCcm instead.
        return 16520;
    }

    @Override
    protected void handleCcm(UecsRequest request, UecsResponse response, XmlCcm xmlCcm) throws Exception {
        if (xmlCcm instanceof DataCcm) {
            handleDataCcm(request, response, (DataCcm) xmlCcm);
        } else if (xmlCcm instanceof RequestCcm) {
            handleRequestCcm(request, response, (RequestCcm) xmlCcm);
        } else {
            // Any other XmlCcm subtype is rejected with an exception carrying the packet text.
            throw new Exception("illegal packet : " + xmlCcm.toString());
        }
    }

    /**
     * 受信したCCMが、リクエスト種別の場合に呼ばれる
     */
    public void handleRequestCcm(UecsRequest request, UecsResponse response, RequestCcm rCcm) {
        // Each enabled send-side service gets a chance to answer; a service that does not match
        // leaves the response untouched.
        for (CcmService sv : getNode().listCcmService()) {
            if (sv.isEnable() && sv.getCcm().getSide() == 'S') {
                processResponse(request, response, rCcm, sv);
            }
        }
    }

    /**
     * 受信したCCMが、データ種別の場合に呼ばれる。
     */
    private void handleDataCcm(UecsRequest request, UecsResponse response, DataCcm rCcm) {
        for (CcmService sv : getNode().listCcmService()) {
            // Only receive-side services consider incoming data; disabled services keep their
            // current accepted CCM.
            if (sv.isEnable() && sv.getCcm().getSide() == 'R') {
                processReceive(sv, rCcm);
            }
        }
    }

    /**
     * 自身のCCMがリクエストCCMに該当する場合、自身のCCMからデータCCMを作成し、
     * responseのパケットに設定する。
     */
    private void processResponse(UecsRequest request, UecsResponse response, RequestCcm rCcm, CcmService sv) {
        Ccm ccm = sv.getCcm();
        CcmLevel level = ccm.getLevel();
        // Only services whose level category is 'B' answer requests; other categories never reply
        // here.
        if (level.getCategory() != 'B') {
            return;
        }
        if (!ccm.getType().equals(rCcm.getType())) {
            return;
        }
        // A request value of 0 matches anything, so a request for room 0, region 2 is answered by
        // a service in room 5, region 2 with the same order, but not by one in region 3.
        if (ccm.getRoom() != rCcm.getRoom() && rCcm.getRoom() != 0) {
            return;
        }
        if (ccm.getRegion() != rCcm.getRegion() && rCcm.getRegion() != 0) {
            return;
        }
        if (ccm.getOrder() != rCcm.getOrder() && rCcm.getOrder() != 0) {
            return;
        }

        String data = sv.getCcm().getStringValue();
        // A service with no value yet, null or an empty string, stays silent instead of sending an
        // empty data packet.
        if (data == null || data.length() == 0) {
            return;
        }

        DataCcm dccm = createDataCcm(ccm);
        // The reply goes to the node's broadcast address rather than back to the sender, on the
        // port given by the data CCM.
        response.setAddress(getNode().getBroadcastAddress());
        response.setPort(dccm.getPort());
        response.setData(dccm.toXmlBytes());
    }

    /**
     * CCM受信によって行われる処理。受信したCCMが、以下の条件の時のみ、
     * その受信したCCMを保持する。(条件を満たさない場合なにも行わない。)
     * 1)現在ノードが保持しているCCMより優先度が高い場合(許容時間外なら無条件)
     * 2)同優先度の場合で、現在のノードの位置と近い
     * 3)同じ位置の場合において、より小さいＩＰアドレスのパケット
     */
    private void processReceive(CcmService ccmSv, DataCcm rCcm) {
        Ccm bCcm = ccmSv.getCcm();
        DataCcm vCcm = (DataCcm) ccmSv.getAcceptCcm();

        // Until something has been accepted, a placeholder at position 0/0/0 with priority 30
        // stands in as the held CCM, so the first packet is compared against it.
        if (vCcm == null) {
            vCcm = createDataCcm(bCcm);
            vCcm.setRoom(0);
            vCcm.setRegion(0);
            vCcm.setOrder(0);
            vCcm.setPriority(30);
        }

        boolean change = false;
        //　条件1 現在ノードが保持しているCCMより優先度が高い場合
        //　or 許容時間外の場合は無条件
        if (bCcm.getType().equals(rCcm.getType())) {
            // Incoming room, region and order must each equal this service's own value or be 0;
            // any mismatch leaves change false and keeps the held CCM.
            if (bCcm.getRoom() == rCcm.getRoom() || rCcm.getRoom() == 0) {
                if (bCcm.getRegion() == rCcm.getRegion() || rCcm.getRegion() == 0) {
                    if (bCcm.getOrder() == rCcm.getOrder() || rCcm.getOrder() == 0) {
                        CcmLevel level = bCcm.getLevel();
                        // Categories other than 'A' and 'S' accept every matching packet; for 'A'
                        // and 'S' the held CCM is also replaced once the milliseconds since its
                        // received time exceed the level's available time.
                        if (level.getCategory() != 'A' && level.getCategory() != 'S'
                                || System.currentTimeMillis() - vCcm.getReceivedTime() > level.getAvailableTime()) {
                            change = true;
                        } else if (vCcm.getPriority() == rCcm.getPriority()) {
                            //　同優先度の場合
                            //  1) 保持しているCCMと同じ位置の場合
                            if (vCcm.getRoom() == rCcm.getRoom()
                                    && vCcm.getRegion() == rCcm.getRegion()
                                    && vCcm.getOrder() == rCcm.getOrder()
                                    && vCcm.getPriority() == rCcm.getPriority()) {
                                //  2)現在ノードが設定されているものより小さいIPアドレスの場合
                                if (vCcm.getIpAddress() != null && rCcm.getIpAddress() != null) {
                                    // Same priority and same position: the addresses are compared
                                    // byte by byte from the first byte, the first differing byte
                                    // decides, and the incoming packet replaces the held one when
                                    // its byte is smaller or when all bytes are equal.
                                    byte[] vip = vCcm.getIpAddress().getAddress();
                                    byte[] rip = rCcm.getIpAddress().getAddress();
                                    for (int i = 0; i < vip.length; i++) {
                                        if (vip[i] < rip[i]) {
                                            change = false;
                                            break;
                                        } else if (vip[i] > rip[i]) {
                                            change = true;
                                            break;
                                        }
                                        change = true;
                                    }
                                } else {
                                    // If either address is unknown, the incoming packet wins.
                                    change = true;
                                }
                            } else {
                                // Same priority but a different position: both are scored against
                                // this service's own position, and the incoming packet replaces
                                // the held one only if its score is strictly lower; an equal score
                                // keeps the held CCM.
                                int oldP = calcPriority(bCcm, vCcm);
                                int newP = calcPriority(bCcm, rCcm);

                                if (oldP > newP) {
                                    change = true;
                                }
                            }
                        } else if (vCcm.getPriority() > rCcm.getPriority()) {
                            // A smaller priority number wins outright; a larger one is ignored
                            // while the held CCM is still within its available time.
                            change = true;
                        }
                    }
                }
            }
        }
        if (change) {
            // The packet object itself becomes the accepted CCM, so its priority, position and
            // received time drive the next comparison.
            ccmSv.setAcceptCcm(rCcm);
        }
    }

    /**
     * bCcmとccmの位置を比較し、点数をつける。
     * 点数は1-8点のうちのどれか。小さいほど位置が近い。
     */
    private int calcPriority(Ccm bCcm, Ccm ccm) {
        // Room counts 4, region 2 and order 1, so room outweighs the rest. Matching room and order
        // but not region gives 5 and a score of 3, matching everything gives 1, and matching
        // nothing gives 8. A wildcard 0 counts as a mismatch unless the own value is also 0.
        int grade = 0;
        if (bCcm.getRoom() == ccm.getRoom()) {
            grade += 4;
        }
        if (bCcm.getRegion() == ccm.getRegion()) {
            grade += 2;
        }
        if (bCcm.getOrder() == ccm.getOrder()) {
            grade += 1;
        }
        return 8 - grade;
    }

    /**
     * CCMデータより、データCCMを作成する。
     */
    private DataCcm createDataCcm(Ccm ccm) {
        DataCcm dccm = new DataCcm();
        dccm.setUecsVersion(ccm.getUecsVersion());
        dccm.setType(ccm.getType());
        dccm.setRoom(ccm.getRoom());
        dccm.setRegion(ccm.getRegion());
        dccm.setOrder(ccm.getOrder());
        dccm.setPriority(ccm.getPriority());
        // The address is the node's own, so replies and the placeholder are stamped with this
        // node.
        dccm.setIpAddress(getNode().getIpAddress());
        dccm.setCast(ccm.getCast());
        dccm.setUnit(ccm.getUnit());
        // Only the numeric value is copied; processResponse checks the string form for emptiness
        // before calling this.
        dccm.setValue(ccm.getNumberValue());

        return dccm;
    }

}
