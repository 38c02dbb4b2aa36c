/*
 * When an SSL/TLS handshake finishes, writes debug lines to the session log: a protocol line
 * chosen by the site's protocol type (none for other types), then the negotiated cipher suite.
 * Without a session log both are skipped, but the commons log entry is always written.
 */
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
				if(site.protocolType == Site.PROTOCOL_SSL_IMPLICIT || site.protocolType == Site.PROTOCOL_SSL_EXPLICIT ){
					this.sessionLog.notifyDebug("SSL negotiation successful.");
				}else if(site.protocolType == Site.PROTOCOL_TLS_EXPLICIT){
					this.sessionLog.notifyDebug("TSL negotiation successful.");
				}
			}
            this.sessionLog.notifyDebug("Encrypting session using cipher " + event.getCipherSuite());
        }
		
        log.debug("Hand shaked");
	}
}
