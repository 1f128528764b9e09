/*
 * The base class for UDP protocol handlers. Each received packet is parsed into an XmlCcm and
 * passed, with the request and the response, to the subclass's handleCcm, and the subclass replies
 * by filling in the response. Errors reported to handleException are logged as warnings with the
 * handler's port and the sender, and with the CCM text when parsing failed.
 */
package jp.co.eldalio.uecs.core.protocol.handler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import jp.co.eldalio.uecs.core.IUecsNode;
import jp.co.eldalio.uecs.core.IUecsProtocolHandler;
import jp.co.eldalio.uecs.core.UecsRequest;
import jp.co.eldalio.uecs.core.UecsResponse;
import jp.co.eldalio.uecs.core.protocol.CcmParserException;
import jp.co.eldalio.uecs.core.protocol.XmlCcm;
import jp.co.eldalio.uecs.core.protocol.XmlCcmParser;

/**
 * 受信したXMLパケットをCCMに変換して処理するプロトコルハンドラの基底クラス。
 */
public abstract class AbstractProtocolHandler implements IUecsProtocolHandler {
    private static final Log LOGGER = LogFactory.getLog(AbstractProtocolHandler.class);

    private final IUecsNode node;

    /** パーサ(parseBytesは同期化されている) */
    private final XmlCcmParser parser = new XmlCcmParser();

    /**
     * コンストラクタ。
     */
    public AbstractProtocolHandler(IUecsNode node) {
        this.node = node;
    }

    protected IUecsNode getNode() {
        return node;
    }

    @Override
    public void handle(UecsRequest req, UecsResponse res) throws Exception {
        // A parse error is thrown out of handle, and handleCcm is not called.
        XmlCcm ccm = parser.parseBytes(req.getData());
        // The parser gives null for an empty packet.
        if (ccm != null) {
            handleCcm(req, res, ccm);
        }
    }

    /**
     * 受信したCCMを処理する。応答する場合はresに設定する。
     */
    protected abstract void handleCcm(UecsRequest request, UecsResponse response, XmlCcm xmlCcm) throws Exception;

    @Override
    public void handleException(UecsRequest req, UecsResponse res, Exception e) {
        if (e instanceof CcmParserException) {
            // The CCM text carried by CcmParserException is included so the packet that failed can
            // be seen in the log.
            LOGGER.warn("port=" + getPort() + ", from=" + req.getAddress() + ", ccm="
                    + ((CcmParserException) e).getCcmMessage(), e);
        } else {
            // getPort is supplied by the subclass, so the warning shows which listener received
            // the packet.
            LOGGER.warn("port=" + getPort() + ", from=" + req.getAddress(), e);
        }
    }
}
