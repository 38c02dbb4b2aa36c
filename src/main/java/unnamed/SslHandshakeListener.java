package unnamed;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SslHandshakeListener implements HandshakeCompletedListener {
	public static Log log = LogFactory.getLog(SslHandshakeListener.class);

	private StepListener sessionLog = null;
	private Site site       = null;

    public SslHandshakeListener(StepListener sesionLog, Site site) {
		this.sessionLog = sesionLog;
		this.site       = site;
	}  

    public void handshakeCompleted(HandshakeCompletedEvent event) {
		if(this.sessionLog != null){

			if(site != null){
				if(site.protocolType == 2 || site.protocolType == 3 ){
					this.sessionLog.notifyDebug("SSL negotiation successful.");
				}else if(site.protocolType == 4){
					this.sessionLog.notifyDebug("TSL negotiation successful.");
				}
			}
            this.sessionLog.notifyDebug("Encrypting session using cipher " + event.getCipherSuite());
        }
		
        log.debug("Hand shaked");
	}
}
