/*
 * Lists every CCM service on the node as a CcmBean for JSON output. Each bean carries the service
 * name, the CCM's value as a string and whether the service has expired. It also carries the last
 * update time when one has been recorded.
 */
package jp.co.eldalio.pi.server.rest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.eldalio.pi.EldalioPiNode;
import jp.co.eldalio.pi.SysRuntime;
import jp.co.eldalio.pi.server.bean.CcmBean;
import jp.co.eldalio.uecs.core.Ccm;
import jp.co.eldalio.uecs.core.CcmService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("api/ccm")
public class CcmResource {
	@GetMapping
	@ResponseBody
	public List<CcmBean> get()	{
		List<CcmBean> ccmList = new ArrayList<>();
		
		EldalioPiNode node = SysRuntime.getNode();
		for (CcmService ccmSv: node.listCcmService()) {
			Ccm ccm = ccmSv.getCcm();
			CcmBean ccmBean = new CcmBean(ccm, ccmSv.getName());
			ccmList.add(ccmBean);
			// Long.MIN_VALUE is treated as "no update yet", so a service in that state gets no
			// time on its bean rather than a date from the far past.
			if (ccmSv.getUpdateTime() != Long.MIN_VALUE) {
				ccmBean.setTime(new Date(ccmSv.getUpdateTime()));
			}
			ccmBean.setValue(ccm.getStringValue());
			ccmBean.setExpired(ccmSv.isExpired());
		}
		
		return ccmList;
	}
}
