/*
 * A Swing list model over FileEntry items that shows each one by name. The name is cut at its
 * first dot, and if that part parses as a long it is shown as a date in the global date format.
 * Recovery files get a translated prefix. removeItem deletes the file and then drops it from the
 * list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;

public final class FileListModel2 extends AbstractListModel 
{
	
	    private List items = new ArrayList();
	 
	    public FileListModel2(List items) {
	    	
	    	setItems(items);

	    }
	    
	    public final void setItems(List items)
	    {
		    this.items=items;
		    // Signals a change over the whole new range so the list view redraws.
		    fireContentsChanged(items,0,items.size());	    	
	    }
	    
	    public final FileEntry getItem(int idx)
	    {
	    	if(idx<items.size())
	    		return (FileEntry)items.get(idx);
	    	else
	    		return null;
	    }
	 
	    public final Object getElementAt(int index) {
	        if(index<items.size()) 
	        {
				boolean isFromRecoveryFile=false;
	        	String value=((FileEntry)items.get(index)).getName();
	        	String recoveryPostfix="."+QueuePanel.QUEUE_RECOVERY_STORE_POSTFIX;
	        	// The recovery suffix is checked on the full name, before the dots are removed.
	        	if(value.endsWith(recoveryPostfix))
	        	{
	        		isFromRecoveryFile=true;
	        	}
	        	
	        	//must parse down...
	        	int dotIndex=-1;
	        	String thisValue=value;
	        	// Each pass cuts at the first dot, so the name ends up as the text before its
	        	// first dot: "12345.a.b" becomes "12345".
	        	while((dotIndex=thisValue.indexOf('.'))>=0)
	        	{
	        		//remove out the dot
	        		thisValue=thisValue.substring(0, dotIndex);
	        	}
	        	
	        	long parsedValue=0;
	        	try
	        	{
		        	// If parsing fails, the name is shown unchanged.
		        	parsedValue=Long.parseLong(thisValue);
		        	value=GlobalOptions.getInstance().getDateFormat().format(new Date(parsedValue));	        
	        	}catch(NumberFormatException ex)
	        	{
	        		//unset
	        	}
	        	
	        	if(isFromRecoveryFile)
	        		value="["+Translations.getMessage("Recovery")+"] "+value;
	            return value;
	        }
	        else
	            return "";
	        
	        
	    }
	 
	    public final void removeItem(int idx)
	    {
	    	if(idx<items.size())
	    	{
	    		// A failed delete is ignored, and the entry still leaves the list.
	    		try{
	    			((FileEntry)items.get(idx)).delete();
	    		}catch(TransferException ex)
	    		{
	    			
	    		}
	    		items.remove(idx);
	    	}
  		
	    }
	    
	    public final void fireContentsChanged(Object src,int lower,int upper)
	    {
	    	super.fireContentsChanged(src, lower, upper);
	    }
	 
	    public final int getSize() {
	    	if(items==null)
	    		return 0;
	    	else
	    		return items.size();
	    }
}
