/*
 * Decorates a Connection so that bytes written are deflate-compressed and bytes read are inflated.
 * Timeout, local port and close go straight to the delegate.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class DeflatingStreamWrapper implements Connection {

   private Connection m_Delegate;

   public DeflatingStreamWrapper(Connection parmDelegate)
   {
      this.m_Delegate = parmDelegate;
   }
   
   @Override
   public final void setTimeout(int parmTimeout) throws IOException
   {
      this.m_Delegate.setTimeout(parmTimeout);
   }

   @Override
   public final int getLocalPort()
   {
      return this.m_Delegate.getLocalPort();
   }

   @Override
   public final OutputStream getOutputStream() throws IOException
   {
      // Each call wraps the delegate's stream in a new DeflaterOutputStream. That stream holds
      // back compressed data until it is finished or closed, so a plain flush may not send
      // everything written so far.
      return new DeflaterOutputStream(this.m_Delegate.getOutputStream());
   }

   @Override
   public final InputStream getInputStream() throws IOException
   {
      return new InflaterInputStream(this.m_Delegate.getInputStream());
   }

   @Override
   public final void close() throws IOException
   {
      this.m_Delegate.close();
   }

}
