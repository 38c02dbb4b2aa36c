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
   public final int getTimeout()
   {
      return this.m_Delegate.getTimeout();
   }

   @Override
   public final OutputStream openOutputStream() throws IOException
   {
      return new DeflaterOutputStream(this.m_Delegate.openOutputStream());
   }

   @Override
   public final InputStream openInputStream() throws IOException
   {
      return new InflaterInputStream(this.m_Delegate.openInputStream());
   }

   @Override
   public final void flush() throws IOException
   {
      this.m_Delegate.flush();
   }

}
