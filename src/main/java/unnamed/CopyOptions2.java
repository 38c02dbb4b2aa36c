package unnamed;

import com.google.common.base.Preconditions;

/**
 * Holds user choices made before a transfer: site-local usage and retrieval tier
 */
public final class CopyOptions2 {

  public                  boolean asked=false;

  public                  boolean useSiteLocal=false;

  private                 Short   chosenPort =null;
  private                 boolean prompted   =false;

  /**
   * The case conversion of the target names: 0 none, 1 lowercase,
   * 2 uppercase, 3 first letter uppercase.
   */
  public                  int     caseConversion=0;


  /**
   * use site local or not
   */
  public final boolean isUseSiteLocal()
  {
    // Throws IllegalArgumentException until asked is set, so callers must set asked before reading
    // this choice.
    Preconditions.checkArgument(asked,"Hasn't ask user whether to use Site-Local-Site or not yet");
    return useSiteLocal;
  }


  /**
   * @return the case conversion of the target names
   */
  public final int getMode()
  {
    return caseConversion;
  }


  /**
   * The dialog is shown at most once per options object. prompted is set first, so after a refused
   * dialog later calls return null without asking again.
   */
  public final Short askSiteLocal(FileEntry item)throws TransferException
  {
    if(!prompted)
    {
      prompted=true;

      Short chosenPort=null;
      if(item.isRemote())
      {
        if(item.getSite().isGlacier()&&!AppPaths.isConsoleMode())
        {
          //restore dialog if it is a glacier object
          RetrieveConfirmationDialog ndialog=new RetrieveConfirmationDialog(AppResources.getInstance().mainFrame);
          ndialog.setVisible(true);
          // A refused dialog aborts the transfer.
          if(!ndialog.confirmed)
            throw new TransferException();
          chosenPort=ndialog.retrievalTier;
        }        
      }
      this.chosenPort=chosenPort;
    }
    return chosenPort;
  }
}
