package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.X509Certificate;

/**
 * Opens a certificate viewer for the given certificate.
 */
final class CertificatePanel$1 implements ActionListener
{
    
    /** The certificate. */
    private X509Certificate certificate;
    
    /** The outer. */
    private CertificatePanel outer;
    
    /**
     * Instantiates the listener.
     * 
     * @param certificatepanel the certificatepanel
     * @param x509certificate the x509certificate
     */
    CertificatePanel$1(CertificatePanel certificatepanel, X509Certificate x509certificate)
    {
        outer = certificatepanel;
        certificate = x509certificate;
    }

    public final void actionPerformed(ActionEvent actionevent)
    {
        outer.viewer = new CertificateViewer(outer.owner, certificate, 0);
        outer.viewer.setVisible(true);
    }
}
